package freemap.hikar.signposting

import freemap.data.Algorithms
import freemap.data.Mercator
import freemap.data.POI
import freemap.data.Point
import freemap.data.Way
import freemap.datasource.FreemapDataset
import freemap.hikar.datasource.OsmDemIntegrator

import org.junit.Assert.assertEquals
import org.junit.Test

class GraphManagerTest {
    /**
     * chunked(2) pairs each lon with its lat. Ways and POIs are given projected, while routes come
     * back as lon/lat.
     */
    private fun projected(vararg lonLats: Double) = lonLats.toList().chunked(2).map { (lon, lat) -> Mercator.project(Point(lon, lat)) }
    /**
     * Points are compared as text to six decimals, so projection round trips need not match
     * exactly.
     */
    private fun List<Point>.rounded() = map { "%.6f %.6f".format(it.x, it.y) }

    private val footpath = mapOf("highway" to "footway", "designation" to "public_footpath")
    // A runs west to east at lat 51.050 but for a dip south between its crossings with B at a1 and a4
    private val a = Way(1, projected(-0.740, 51.050, -0.736, 51.050, -0.732, 51.046, -0.728, 51.050, -0.724, 51.050, -0.720, 51.050), footpath)
    private val b = Way(2, projected(-0.736, 51.048, -0.736, 51.050, -0.736, 51.054, -0.724, 51.054, -0.724, 51.050, -0.724, 51.048),
        mapOf("highway" to "bridleway", "designation" to "public_bridleway"))
    // straight from a1 to a3, shorter than A's dip
    private val motorway = Way(3, projected(-0.736, 51.050, -0.732, 51.050, -0.728, 51.050), mapOf("highway" to "motorway"))
    /**
     * This lies just south of A between a0 and a1. The tests below expect it to have its own
     * vertex on A there.
     */
    private val poi = POI(projected(-0.738, 51.0499)[0])
    // a footpath to the north that nothing joins, with a POI beside it
    private val lonelyPoi = POI(projected(-0.735, 51.07005)[0])

    private val graphManager = GraphManager(5.0, 20.0).apply {
        makeGraph(OsmDemIntegrator.KeyedOSMTiles(mapOf(
            "south" to FreemapDataset(mutableListOf(motorway, b, a), mutableListOf(poi)),
            "north" to FreemapDataset(mutableListOf(Way(4, projected(-0.740, 51.070, -0.730, 51.070), footpath)), mutableListOf(lonelyPoi))
        )))
    }

    @Test
    fun routeToPoiRunsAlongFootpaths() {
        // beside A between a4 and a3: the route goes west along A's dip, not the motorway, through
        // the junction at a1 to the foot of the POI on A
        val start = Point(-0.7255, 51.0501)
        val points = listOf(start, Point(-0.728, 51.050), Point(-0.732, 51.046), Point(-0.736, 51.050), Point(-0.738, 51.050))
        assertEquals(points.rounded(), graphManager.routeToPoi(start, poi).rounded())

        // calcRoute takes lon/lat, hence unprojectedPoint.
        val route = graphManager.calcRoute(start, poi.unprojectedPoint, doStart = true)
        assertEquals(1, route.numJunctions)
        // Due west is 270 degrees.
        assertEquals(270.0, route.initialBearing, 0.5)
        // The route length must be the sum of the great-circle legs between the expected points,
        // within 0.1 m.
        assertEquals(points.zipWithNext { p, q -> Algorithms.haversineDist(p.x, p.y, q.x, q.y) }.sum(), route.segments.sumOf { it.dist }, 0.1)

        // beside A's one-segment edge from the POI's vertex to a1: on through a1, not back to the POI's vertex
        val nearPoi = Point(-0.7378, 51.0501)
        assertEquals(listOf(nearPoi, Point(-0.736, 51.050), Point(-0.732, 51.046), Point(-0.728, 51.050), Point(-0.724, 51.050)).rounded(),
            graphManager.calcRoute(nearPoi, Point(-0.7241, 51.0501), doStart = true).asPoints().rounded())
    }

    @Test
    fun routesWithoutAGraphPath() {
        // start and end beside one edge, both nearest a4: from the start onto A at a4, then to the point nearest the end
        val start = Point(-0.7245, 51.05005)
        assertEquals(listOf(start, Point(-0.724, 51.050), Point(-0.728, 51.050)).rounded(),
            graphManager.calcRoute(start, Point(-0.728, 51.0499), doStart = true).asPoints().rounded())
        // nothing joins the POI's footpath to the others
        assertEquals(listOf<Point>(), graphManager.routeToPoi(start, lonelyPoi))
    }
}
