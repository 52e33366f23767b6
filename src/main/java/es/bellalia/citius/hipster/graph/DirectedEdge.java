/*
 * A graph edge that holds an ordered pair of vertices and a value, and always reports itself as
 * directed. GraphSearchProblem expands directed graphs by moving from a vertex to getVertex2 of
 * each outgoing edge, so the constructor order decides which way the edge can be travelled. equals
 * and hashCode use both vertices and the value.
 */
package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;
import es.usc.citius.hipster.graph.Pair;

/**
 * Directed edge between two vertices with an associated value.
 */
public class DirectedEdge<V, E> implements GraphEdge<V, E> {

    /**
     * Ordered pair: the first element is the source and the second is the destination.
     */
    private Pair<V> vertices;
    /**
     * Value of the edge, used as its cost when a search takes costs from edges; it may be null.
     */
    private E value;

    /**
     * Create a new edge from v1 to v2 with the given value.
     *
     * @param v1    Source vertex
     * @param v2    Destination vertex
     * @param value Value (cost) of the edge.
     */
    public DirectedEdge(V v1, V v2, E value) {
        // Vertices are stored in order (v1, v2), so getVertex1 returns the source and getVertex2
        // the destination.
        this.vertices = new Pair<>(v1, v2);
        this.value = value;
    }

    @Override
    public V getVertex1() {
        return vertices.getE1();
    }

    @Override
    public V getVertex2() {
        return vertices.getE2();
    }

    /**
     * Always DIRECTED, whatever vertices the edge joins, including a self-loop.
     */
    public GraphEdge.Type getType() {
        return  GraphEdge.Type.DIRECTED;
    }

    @Override
    public E getEdgeValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because getClass is compared, an instance of a subclass never equals a plain DirectedEdge.
        if (o == null || getClass() != o.getClass()) return false;

        DirectedEdge<?, ?> that = (DirectedEdge<?, ?>) o;

        // Edges are equal when their vertex pairs are equal and their values are equal; two null
        // values count as equal.
        if (!vertices.equals(that.vertices)) return false;
        return !(value != null ? !value.equals(that.value) : that.value != null);
    }

    @Override
    public int hashCode() {
        int result = vertices.hashCode();
        // The hash uses the same fields as equals, and a null value contributes 0.
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
