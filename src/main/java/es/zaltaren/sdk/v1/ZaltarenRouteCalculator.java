/*
 * Builds a Route in three passes: a shortest path over the building's node graph, RouteSteps
 * joining the origin, the path nodes and the destination, and indications grouping those steps.
 * Step ids are their list positions, which NavigationManager relies on when it walks steps by
 * index. The node map and graph are rebuilt on every call, and the list of indications always ends
 * with Indication.END.
 */
package es.zaltaren.sdk.v1;

import es.bellalia.citius.hipster.graph.GraphSearchProblem;
import es.bellalia.citius.hipster.graph.HashBasedHipsterDirectedGraph;
import es.bellalia.citius.hipster.graph.HipsterGraph;
import es.usc.citius.hipster.algorithm.Hipster;
import es.usc.citius.hipster.model.impl.WeightedNode;
import es.usc.citius.hipster.model.problem.SearchProblem;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.internal.RouteData;
import es.zaltaren.sdk.model.directions.DirectionsRequest;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes between points of a building over its paths: each point joins the path at the nearest node
 * of its floor, and the jar's Dijkstra finds the shortest way over the path graph (built with the
 * hipster graph classes), in metres on the floor plans plus LEVEL_COST a level at floor changes.
 */
public class ZaltarenRouteCalculator {
    /** What changing floor by one level costs, in metres. */
    private static final double LEVEL_COST = 5.0;
    /** Smaller changes of heading go straight on. */
    private static final double TURN_DEGREES = 30;
    /** Shorter steps on one floor are left out of the route. */
    private static final double MIN_STEP_METRES = 0.5;

    protected final Building building;
    protected final List<Floor> floors;
    protected final RouteData routeData;

    public ZaltarenRouteCalculator(Building building, List<Floor> floors, RouteData routeData) {
        this.building = building;
        this.floors = floors;
        this.routeData = routeData;
    }

    /** The route of the request, or null when no path joins its points. */
    public Route calculateRoute(DirectionsRequest request) {
        // A later node with a repeated identifier replaces the earlier one.
        Map<String, RouteData.Node> nodes = new HashMap<>();
        for (RouteData.Node node : routeData.nodes) {
            nodes.put(node.identifier, node);
        }
        // Each end attaches to the nearest node on its own floor; a floor without nodes gives null
        // and no route.
        RouteData.Node start = nearestNode(request.getOrigin());
        RouteData.Node goal = nearestNode(request.getDestination());
        if (start == null || goal == null) {
            return null;
        }
        SearchProblem<Double, String, WeightedNode<Double, String, Double>> problem =
                GraphSearchProblem.startingFrom(start.identifier).in(graph(nodes, request.isAccessible()))
                        .takeCostsFromEdges().build();
        var result = Hipster.createDijkstra(problem).search(goal.identifier);
        // Without a way to the goal the search ends on another node.
        if (!result.getGoalNode().state().equals(goal.identifier)) {
            return null;
        }
        List<Point> points = new ArrayList<>();
        // The exact origin and destination bracket the node path, so the route starts and ends at
        // the requested points, not at nodes.
        points.add(request.getOrigin());
        for (String id : result.getOptimalPaths().get(0)) {
            points.add(nodes.get(id).point);
        }
        points.add(request.getDestination());
        List<RouteStep> steps = new ArrayList<>();
        for (int i = 1; i < points.size(); i++) {
            Point from = points.get(i - 1);
            Point to = points.get(i);
            // Same-floor steps shorter than MIN_STEP_METRES are dropped, e.g. an origin 0.3 m from
            // its node; floor changes always stay, even with no planar length.
            if (planar(from, to) >= MIN_STEP_METRES || !from.getFloorIdentifier().equals(to.getFloorIdentifier())) {
                // The id is the index the step receives, so ids stay gapless after dropped steps.
                steps.add(new RouteStep(steps.size(), from, to, planar(from, to)));
            }
        }
        if (steps.isEmpty()) {
            // When every step was dropped, as for an origin and destination beside the same node,
            // one zero-length step keeps the route non-empty.
            steps.add(new RouteStep(0, request.getOrigin(), request.getDestination(), 0));
        }
        return new Route(request, steps, indications(steps));
    }

    @SuppressWarnings("unchecked")
    private HipsterGraph<String, Double> graph(Map<String, RouteData.Node> nodes, boolean accessible) {
        // Every node is added before the edges, so nodes without edges are still in the graph.
        HashBasedHipsterDirectedGraph graph = new HashBasedHipsterDirectedGraph();
        graph.add(nodes.keySet().toArray());
        for (RouteData.Edge edge : routeData.edges) {
            // Edges marked not accessible are skipped only for accessible requests; edges naming
            // unknown nodes are always skipped.
            if ((accessible && !edge.accessible) || !nodes.containsKey(edge.from) || !nodes.containsKey(edge.to)) {
                continue;
            }
            Point a = nodes.get(edge.from).point;
            Point b = nodes.get(edge.to).point;
            // Example: points 4 m apart on the plans, on levels 0 and 2, cost 4 + 5×2 = 14.
            double cost = planar(a, b) + LEVEL_COST * Math.abs(level(a) - level(b));
            graph.connect(edge.from, edge.to, cost);
            graph.connect(edge.to, edge.from, cost);
        }
        return graph;
    }

    private RouteData.Node nearestNode(Point point) {
        RouteData.Node nearest = null;
        for (RouteData.Node node : routeData.nodes) {
            if (node.point.getFloorIdentifier().equals(point.getFloorIdentifier())
                    && (nearest == null || planar(point, node.point) < planar(point, nearest.point))) {
                nearest = node;
            }
        }
        return nearest;
    }

    /** Walking steps join while they go on straight; consecutive floor changes make one indication. */
    private List<Indication> indications(List<RouteStep> steps) {
        List<Indication> indications = new ArrayList<>();
        // Each pass covers steps first..last and the next starts after last, so every step lands
        // in exactly one indication.
        for (int first = 0, last; first < steps.size(); first = last + 1) {
            RouteStep step = steps.get(first);
            double distance = step.getDistance();
            Indication.Builder builder = new Indication.Builder();
            last = first;
            if (step.isFloorChange()) {
                while (last + 1 < steps.size() && steps.get(last + 1).isFloorChange()) {
                    distance += steps.get(++last).getDistance();
                }
                // Levels crossed by the whole run, e.g. level 0 to level 2 gives 2; going down
                // gives a negative count.
                builder.setInstructionType(Indication.Action.CHANGE_FLOOR)
                        .setDistanceToNextLevel(level(steps.get(last).getTo()) - level(step.getFrom()));
            } else {
                // The run grows while the next step also walks and bends less than TURN_DEGREES
                // from the one before, so gentle bends chain into one indication.
                while (last + 1 < steps.size() && !steps.get(last + 1).isFloorChange()
                        && Math.abs(turn(steps.get(last), steps.get(last + 1))) < TURN_DEGREES) {
                    distance += steps.get(++last).getDistance();
                }
                // Measured from the previous walking step; the first step, or one after a floor
                // change, counts as straight.
                double turn = first > 0 && !steps.get(first - 1).isFloorChange() ? turn(steps.get(first - 1), step) : 0;
                // e.g. -90 gives LEFT, 40 RIGHT, 160 or -160 BACKWARD, 20 STRAIGHT.
                builder.setOrientation(turn).setOrientationType(Math.abs(turn) < TURN_DEGREES
                        ? Indication.Orientation.STRAIGHT : Math.abs(turn) > 150 ? Indication.Orientation.BACKWARD
                        : turn < 0 ? Indication.Orientation.LEFT : Indication.Orientation.RIGHT);
            }
            indications.add(builder.setStepIdxOrigin(first).setStepIdxDestination(last).setDistance(distance).build());
        }
        indications.add(Indication.END);
        return indications;
    }

    /** Degrees from the heading of a to that of b, negative to the left (map y grows downwards). */
    private static double turn(RouteStep a, RouteStep b) {
        double turn = heading(b) - heading(a);
        // Brings the difference into (-180, 180]: heading(a)=-170 and heading(b)=170 differ by
        // 340, which is returned as -20.
        return turn > 180 ? turn - 360 : turn <= -180 ? turn + 360 : turn;
    }

    private static double heading(RouteStep step) {
        // A zero-length step has atan2(0, 0) = 0, heading along +x.
        return Math.toDegrees(Math.atan2(
                step.getTo().getCartesianCoordinate().getY() - step.getFrom().getCartesianCoordinate().getY(),
                step.getTo().getCartesianCoordinate().getX() - step.getFrom().getCartesianCoordinate().getX()));
    }

    private static double planar(Point a, Point b) {
        return Math.hypot(a.getCartesianCoordinate().getX() - b.getCartesianCoordinate().getX(),
                a.getCartesianCoordinate().getY() - b.getCartesianCoordinate().getY());
    }

    private int level(Point point) {
        for (Floor floor : floors) {
            if (floor.getIdentifier().equals(point.getFloorIdentifier())) {
                return floor.getLevel();
            }
        }
        // An unknown floor counts as level 0, so against level 0 floors it adds no level cost.
        return 0;
    }
}
