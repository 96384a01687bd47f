// Stand-in for the map-data library's Way (the library is not to be had): an OSM way, its points projected.
package freemap.data

class Way(val id: Long, var points: List<Point>, val tags: Map<String, String>) {
    data class NearestPoint(val index: Int, val distance: Double)

    val boundingBox
        get() = BoundingBox(Point(points.minOf { it.x }, points.minOf { it.y }), Point(points.maxOf { it.x }, points.maxOf { it.y }))

    fun getPoint(i: Int) = points[i]

    /** The same way with lon/lat points. */
    fun getUnprojectedWay() = Way(id, points.map { Mercator.unproject(it) }, tags)

    /** The index of this lon/lat way's point nearest p, and its distance in metres. */
    fun findNearestPointTo(p: Point) =
        points.indices.map { NearestPoint(it, Algorithms.haversineDist(p.x, p.y, points[it].x, points[it].y)) }.minBy { it.distance }
}
