/*
 * Immutable input to a route search: the origin and destination Points and whether stairs must be
 * avoided. A Route keeps the request it was built from, so these values can be read back from the
 * result.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

/** A route wanted between two points of one building; an accessible route takes no stairs. */
public class DirectionsRequest {
    private final Point origin;
    private final Point destination;
    private final boolean accessible;

    public DirectionsRequest(Point origin, Point destination, boolean accessible) {
        this.origin = origin;
        this.destination = destination;
        this.accessible = accessible;
    }

    public Point getOrigin() {
        return origin;
    }

    public Point getDestination() {
        return destination;
    }

    public boolean isAccessible() {
        return accessible;
    }
}
