// Stand-in for the map-data library's Point (the library is not to be had): x, y, z; lon/lat or projected.
package freemap.data

data class Point(var x: Double = 0.0, var y: Double = 0.0, var z: Double = 0.0) {
    /** Writes into out the foot of the perpendicular from this point to line a-b; returns its proportion from a to b. */
    fun getIntersection(a: Point, b: Point, out: Point): Double {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val prop = ((x - a.x) * dx + (y - a.y) * dy) / (dx * dx + dy * dy)
        out.x = a.x + prop * dx
        out.y = a.y + prop * dy
        return prop
    }

    /** Metres from this lon/lat point to the segment a-b, or -1 when the foot of the perpendicular falls outside it. */
    fun haversineDistToLine(a: Point, b: Point): Double {
        val foot = Point()
        val prop = getIntersection(a, b, foot)
        return if (prop in 0.0..1.0) Algorithms.haversineDist(x, y, foot.x, foot.y) else -1.0
    }
}
