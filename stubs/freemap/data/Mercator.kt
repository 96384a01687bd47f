// Stand-in for the map-data library's projection (the library is not to be had): spherical Mercator,
// as web map tiles use, in metres.
package freemap.data

import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

object Mercator {
    private const val RADIUS = 6378137.0

    fun project(lonLat: Point) =
        Point(RADIUS * Math.toRadians(lonLat.x), RADIUS * ln(tan(Math.PI / 4 + Math.toRadians(lonLat.y) / 2)))

    fun unproject(p: Point) = Point(Math.toDegrees(p.x / RADIUS), Math.toDegrees(2 * atan(exp(p.y / RADIUS)) - Math.PI / 2))
}
