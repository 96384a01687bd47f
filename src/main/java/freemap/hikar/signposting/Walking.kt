package freemap.hikar.signposting

import freemap.data.Way

/** A public right of way, or a way designated for walkers. */
fun isWalkingRoute(way: Way) =
    way.tags["designation"] in listOf("public_footpath", "public_bridleway", "restricted_byway", "byway_open_to_all_traffic") ||
        way.tags["foot"] == "designated"

/** A highway that walkers may use: not a motorway, nor one closed to them. */
fun isWalkableRoad(way: Way) = way.tags["highway"].let { it != null && !it.startsWith("motorway") } && way.tags["foot"] != "no"
