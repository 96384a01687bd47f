package freemap.hikar.signposting

/** The stretch of way wayIdx from point startIdx to point endIdx, dist metres long. */
class EdgeData(val localIdWay: GraphManager.LocalIdWay, val wayIdx: Int, val dist: Double, val startIdx: Int, val endIdx: Int, val isWalkingRoute: Boolean)
