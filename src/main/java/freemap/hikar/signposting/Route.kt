package freemap.hikar.signposting

import freemap.data.Point

/**
 * Segments stay in route order. addSegment appends a segment, or puts it first when atStart is
 * set.
 */
class Route(var numJunctions: Int) {
    var initialBearing = 0.0
    val segments = ArrayList<Segment>()

    class Segment(val start: Point, val end: Point, val wayId: Long, val dist: Double, val isWalkingRoute: Boolean, val points: List<Point>)

    fun addSegment(start: Point, end: Point, wayId: Long, dist: Double, isWalkingRoute: Boolean, points: List<Point>, atStart: Boolean = false) =
        segments.add(if (atStart) 0 else segments.size, Segment(start, end, wayId, dist, isWalkingRoute, points))

    /** The segments' points in route order; a point that ends one segment and starts the next comes once. */
    fun asPoints() = segments.flatMap { it.points }.fold(ArrayList<Point>()) { pts, p ->
        if (pts.lastOrNull() != p) pts.add(p)
        // Only a point equal to the one just before it is dropped, so a route that revisits a
        // point keeps both visits.
        pts
    }
}
