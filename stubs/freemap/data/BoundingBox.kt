// Stand-in for the map-data library's BoundingBox (the library is not to be had).
package freemap.data

class BoundingBox(val bottomLeft: Point, val topRight: Point) {
    /** Whether other overlaps this box widened by margin on every side. */
    fun intersects(other: BoundingBox, margin: Double) =
        other.bottomLeft.x <= topRight.x + margin && other.topRight.x >= bottomLeft.x - margin &&
            other.bottomLeft.y <= topRight.y + margin && other.topRight.y >= bottomLeft.y - margin
}
