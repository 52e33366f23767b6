/*
 * Builds a four-node directed graph whose edge costs are given as a double, a string and an int.
 * It wraps the graph as a search problem with costs read from the edges, then checks the cheapest
 * path and its total cost from Dijkstra.
 */
package es.bellalia.citius.hipster.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import es.usc.citius.hipster.algorithm.Hipster;
import es.usc.citius.hipster.model.impl.WeightedNode;
import es.usc.citius.hipster.model.problem.SearchProblem;

import java.util.Arrays;

import org.junit.Test;

/** The graph classes give the jar's Dijkstra a search problem over directed, costed edges. */
public class HipsterGraphTest {

    @Test
    @SuppressWarnings("unchecked")
    public void dijkstraFindsTheCheapestDirectedPath() {
        HashBasedHipsterDirectedGraph graph = new HashBasedHipsterDirectedGraph();
        graph.add("A", "B", "C", "D");
        graph.connect("A", "B", 1.0);
        // The cost is a string here and an int on the next edge, yet the asserted total of 3.5
        // needs it read as the number 2.5.
        graph.connect("B", "C", "2.5");
        graph.connect("A", "C", 5);
        graph.connect("C", "A", 0.5);
        HipsterGraph<String, Object> g = graph;
        SearchProblem<Object, String, WeightedNode<Object, String, Double>> problem =
                GraphSearchProblem.startingFrom("A").in(g).takeCostsFromEdges().build();

        var found = Hipster.createDijkstra(problem).search("C");
        // A, B, C costs 1.0 + 2.5 = 3.5, which beats the direct A to C edge of 5. The C to A edge
        // points back and cannot help.
        assertEquals(Arrays.asList("A", "B", "C"), found.getOptimalPaths().get(0));
        assertEquals(3.5, found.getGoalNode().getCost(), 1e-9);

        // Edges are directed: D has none, and the search ends elsewhere.
        assertNotEquals("D", Hipster.createDijkstra(problem).search("D").getGoalNode().state());
    }
}
