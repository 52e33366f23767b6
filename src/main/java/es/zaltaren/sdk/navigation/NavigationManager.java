/*
 * Tracks a user along a route made by ZaltarenRouteCalculator. requestNavigationUpdates stores the
 * route and listener; updateWithLocation projects each position onto the steps of its floor, picks
 * the nearest, and turns it into a NavigationProgress. Remaining distances are summed by step
 * index, so step ids must equal their positions in the route, as the calculator assigns them.
 * removeUpdates clears both fields, after which positions are ignored.
 */
package es.zaltaren.sdk.navigation;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.directions.RouteStep;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;

import java.util.List;

/**
 * Navigation along one route at a time. Each user position handed to {@link #updateWithLocation}
 * gives its listener one call: the progress, the user outside the route (farther than OUTSIDE_METRES
 * from every walking step of the user's floor and from the start point of each floor change there),
 * or the destination reached (within ARRIVAL_METRES along the route), which also ends the navigation.
 */
public final class NavigationManager {

    private static final double OUTSIDE_METRES = 10;
    private static final double ARRIVAL_METRES = 3;

    private Route route;
    private NavigationListener listener;

    public void requestNavigationUpdates(Route route, NavigationListener listener) {
        this.route = route;
        this.listener = listener;
    }

    public void removeUpdates() {
        route = null;
        listener = null;
    }

    public void updateWithLocation(Location location) {
        // Copied to a local so the listener can still be told of arrival after removeUpdates
        // clears the field.
        NavigationListener current = listener;
        if (current == null) {
            return;
        }
        CartesianCoordinate user = location.getPosition().getCartesianCoordinate();
        RouteStep best = null;
        double bestGap = Double.MAX_VALUE;
        double bestT = 0;
        for (RouteStep step : route.getSteps()) {
            if (!step.getFrom().getFloorIdentifier().equals(location.getFloorIdentifier())) {
                continue;
            }
            CartesianCoordinate a = step.getFrom().getCartesianCoordinate();
            // A floor change is reduced to its start point, so the gap measured is the distance to
            // where the change begins.
            CartesianCoordinate b = step.isFloorChange() ? a : step.getTo().getCartesianCoordinate();
            double dx = b.getX() - a.getX();
            double dy = b.getY() - a.getY();
            double length2 = dx * dx + dy * dy;
            // t is the clamped fraction along the step where the user projects, e.g. a=(0,0),
            // b=(10,0), user (4,3): t=0.4, point (4,0), gap 3; a zero-length step gives t=0.
            double t = length2 == 0 ? 0
                    : Math.max(0, Math.min(1, ((user.getX() - a.getX()) * dx + (user.getY() - a.getY()) * dy) / length2));
            double gap = Math.hypot(a.getX() + t * dx - user.getX(), a.getY() + t * dy - user.getY());
            // On a tie (a corner) the later step wins.
            if (gap <= bestGap) {
                best = step;
                bestGap = gap;
                bestT = t;
            }
        }
        // With no step on the user's floor, best stays null, which also counts as outside.
        if (best == null || bestGap > OUTSIDE_METRES) {
            current.onUserOutsideRoute();
            return;
        }
        // Worked: t=0.4 on a 10 m step leaves 6 m; with 5 m of later steps toGoal is 11 m.
        double toGoal = (1 - bestT) * best.getDistance();
        for (int i = best.getId() + 1; i < route.getSteps().size(); i++) {
            toGoal += route.getStep(i).getDistance();
        }
        if (toGoal <= ARRIVAL_METRES) {
            // Cleared before the call, so a listener that requests new updates inside
            // onDestinationReached does not have them wiped afterwards.
            removeUpdates();
            current.onDestinationReached();
            return;
        }
        // Both stay END when no indication's step range holds the nearest step.
        Indication indication = Indication.END;
        Indication next = Indication.END;
        List<Indication> indications = route.getIndications();
        for (int k = 0; k < indications.size(); k++) {
            Indication found = indications.get(k);
            if (best.getId() >= found.getStepIdxOrigin() && best.getId() <= found.getStepIdxDestination()) {
                // Distance left to the indication's last step, summed like toGoal but stopping at
                // getStepIdxDestination.
                double left = (1 - bestT) * best.getDistance();
                for (int i = best.getId() + 1; i <= found.getStepIdxDestination(); i++) {
                    left += route.getStep(i).getDistance();
                }
                // A copy of the found indication with only its distance replaced.
                indication = new Indication.Builder().setStepIdxOrigin(found.getStepIdxOrigin())
                        .setStepIdxDestination(found.getStepIdxDestination()).setDistance(left)
                        .setInstructionType(found.getIndicationType()).setOrientationType(found.getOrientationType())
                        .setOrientation(found.getOrientation()).setDistanceToNextLevel(found.getDistanceToNextLevel())
                        .build();
                next = indications.get(k + 1);
                break;
            }
        }
        current.onProgress(new NavigationProgress(best, indication, next, pointAt(best, bestT), toGoal));
    }

    /**
     * Linear interpolation at fraction t between the step's ends, in both coordinate systems; the
     * point keeps the start's building and floor.
     */
    private static Point pointAt(RouteStep step, double t) {
        Point a = step.getFrom();
        Point b = step.getTo();
        return new Point(a.getBuildingIdentifier(), a.getFloorIdentifier(),
                new Coordinate(a.getCoordinate().getLatitude() + t * (b.getCoordinate().getLatitude() - a.getCoordinate().getLatitude()),
                        a.getCoordinate().getLongitude() + t * (b.getCoordinate().getLongitude() - a.getCoordinate().getLongitude())),
                new CartesianCoordinate(a.getCartesianCoordinate().getX() + t * (b.getCartesianCoordinate().getX() - a.getCartesianCoordinate().getX()),
                        a.getCartesianCoordinate().getY() + t * (b.getCartesianCoordinate().getY() - a.getCartesianCoordinate().getY())));
    }
}
