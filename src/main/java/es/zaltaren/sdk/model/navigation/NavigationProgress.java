/*
 * Immutable snapshot that NavigationManager builds for each position the user has on the route and
 * hands to NavigationListener.onProgress, filled from the step nearest the user, the indications
 * around that step and the distance still to walk.
 */
package es.zaltaren.sdk.model.navigation;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.RouteStep;

/** Where the user is on the route being navigated. */
public class NavigationProgress {
    private final RouteStep routeStep;
    private final Indication currentIndication;
    private final Indication nextIndication;
    /**
     * The user's position projected onto the nearest step, interpolated in both geographic and
     * cartesian coordinates.
     */
    private final Point closestPointInRoute;
    private final double distanceToGoal;

    public NavigationProgress(RouteStep routeStep, Indication currentIndication, Indication nextIndication,
            Point closestPointInRoute, double distanceToGoal) {
        this.routeStep = routeStep;
        this.currentIndication = currentIndication;
        this.nextIndication = nextIndication;
        this.closestPointInRoute = closestPointInRoute;
        this.distanceToGoal = distanceToGoal;
    }

    /** The step the user is on. */
    public RouteStep getRouteStep() {
        return routeStep;
    }

    /** The indication of the step, with the distance left in it; Indication.END on the last step. */
    public Indication getCurrentIndication() {
        return currentIndication;
    }

    /** The indication after the current one; Indication.END after the last. */
    public Indication getNextIndication() {
        return nextIndication;
    }

    /**
     * On a floor-change step this is always the step's start point, because the projection
     * fraction there is 0.
     */
    public Point getClosestPointInRoute() {
        return closestPointInRoute;
    }

    /** Metres along the route from the closest point to the destination. */
    public double getDistanceToGoal() {
        return distanceToGoal;
    }
}
