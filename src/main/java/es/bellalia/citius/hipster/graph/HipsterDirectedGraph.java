package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;

/**
 * Graph that also returns the outgoing edges of a given vertex.
 */
public interface HipsterDirectedGraph<V, E> extends HipsterGraph<V, E> {

    /**
     * Return all the outgoing edges from a vertex
     *
     * @param vertex
     * @return Outgoing edges
     */
    Iterable<GraphEdge<V, E>> outgoingEdgesOf(V vertex);

}
