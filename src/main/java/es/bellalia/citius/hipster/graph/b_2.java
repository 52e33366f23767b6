package es.bellalia.citius.hipster.graph;

import java.util.ArrayList;

/**
 * Fluent factory for search problems defined over a graph.
 */
public final class b_2 {

    /**
     * Define the initial vertex of the graph, at which the exploration will start.
     *
     * @param vertex Vertex from which the search will start
     * @param <V>    Vertex class
     * @return Builder which requires the graph whose edges connect the vertices.
     */
    public static <V> b_3<V> a(V vertex) {
        // The chain goes: start vertex here, then b(graph), then b() for the costs, then a() to
        // build.
        return new b_3<>(vertex);
    }

    public static class b_3<V> {

        private V a;

        private b_3(V vertex) {
            this.a = vertex;
        }

        public class c_2<E> {
            private f.a.a.a.b.e.g_2<E, V> a;

            private c_2(f.a.a.a.b.e.g_2<E, V> expander) {
                this.a = expander;
            }

            public class b_4<C extends Comparable<C>> {

                private f.a.a.a.b.e.b_2<E, V, C> a;
                private f.a.a.a.b.e.h.a_2<C> b;

                private b_4(f.a.a.a.b.e.b_2<E, V, C> costFunction, f.a.a.a.b.e.h.a_2<C> h) {
                    this.a = costFunction;
                    this.b = h;
                }

                // The comparator is not used
                public b_3<V>.c_2<E>.b_4<C> b(f.a.a.a.b.e.h.c_2<C> comparator) {
                    return this;
                }

                /**
                 * This combines the start vertex from b_3, the expander from c_2, and the two
                 * values given to this builder.
                 */
                public f.a.a.a.b.g.b_2<E, V, f.a.a.a.b.f.a_2<E, V, C>> a() {
                    return f.a.a.a.b.g.a_2.a()
                            .a(b_3.this.a)
                            .b()
                            .a(c_2.this.a)
                            .b(a, b)
                            .b();
                }

            }

            /**
             * Edge values become double costs. A Number uses doubleValue (Integer 3 gives 3.0), a
             * String is parsed ("2.5" gives 2.5), and anything else costs 1.0.
             */
            public b_3<V>.c_2<E>.b_4<Double> b() {
                // Guess the costs of traversing an edge from its value
                f.a.a.a.b.e.b_2<E, V, Double> costFunction = new f.a.a.a.b.e.b_2<E, V, Double>() {
                    @Override
                    public Double a(f.a.a.a.b.d_2<E, V> triplet) {
                        E edgeCost = triplet.b();
                        // Guess type and try to get a Double value with that type
                        if (edgeCost instanceof Number) {
                            return ((Number) edgeCost).doubleValue();
                        } else if (edgeCost instanceof String) {
                            try {
                                return Double.parseDouble((String) edgeCost);
                            } catch (NumberFormatException ex) {
                                // An unparsable string such as "abc" fails only when that edge's
                                // cost is evaluated, not when the builder is created.
                                throw new IllegalArgumentException("Exception ocurred when trying" +
                                        "to cast " + edgeCost + " to a number. Use the method " +
                                        "extractCostsFromEdges to define a custom evaluation " +
                                        "strategy.", ex);
                            }
                        }
                        // If we cannot guess the type of the weight, assume edges costs equal 1
                        return 1.0;
                    }
                };
                b_4<Double> searchBuilder = new b_4<>(
                    costFunction,
                    f.a.a.a.b.e.h.a_2.c()
                );
                // b returns the same builder, so discarding its result changes nothing.
                searchBuilder.b(f.a.a.a.b.e.h.c_2.a());
                return searchBuilder;
            }

        }

        public <E> b_3<V>.c_2<E> b(final f_2<V, E> graph) {
            f.a.a.a.b.e.g_2<E, V> expander;
            // Graphs that expose outgoing edges are expanded only along edge direction. Any other
            // graph lets every edge of a vertex be crossed from either end.
            if (graph instanceof e_2) {
                final e_2<V, E> forward = (e_2<V, E>) graph;
                expander = new f.a.a.a.b.e.g_2<E, V>() {
                    @Override
                    public Iterable<f.a.a.a.b.d_2<E, V>> a(V vertex) {
                        // Compute triplets within the function
                        ArrayList triplets = new ArrayList<>();
                        for (GraphEdge<V, E> edge : forward.b(vertex)) {
                            // Each triplet is (current vertex, edge value, destination vertex).
                            triplets.add(f.a.a.a.b.d_2.a(
                                vertex, edge.getEdgeValue(), edge.getVertex2())
                            );
                        }
                        return triplets;
                    }
                };
            } else {
                expander = new f.a.a.a.b.e.g_2<E, V>() {
                    @Override
                    public Iterable<f.a.a.a.b.d_2<E, V>> a(V vertex) {
                        // Compute triplets within the function
                        ArrayList triplets = new ArrayList<>();
                        for (GraphEdge<V, E> edge : graph.a(vertex)) {
                            // The neighbour is whichever end is not the current vertex. A
                            // self-loop yields the vertex itself.
                            V opposite =  edge.getVertex1().equals(vertex) ? edge.getVertex2() :
                                edge.getVertex1();
                            triplets.add(f.a.a.a.b.d_2.a(vertex, edge.getEdgeValue(), opposite));
                        }
                        return triplets;
                    }
                };
            }
            return new c_2<>(expander);
        }
    }

}
