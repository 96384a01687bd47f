/*
 * Builds a walkable routing graph from OSM tiles and answers route queries on it. makeGraph keeps
 * walking routes and walkable roads, splits their segments at POI projections, turns points that
 * lie near later ways into shared vertices, and joins consecutive junctions along each way with
 * distance-weighted edges. calcRoute runs Dijkstra between the vertices and then, through
 * addNonEdgeSegments, extends the route off the graph to the exact end point and, if asked, the
 * start point. The unprojectedWays, nodes and boundingBoxes lists share one index, the way's local
 * id, so all three must be filled together.
 */
package freemap.hikar.signposting

import freemap.data.Algorithms
import freemap.data.BoundingBox
import freemap.data.POI
import freemap.data.Point
import freemap.data.Way
import freemap.hikar.datasource.OsmDemIntegrator

/**
 * threshold is the largest nearest-point distance at which two ways are joined; poiLineThreshold
 * is the largest haversine distance from a POI to its projection on a way.
 */
class GraphManager(private val threshold:Double, private val poiLineThreshold:Double) {
    /**
     * Set false at the start of makeGraph and true only at its end, so it stays false if building
     * throws.
     */
    var graphLoaded =false
    val graph= Graph()
    private var tiles:OsmDemIntegrator.KeyedOSMTiles = OsmDemIntegrator.KeyedOSMTiles()

   class GraphManagerException(val msg:String):Exception()

    /**
     * vtxIdx is the graph vertex index and idx is the index of that vertex's point within the
     * way's point list.
     */
    data class JunctionNode(val vtxIdx:Int, val idx:Int)
    /**
     * localId equals the way's position in unprojectedWays, nodes and boundingBoxes.
     */
    data class LocalIdWay(val localId:Int, val way:Way)
    /**
     * prop is the fraction of the segment's length at which p lies, used to order several POI
     * points on one segment.
     */
    data class Intersection(val p:Point, val prop:Double)
    /**
     * p is the projected position, used for bounding-box tests; unprojected is used for the
     * intersection and distance tests.
     */
    data class PoiLoc(val p:Point, val unprojected:Point)

    private val unprojectedWays=ArrayList<LocalIdWay>()

    /**
     * Replaces any previous graph; local ids are handed out in the order that tiles, and then ways
     * within a tile, are visited.
     */
    fun makeGraph(tiles: OsmDemIntegrator.KeyedOSMTiles) {
        graphLoaded=false
        this.tiles=tiles
        val nodes= arrayListOf<ArrayList<JunctionNode>>()
        val tilesMap=tiles.tilesAsMap()

        val boundingBoxes=ArrayList<BoundingBox>()
        unprojectedWays.clear()

        val poiLocs=ArrayList<PoiLoc>()

        for (t in tilesMap) {
            val ways=t.value.ways
            // Within a tile, local ids then follow way id order.
            if (ways.size>1) {
                ways.sortBy { it.id }
            }
            for(w in ways) {
                if (isWalkingRoute(w) || isWalkableRoad(w)) {
                    unprojectedWays.add(LocalIdWay(unprojectedWays.size, w.getUnprojectedWay()))
                    nodes.add(arrayListOf())
                    boundingBoxes.add(w.boundingBox)
                }
            }
        }

        val poiIt=tiles.annotationIterator()
        // The iterator returns null once the annotations are exhausted, which ends the loop below.
        var poiAnnot=poiIt.next()

        while(poiAnnot!=null) {
            poiLocs.add(PoiLoc(poiAnnot.point, poiAnnot.unprojectedPoint))
            poiAnnot=poiIt.next()
        }

        // Cleared here, so vertices and edges from an earlier call are not kept.
        graph.clear()

        // add new junctions for POI projections to ways

        // so need to project POIs to all nearest ways

        unprojectedWays.forEachIndexed{ i, it ->
            // it's this way we need to split
            val newPoints=arrayListOf<Point>()

            val isectList=ArrayList<Intersection>()

            it.way.points.forEachIndexed { j, pt ->
                newPoints.add(pt)
                // The last point starts no segment, so only points 0 to size-2 get POI points
                // inserted after them.
                if (j<it.way.points.size-1) {
                    // find POIs within the way's bounding box
                    val nearPoiLocs=ArrayList<PoiLoc>()
                    poiLocs.forEach { poiLoc ->
                        val margin=10 // widen the bounding box by 10 on each side
                        // Compares the POI's projected point with the way's projected bounding
                        // box, widened by the margin on every side.
                        if (poiLoc.p.x in (boundingBoxes[i].bottomLeft.x - margin)..(boundingBoxes[i].topRight.x + margin) &&
                            poiLoc.p.y in (boundingBoxes[i].bottomLeft.y - margin)..(boundingBoxes[i].topRight.y + margin)) {
                            nearPoiLocs.add(poiLoc)
                        }
                    }

                    isectList.clear()

                    nearPoiLocs.forEach{ poi->
                        val isect=Point()
                        // getIntersection fills isect with the projection onto segment j to j+1
                        // and returns its fraction along the segment; 0 and 1, the segment's end
                        // points, are rejected below.
                        val prop=poi.unprojected.getIntersection(it.way.points[j], it.way.points[j+1], isect)
                        if (prop>0 && prop<1 && Algorithms.haversineDist(poi.unprojected.x,poi.unprojected.y,isect.x,isect.y) < poiLineThreshold) {
                            // mark the point as a POI intersection
                            isect.z=Double.MAX_VALUE
                            isectList.add( Intersection(isect, prop))
                        }
                    }

                    if (isectList.size>1) {
                        // Inserts points in order along the segment, e.g. props 0.7 and 0.2 go in
                        // as 0.2 then 0.7.
                        isectList.sortBy { it.prop }
                    }

                    isectList.forEach{poi->
                       newPoints.add(poi.p)
                    }

                }
            }

            // From here on, every point index on this way, including those stored in JunctionNode,
            // refers to this enlarged list.
            it.way.points=newPoints
        }

        unprojectedWays.forEach { i->

            // find the later ways that are potentially near way i (i.e. bounding boxes intersect)

            val nearestWays=unprojectedWays.filter { j ->
                val way1=i.localId
                val way2=j.localId

                try {
                    // The boxes are compared with a tolerance of 5.0.
                    way2 > way1 && boundingBoxes[way2].intersects(boundingBoxes[way1], 5.0)
                } catch (e: IndexOutOfBoundsException) {

                    // Rethrown with the original stack trace so the failing index can still be
                    // traced.
                    throw(GraphManagerException("index out of bounds: unproj ways size ${unprojectedWays.size} bounding box size ${boundingBoxes.size} i ${way1} j $way2").apply { stackTrace = e.stackTrace })
                }
            }

            // project points of i to lines in j

            i.way.points.forEachIndexed { idx, p ->

                if (p.z==Double.MAX_VALUE) {
                    // A fresh Point is built from x and y only, so the vertex does not keep the
                    // marker z value.
                    val v = graph.addVertex(Point(p.x, p.y), true)
                    nodes[i.localId].add(JunctionNode(v, idx))
                } else {

                    // Lets a point near several later ways share one vertex, which is recorded
                    // once on way i and once on each near way.
                    var vertexAdded = false
                    var vertexIdxCache = -1

                    // if it isn't a POI intersection point, we find projections to j's

                    nearestWays.forEach { j ->

                        val info = j.way.findNearestPointTo(p)
                        if (info.distance < threshold) {
                            if (!vertexAdded) {
                                vertexIdxCache = graph.addVertex(Point(p.x, p.y))

                                nodes[i.localId].add(JunctionNode(vertexIdxCache, idx))
                                vertexAdded = true
                            }
                            // info.index indexes j's already enlarged point list.
                            nodes[j.localId].add(JunctionNode(vertexIdxCache, info.index))
                        }
                    }
                }
            }
        }

        // Ways with fewer than two distinct junction indices get no edges.
        nodes.forEachIndexed { i, junctions ->
            if (junctions.size > 1) {
                junctions.sortBy {
                    it.idx
                }
            }

            // keep only the first junction at each point index
            val pruned=HashSet<Int>()
            val prunedList=ArrayList<JunctionNode>()
            junctions.forEach {
                // HashSet.add returns false for an index already seen, so the first junction after
                // sorting wins.
                if (pruned.add(it.idx)) {
                    prunedList.add(it)
                }
            }

            prunedList.forEachIndexed { m, _ ->

                if (m<prunedList.size-1) {
                    var distToNext=0.0
                    // E.g. junctions at indices 2 and 5 give d(2,3)+d(3,4)+d(4,5); the third
                    // argument's ++k advances k after the first two arguments have read the old
                    // value.
                    var k=prunedList[m].idx
                    val pointsUpTo=prunedList[m+1].idx
                    while (k<pointsUpTo) {
                        distToNext += Algorithms.haversineDist(
                            unprojectedWays[i].way.getPoint(k).x,
                            unprojectedWays[i].way.getPoint(k).y,
                            unprojectedWays[i].way.getPoint(++k).x,
                            unprojectedWays[i].way.getPoint(k).y
                        )

                    }

                    // The edge keeps both point indices so that later code can walk the way's
                    // points between its ends.
                    graph.addEdge(prunedList[m].vtxIdx, prunedList[m+1].vtxIdx, EdgeData(unprojectedWays[i], i, distToNext, prunedList[m].idx, prunedList[m+1].idx, isWalkingRoute(unprojectedWays[i].way)))

                }


            }
        }

        graphLoaded=true

    }

    /**
     * endThreshold and startThreshold limit how far from the graph the end and start extensions
     * may reach.
     */
    fun calcRoute(start:Point, end:Point, endThreshold:Double=200.0, doStart:Boolean=false, startThreshold:Double=10.0):Route {

        val path=graph.dijkstra(start, end )
        val route= Route(path.numJunctions)
        val vertexAtStart=graph.findNearestVertex(start)
        // With no path, the end extension is measured from the vertex nearest the start.
        val vertexAtEnd= if (!path.isEmpty()) {
            route.initialBearing = path.edges[0].initialBearing

            // Edge i runs from vertex i to vertex i+1, so vertices has one more element than
            // edges.
            path.edges.forEachIndexed { i, t ->

                route.addSegment(path.vertices[i].p,
                    path.vertices[i+1].p,
                    path.edges[i].data.localIdWay.way.id, t.data.dist, t.data.isWalkingRoute, t.points )
            }

            path.vertices.last()
        } else {
            vertexAtStart
        }

        // The route is extended only when the last vertex is not exactly the requested end.
        if (vertexAtEnd!=null && vertexAtEnd.p!=end) {
            addNonEdgeSegments(vertexAtEnd, end, endThreshold, path, route)
        }

        if (doStart && vertexAtStart!=null) {
            addNonEdgeSegments(vertexAtStart, start, startThreshold, path, route, true)
        }

        return route
    }

    /**
     * Walks the edges leaving vertex2: at the end it looks for the way point nearest
     * consideredPoint within threshold, at the start for the nearest line segment, then adds the
     * partial edge as a route segment.
     */
    private fun addNonEdgeSegments(vertex2: Vertex, consideredPoint:Point, threshold: Double, path:Path, route:Route, isStart:Boolean=false) {
        // d2 is the best line distance (start mode) and d22 the best point distance (end mode).
        var d2=Double.MAX_VALUE
        var lineEdge :Graph.Edge?=null
        var bestI2=-1
        var bestPointIdx=-1
        var pointEdge:Graph.Edge?=null
        var d22=Double.MAX_VALUE

        // at the end, look for the closest way point within the threshold;
        // at the start, look for the closest line segment
        vertex2.edges.forEach {
            var consideredVal=-1.0

            // The indices of the edge's way points, in order from vertex2 along the edge.
            val progression=it.progressionFrom(vertex2.p)
            for (i in progression) {
                if (!isStart) {
                    val p=it.data.localIdWay.way.getPoint(i)
                    consideredVal = Algorithms.haversineDist(
                        p.x, p.y,
                        consideredPoint.x, consideredPoint.y
                    )
                    // pointEdge follows the nearest point even beyond the threshold, but
                    // bestPointIdx is set only within it, so bestEdge uses pointEdge only when some
                    // point was in range.
                    if (consideredVal < d22) {
                        if (consideredVal < threshold) {
                            d22 = consideredVal
                            bestPointIdx = i
                        }
                        pointEdge = it
                    }
                } else {
                    // The last index starts no segment toward a following point.
                    if (i != progression.last) {
                        consideredVal =
                            consideredPoint.haversineDistToLine(
                                it.data.localIdWay.way.getPoint(i),
                                it.data.localIdWay.way.getPoint(i + progression.step)
                            )

                        // Negative results are skipped.
                        if (consideredVal>=0 && consideredVal < d2) {
                            // On the path's own first edge the far index of the segment is taken,
                            // otherwise the index nearer vertex2.
                            bestI2 = if (!path.isEmpty() && isStart && it == path.edges.first()
                                || !isStart && it.isReverseOf(path.edges.last())
                            ) i + progression.step
                            else  i
                            d2 = consideredVal
                            lineEdge = it
                        }
                    }
                }
            }
        }

        // In start mode bestPointIdx stays -1, so lineEdge is used; in end mode lineEdge stays
        // null, so nothing is added unless some point was within the threshold.
        val bestEdge=if (bestPointIdx<=-1) lineEdge else pointEdge

        if (bestEdge!=null) {

            val bestIdx=if (bestPointIdx>-1) bestPointIdx else bestI2

            if (bestIdx>-1) {

                // If the chosen edge is the path's own first edge (or the reverse of its last),
                // the route would run along it twice, so that segment is swapped for a shortened
                // one, which may be empty.
                val mustRemove = !path.isEmpty() && shouldRemove(bestEdge, path, isStart)

                // idx2 is vertex2's index on the way and idx3 that of the edge's target vertex.
                val idx2=bestEdge.getIndex(vertex2.p)
                val idx3=bestEdge.getIndex(bestEdge.target.p)

                val p1=bestEdge.data.localIdWay.way.getPoint(bestIdx)
                // Without removal the points run between the chosen point and vertex2; with
                // removal they run between the chosen point and the edge's target, so the
                // replacement covers only the part of the edge not walked twice.
                val idx1=if (mustRemove) if (isStart) bestIdx else idx3 else if (isStart) bestIdx else idx2
                val idx2a=if (mustRemove) if (isStart) idx3 else bestIdx else if (isStart) idx2 else bestIdx

                // E.g. idx1 4 and idx2a 1 step by -1, collecting points 4, 3, 2, 1 and summing
                // d(4,3)+d(3,2)+d(2,1).
                val segPtDiff = if (idx1 > idx2a) -1 else 1
                val segPts = ArrayList<Point>()
                var segDist = 0.0
                // When both indices are equal, no points are collected and segDist stays 0.
                if (idx1 != idx2a) {
                    segPts.add(bestEdge.data.localIdWay.way.getPoint(idx1))
                }
                var idx = idx1
                while (idx != idx2a) {
                    segDist += Algorithms.haversineDist(
                        bestEdge.data.localIdWay.way.getPoint(idx).x,
                        bestEdge.data.localIdWay.way.getPoint(idx).y,
                        bestEdge.data.localIdWay.way.getPoint(idx + segPtDiff).x,
                        bestEdge.data.localIdWay.way.getPoint(idx + segPtDiff).y
                    )
                    idx += segPtDiff
                    segPts.add(bestEdge.data.localIdWay.way.getPoint(idx))
                }

                // A zero-length extension is dropped unless a path segment must still be replaced.
                if (segDist > 0 || mustRemove) {
                    if (mustRemove) {
                        // replace the path's segment on this edge
                        route.segments.removeAt(getSegmentToRemove(route, isStart))
                        val start=if (isStart) p1 else bestEdge.target.p
                        val end=if (isStart) bestEdge.target.p else p1
                        route.addSegment(start, end, bestEdge.data.localIdWay.way.id,
                            segDist, bestEdge.data.isWalkingRoute, segPts, isStart)
                    } else {
                        val start=if (isStart) p1 else vertex2.p
                        val end=if (isStart) vertex2.p else p1
                        route.addSegment(start, end, bestEdge.data.localIdWay.way.id,
                            segDist, bestEdge.data.isWalkingRoute, segPts, isStart)
                        // A vertex with three or more edges counts as an extra junction unless it
                        // is the path's first vertex.
                        if (vertex2.edges.size >= 3) {
                            if (path.vertices.isEmpty() || vertex2 != path.vertices.first()) {
                                route.numJunctions++
                            }
                        }
                    }
                }
            }

            // At the start, a straight segment is added from consideredPoint to the chosen segment
            // point, with its haversine distance.
            if (isStart && route.segments.isNotEmpty() && bestPointIdx==-1 && bestI2>-1) {

                val p=bestEdge.data.localIdWay.way.getPoint(bestI2)
                val dist=Algorithms.haversineDist(consideredPoint.x, consideredPoint.y,p.x, p.y)

                route.addSegment(consideredPoint, p, bestEdge.data.localIdWay.way.id,dist, bestEdge.data.isWalkingRoute,
                    arrayListOf(consideredPoint, p), isStart)
            }
        }

    }

    /**
     * The start extension replaces the first segment and the end extension the last.
     */
    private fun getSegmentToRemove(route: Route, isStart: Boolean) =  if (isStart) 0 else route.segments.size-1


    private fun shouldRemove(edge:Graph.Edge, path:Path, isStart: Boolean) = if (isStart) edge==path.edges.first() else edge.isReverseOf(path.edges.last())

    /**
     * Routes to the POI's unprojected point with the start extension on and returns the route as
     * points.
     */
    fun routeToPoi(startPoint: Point, poi:POI):List<Point> = calcRoute(startPoint, poi.unprojectedPoint, doStart = true ).asPoints()
}
