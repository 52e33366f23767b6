/*
 * Stores a graph as a map from each vertex to the insertion-ordered set of edges touching it.
 * Vertices must first be registered with add; connect then checks both ends, asks buildEdge for
 * the edge and files it under both vertices, and edgesOf reads that set back. Subclasses choose
 * the edge kind by overriding buildEdge.
 */
package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A basic graph implementation as an adjacency list. The kind of edges is defined by
 * the subclasses.
 */
public class HashBasedHipsterGraph implements HipsterGraph {

    /**
     * Each vertex maps to the set of its edges. LinkedHashSet keeps them in insertion order.
     */
    protected HashMap connected;

    public HashBasedHipsterGraph() {
        connected = new HashMap();
    }

    /**
     * Add a set of vertices to the graph.
     *
     * @param vertices Set of vertices of the graph
     * @return The set of vertices which were added to this graph, being previously not in the
     * graph.
     */
    public Set add(Object... vertices) {
        // Only vertices that were not already present are returned. A vertex repeated in the
        // arguments is added, and returned, once.
        Set set = new HashSet<Object>();
        // For example, add("a", "b", "a") when "b" is already present returns {"a"}: the second
        // "a" finds the key and is skipped.
        for (Object vertex : vertices) {
            if (add(vertex)) {
                set.add(vertex);
            }
        }
        return set;
    }

    /**
     * HashMap accepts a null key, so add(null) stores a null vertex, although connect never
     * accepts null as an end.
     */
    public boolean add(Object vertex) {
        // Adding an existing vertex keeps its edges and returns false.
        if (!connected.containsKey(vertex)) {
            connected.put(vertex, new LinkedHashSet());
            return true;
        }
        return false;
    }

    /**
     * Creates and inserts a new edge in the graph.
     *
     * @param v1    Source vertex
     * @param v2    Destination vertex
     * @param value Value of the edge
     * @return The edge created.
     */
    public GraphEdge connect(Object v1, Object v2, Object value) {
        // All three checks run before the edge is created, so a rejected call leaves the graph
        // unchanged.
        if(v1 == null || v2 == null){
            throw new IllegalArgumentException("Invalid vertices. A vertex cannot be null");
        }
        if (!connected.containsKey(v1)) {
            // The message is built by concatenation, so connect("x", "y", 1) with "x" unknown
            // fails with "x is not a vertex of the graph".
            throw new IllegalArgumentException(v1+" is not a vertex of the graph");
        }
        if(!connected.containsKey(v2)){
            throw new IllegalArgumentException(v2+" is not a vertex of the graph");
        }
        // Edge creation is left to the subclass, as HashBasedHipsterDirectedGraph does. The edge
        // is recorded under both ends, so edgesOf(v) returns incoming and outgoing edges. An
        // edge equal to a stored one, or a self-loop, is kept once.
        GraphEdge edge = buildEdge(v1, v2, value);
        ((Set) connected.get(v1)).add(edge);
        ((Set) connected.get(v2)).add(edge);
        // The returned edge is the newly built one; if an equal edge was already stored, the set
        // keeps the older instance and this object is not the stored one.
        return edge;
    }

    /**
     * Creates an edge with the implementation of the subclass.
     *
     * @return The edge created
     */
    public GraphEdge buildEdge(Object v1, Object v2, Object value) {
        // throw null raises a NullPointerException, so connect on a plain HashBasedHipsterGraph
        // fails after its vertex checks; HashBasedHipsterDirectedGraph overrides this method.
        throw null;
    }

    /**
     * Return all the edges of the given vertex.
     *
     * @param vertex vertex of the graph
     * @return The set of edges of the vertex
     */
    @Override
    public Iterable edgesOf(Object vertex) {
        // The stored set itself is returned, not a copy, so edges added later by connect show up
        // through it.
        Set set = (Set) connected.get(vertex);
        // An unknown vertex gives an empty set, never null.
        return (set == null) ? Collections.emptySet() : set;

    }
}
