// Stand-in for the map-data library's Algorithms (the library is not to be had).
package freemap.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

object Algorithms {
    /** Great-circle distance in metres. */
    fun haversineDist(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double {
        val a = sin(Math.toRadians(lat2 - lat1) / 2).pow(2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lon2 - lon1) / 2).pow(2)
        return 2 * 6371000 * asin(sqrt(a))
    }
}
