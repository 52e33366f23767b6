/*
 * Builds search problems over a graph through a chain of nested builders, where each inner class
 * keeps the state of the one that created it. startingFrom stores the start vertex, and in picks
 * how a vertex expands into transitions. takeCostsFromEdges turns edge values into double costs
 * that are added together, and build passes the start vertex, the expander and the cost function
 * to ProblemBuilder. The steps can only run in that order, because each step is reachable only
 * from the previous step's result. Transitions are read from the graph each time a vertex is
 * expanded, so the graph is never copied up front.
 */
package es.bellalia.citius.hipster.graph;

import es.usc.citius.hipster.graph.GraphEdge;
import es.usc.citius.hipster.model.Transition;
import es.usc.citius.hipster.model.function.CostFunction;
import es.usc.citius.hipster.model.function.TransitionFunction;
import es.usc.citius.hipster.model.function.impl.BinaryOperation;
import es.usc.citius.hipster.model.function.impl.ScalarOperation;
import es.usc.citius.hipster.model.impl.WeightedNode;
import es.usc.citius.hipster.model.problem.ProblemBuilder;
import es.usc.citius.hipster.model.problem.SearchProblem;

import java.util.ArrayList;

/**
 * Fluent factory for search problems defined over a graph.
 */
public final class GraphSearchProblem {

    /**
     * Define the initial vertex of the graph, at which the exploration will start.
     *
     * @param vertex Vertex from which the search will start
     * @param <V>    Vertex class
     * @return Builder which requires the graph whose edges connect the vertices.
     */
    public static <V> FromVertex<V> startingFrom(V vertex) {
        // The chain goes: start vertex here, then in(graph), then takeCostsFromEdges() for the
        // costs, then build().
        return new FromVertex<>(vertex);
    }

    /**
     * Static nested class, so no enclosing instance is needed; the private constructor leaves
     * startingFrom as the only way to create it.
     */
    public static class FromVertex<V> {

        private V fromVertex;

        private FromVertex(V vertex) {
            this.fromVertex = vertex;
        }

        /**
         * Inner class: each instance belongs to the FromVertex that created it and reaches the
         * start vertex through it.
         */
        public class CostType<E> {
            private TransitionFunction<E, V> tf;

            private CostType(TransitionFunction<E, V> expander) {
                this.tf = expander;
            }

            /**
             * Inner class of CostType, so build can reach the expander and, through CostType, the
             * start vertex.
             */
            public class HeuristicType<C extends Comparable<C>> {

                private CostFunction<E, V, C> cf;
                private BinaryOperation<C> costAlgebra;

                private HeuristicType(CostFunction<E, V, C> costFunction, BinaryOperation<C> costAlgebra) {
                    this.cf = costFunction;
                    this.costAlgebra = costAlgebra;
                }

                // The scale algebra is not used
                public FromVertex<V>.CostType<E>.HeuristicType<C> useScaleAlgebra(ScalarOperation<C> scaleAlgebra) {
                    return this;
                }

                /**
                 * This combines the start vertex from FromVertex, the expander from CostType, and
                 * the two values given to this builder.
                 */
                public SearchProblem<E, V, WeightedNode<E, V, C>> build() {
                    // Explicit actions make each edge value the action of its transition, and the
                    // cost function reads exactly that action.
                    return ProblemBuilder.create()
                            .initialState(FromVertex.this.fromVertex)
                            .defineProblemWithExplicitActions()
                            .useTransitionFunction(CostType.this.tf)
                            .useGenericCostFunction(cf, costAlgebra)
                            .build();
                }

            }

            /**
             * Edge values become double costs. A Number uses doubleValue (Integer 3 gives 3.0), a
             * String is parsed ("2.5" gives 2.5), and anything else costs 1.0.
             */
            public FromVertex<V>.CostType<E>.HeuristicType<Double> takeCostsFromEdges() {
                // Guess the costs of traversing an edge from its value
                CostFunction<E, V, Double> costFunction = new CostFunction<E, V, Double>() {
                    @Override
                    public Double evaluate(Transition<E, V> triplet) {
                        // The action is the edge value that the expander built in in() placed
                        // there.
                        E edgeCost = triplet.getAction();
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
                // Costs along a path are added: edges valued 3 and "2.5" give a total of 5.5. A
                // null edge value is neither a Number nor a String, so it costs 1.0.
                HeuristicType<Double> searchBuilder = new HeuristicType<>(
                    costFunction,
                    BinaryOperation.doubleAdditionOp()
                );
                // useScaleAlgebra returns the same builder, so discarding its result changes nothing.
                searchBuilder.useScaleAlgebra(ScalarOperation.doubleMultiplicationOp());
                return searchBuilder;
            }

        }

        /**
         * The expander keeps a reference to the graph, so changes made to the graph later show up
         * in later expansions.
         */
        public <E> FromVertex<V>.CostType<E> in(final HipsterGraph<V, E> graph) {
            TransitionFunction<E, V> expander;
            // Graphs that expose outgoing edges are expanded only along edge direction. Any other
            // graph lets every edge of a vertex be crossed from either end.
            if (graph instanceof HipsterDirectedGraph) {
                final HipsterDirectedGraph<V, E> forward = (HipsterDirectedGraph<V, E>) graph;
                expander = new TransitionFunction<E, V>() {
                    @Override
                    public Iterable<Transition<E, V>> transitionsFrom(V vertex) {
                        // Compute triplets within the function
                        ArrayList triplets = new ArrayList<>();
                        // getVertex2 is used as the destination, which matches the (source,
                        // destination) order of DirectedEdge.
                        for (GraphEdge<V, E> edge : forward.outgoingEdgesOf(vertex)) {
                            // Each triplet is (current vertex, edge value, destination vertex).
                            triplets.add(Transition.create(
                                vertex, edge.getEdgeValue(), edge.getVertex2())
                            );
                        }
                        // A vertex with no outgoing edges gives an empty list, which ends that
                        // branch of the search.
                        return triplets;
                    }
                };
            } else {
                expander = new TransitionFunction<E, V>() {
                    @Override
                    public Iterable<Transition<E, V>> transitionsFrom(V vertex) {
                        // Compute triplets within the function
                        ArrayList triplets = new ArrayList<>();
                        // The vertices' equals method decides which end of the edge is the current
                        // vertex.
                        for (GraphEdge<V, E> edge : graph.edgesOf(vertex)) {
                            // The neighbour is whichever end is not the current vertex. A
                            // self-loop yields the vertex itself.
                            V opposite =  edge.getVertex1().equals(vertex) ? edge.getVertex2() :
                                edge.getVertex1();
                            triplets.add(Transition.create(vertex, edge.getEdgeValue(), opposite));
                        }
                        return triplets;
                    }
                };
            }
            // The returned CostType belongs to this FromVertex, so build still has the start
            // vertex.
            return new CostType<>(expander);
        }
    }

}
