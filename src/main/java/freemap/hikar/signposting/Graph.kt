package freemap.hikar.signposting

import freemap.data.Algorithms
import freemap.data.Point

import java.util.PriorityQueue

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class Graph {
    private val vertices = ArrayList<Vertex>()

    /**
     * One direction of a stretch of way between two vertices: addEdge makes one each way, sharing
     * the data, whose start index is at the vertex the edge was added from.
     */
    class Edge(val source: Vertex, val target: Vertex, val data: EdgeData, private val reversed: Boolean) {
        // A reversed edge walks the shared data from endIdx back to startIdx.
        private val sourceIdx get() = if (reversed) data.endIdx else data.startIdx
        private val targetIdx get() = if (reversed) data.startIdx else data.endIdx

        /** The way's points from the source to the target. */
        val points get() = progressionFrom(source.p).map { data.localIdWay.way.getPoint(it) }

        /** The compass bearing in degrees of the first leg, from lon/lat points. */
        val initialBearing: Double
            get() {
                // If startIdx equals endIdx, the edge has a single point, and destructuring it
                // throws.
                val (a, b) = points
                val lat1 = Math.toRadians(a.y)
                val lat2 = Math.toRadians(b.y)
                val dLon = Math.toRadians(b.x - a.x)
                val bearing = atan2(sin(dLon) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon))
                // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps that
                // to 0 to 360, so -90 becomes 270.
                return (Math.toDegrees(bearing) + 360) % 360
            }

        /** The way-point index at the end of this edge at p. */
        fun getIndex(p: Point) = if (p == target.p) targetIdx else sourceIdx

        /** The way-point indices walked from the end of this edge at p to the other end. */
        fun progressionFrom(p: Point): IntProgression {
            // Any p that is not the target's point counts as the source end.
            val from = getIndex(p)
            val to = if (from == sourceIdx) targetIdx else sourceIdx
            // The step follows the direction of travel, so going from index 5 to index 2 gives 5,
            // 4, 3, 2.
            return IntProgression.fromClosedRange(from, to, if (from <= to) 1 else -1)
        }

        // This is true only for the pair that one addEdge call made, because they share one data
        // object.
        fun isReverseOf(other: Edge) = data === other.data && reversed != other.reversed
    }

    fun clear() = vertices.clear()

    fun addVertex(p: Point, isPoi: Boolean = false): Int {
        vertices.add(Vertex(p, isPoi))
        return vertices.size - 1
    }

    fun addEdge(i: Int, j: Int, data: EdgeData) {
        vertices[i].edges.add(Edge(vertices[i], vertices[j], data, false))
        vertices[j].edges.add(Edge(vertices[j], vertices[i], data, true))
    }

    /**
     * This is null only when the graph has no vertices. The distance reads x as longitude, so p
     * must be lon/lat.
     */
    fun findNearestVertex(p: Point) = vertices.minByOrNull { Algorithms.haversineDist(p.x, p.y, it.p.x, it.p.y) }

    /**
     * The shortest path by distance between the vertices nearest start and end; empty when they are
     * one vertex or nothing joins them.
     */
    fun dijkstra(start: Point, end: Point): Path {
        val first = findNearestVertex(start) ?: return Path()
        val last = findNearestVertex(end) ?: return Path()
        // A vertex may be queued several times. An entry whose distance exceeds the best known one
        // is stale and is skipped.
        val dists = hashMapOf(first to 0.0)
        val via = HashMap<Vertex, Edge>()
        val queue = PriorityQueue<Pair<Double, Vertex>>(compareBy { it.first })
        queue.add(0.0 to first)
        while (queue.isNotEmpty()) {
            val (dist, v) = queue.poll()
            // Stopping when last is polled relies on its distance being final, which holds while
            // no edge length is negative.
            if (v == last) break
            if (dist > dists.getValue(v)) continue
            v.edges.forEach {
                val newDist = dist + it.data.dist
                if (newDist < (dists[it.target] ?: Double.MAX_VALUE)) {
                    dists[it.target] = newDist
                    via[it.target] = it
                    queue.add(newDist to it.target)
                }
            }
        }
        val edges = ArrayList<Edge>()
        var v = last
        // This walks back from last through via. A vertex with no recorded edge means last was
        // never reached. When first is last, edges stays empty.
        while (v != first) {
            val e = via[v] ?: return Path()
            edges.add(0, e)
            v = e.source
        }
        return if (edges.isEmpty()) Path() else Path(listOf(first) + edges.map { it.target }, edges)
    }
}
