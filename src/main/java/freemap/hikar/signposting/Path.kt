package freemap.hikar.signposting

class Path(val vertices: List<Vertex> = listOf(), val edges: List<Graph.Edge> = listOf()) {
    /** The junctions passed: vertices between the first and the last where three or more edges meet. */
    val numJunctions get() = vertices.drop(1).dropLast(1).count { it.edges.size >= 3 }

    /**
     * A path with no edges is empty, even if it was given vertices.
     */
    fun isEmpty() = edges.isEmpty()
}
