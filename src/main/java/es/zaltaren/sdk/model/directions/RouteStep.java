/*
 * Immutable segment between two Points that carries its index in the route and its distance on the
 * plan. isFloorChange decides whether the step changes floor by comparing the floor identifiers of
 * its two ends.
 */
package es.zaltaren.sdk.model.directions;

import es.zaltaren.sdk.model.cartography.Point;

/** A straight piece of a route, or a floor change when its ends lie on two floors. */
public class RouteStep {
    private final int id;
    private final Point from;
    private final Point to;
    private final double distance;

    /** id: the step's index in its route; distance: metres on the floor plan. */
    public RouteStep(int id, Point from, Point to, double distance) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.distance = distance;
    }

    public int getId() {
        return id;
    }

    public Point getFrom() {
        return from;
    }

    public Point getTo() {
        return to;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Compares the two identifiers with equals, so a from point without a floor identifier throws
     * NullPointerException, while a to point with a null floor counts as a change.
     */
    public boolean isFloorChange() {
        return !from.getFloorIdentifier().equals(to.getFloorIdentifier());
    }
}
