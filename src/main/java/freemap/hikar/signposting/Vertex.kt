/*
 * A graph node at p; Graph.addEdge appends every edge touching it to edges.
 */
package freemap.hikar.signposting

import freemap.data.Point

class Vertex(val p: Point, val isPoi: Boolean = false) {
    val edges = ArrayList<Graph.Edge>()
}
