package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;

/**
 * Defines a basic graph data structure.
 */
public interface HipsterGraph<V, E> {
    /**
     * Return all the edges of the given vertex.
     *
     * @param vertex vertex of the graph
     * @return The set of edges related with the vertex
     */
    Iterable<GraphEdge<V, E>> edgesOf(V vertex);
}
