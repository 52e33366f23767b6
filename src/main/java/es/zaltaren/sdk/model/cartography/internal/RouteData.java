/*
 * Route graph of a building: a list of Nodes, each binding an identifier to a Point, and a list of
 * Edges whose ends are named by node identifier. Edges link nodes through these strings rather
 * than through object references, so walking the graph needs a lookup from identifier to Node.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/** The walkable paths of a building: nodes placed on floors and undirected edges between them. */
public final class RouteData {
    public final List<Node> nodes;
    public final List<Edge> edges;

    public RouteData(List<Node> nodes, List<Edge> edges) {
        this.nodes = nodes;
        this.edges = edges;
    }

    public static final class Node {
        public final String identifier;
        public final Point point;

        public Node(String identifier, Point point) {
            this.identifier = identifier;
            this.point = point;
        }
    }

    /** accessible is false for stairs and other steps a wheelchair cannot take. */
    public static final class Edge {
        public final String from;
        public final String to;
        public final boolean accessible;

        public Edge(String from, String to, boolean accessible) {
            this.from = from;
            this.to = to;
            this.accessible = accessible;
        }
    }
}
