/*
 * Gives the adjacency-map graph directed edges and a query for the edges leaving a vertex.
 * buildEdge is the hook that connect in HashBasedHipsterGraph calls, and outgoingEdgesOf narrows
 * edgesOf, which holds both incoming and outgoing edges, down to those whose source is the vertex.
 */
package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;
import es.usc.citius.hipster.util.F;
import es.usc.citius.hipster.util.Function;

/**
 * Directed graph composed by vertices and directed edges.
 */
public class HashBasedHipsterDirectedGraph extends HashBasedHipsterGraph implements HipsterGraph, HipsterDirectedGraph {

    @Override
    public GraphEdge buildEdge(Object v1, Object v2, Object value) {
        // Edges created here are DirectedEdge instances, so they report DIRECTED.
        return new DirectedEdge<>(v1, v2, value);
    }

    /**
     * Return all outgoing edges from the given vertex.
     *
     * @param vertex vertex which is the source of the edges found
     * @return Outgoing edges from the vertex
     */
    @Override
    public Iterable outgoingEdgesOf(final Object vertex) {
        // HashBasedHipsterGraph stores each edge under both of its ends. This filter keeps only
        // the edges whose source is the given vertex, including self-loops. An unknown vertex
        // yields no edges.
        return F.filter(
                edgesOf(vertex),
                new Function() {
                    // The raw Function's apply(Object) casts each element and hands it to the
                    // typed overload below, so an element that is not a GraphEdge throws
                    // ClassCastException.
                    @Override
                    public Object apply(Object edge) {
                        return apply((GraphEdge) edge);
                    }

                    public Boolean apply(GraphEdge edge) {
                        // Vertices are matched with equals, not identity, so an equal but distinct
                        // object counts as the source.
                        return edge.getVertex1().equals(vertex);
                    }
                }
        );
    }
}
