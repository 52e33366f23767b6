/*
 * Checks routing and navigation over building 10452's paths. Routes come from the directions
 * manager, between points that are either looked up among the building's POIs or built from a
 * floor and x/y. describe turns each route into one line of text, so a whole route is compared in
 * one assertion. The navigation test registers one listener, feeds positions in order and compares
 * the sequence of callbacks it recorded. Every SDK call answers through a Result handler, so each
 * helper blocks until the SDK replies.
 */
package es.zaltaren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.directions.DirectionsRequest;
import es.zaltaren.sdk.model.directions.Indication;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.navigation.NavigationProgress;
import es.zaltaren.sdk.navigation.NavigationListener;
import es.zaltaren.sdk.navigation.NavigationManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Routes through ZaltarenSdk.directionsManager() over the hospital's paths, and navigation along one. */
public class SdkDirectionsTest extends SdkTestBase {

    /**
     * Fetches the building info again on every call and compares identifiers exactly; an unknown
     * id fails the test with the id as its message instead of returning null.
     */
    private Point poi(String id) throws Exception {
        Result<BuildingInfo> r = new Result<>();
        cm.fetchBuildingInfo(BUILDING, r);
        for (Poi poi : r.get().getIndoorPOIs()) {
            if (poi.getIdentifier().equals(id)) {
                return poi.getPosition();
            }
        }
        throw new AssertionError(id);
    }

    private static Point at(String floor, double x, double y) {
        // The geographic coordinate is left at (0, 0) and only building, floor and cartesian x/y
        // are set; the tests below route and navigate from such points.
        return new Point(BUILDING, floor, new Coordinate(0, 0), new CartesianCoordinate(x, y));
    }

    private static Route route(Point from, Point to, boolean accessible) throws Exception {
        Result<Route> r = new Result<>();
        // The accessible flag travels inside the request, and the test later reads it back from
        // the route's own request.
        ZaltarenSdk.directionsManager().requestDirections(new DirectionsRequest(from, to, accessible), r);
        return r.get();
    }

    /** Each indication as type/orientation/levels distance [first step-last step]. */
    private static String describe(Route route) {
        StringBuilder text = new StringBuilder();
        for (Indication i : route.getIndications()) {
            // %.0f rounds each distance to whole metres, so the expected strings ignore sub-metre
            // differences; END prints [-1--1] because both of its step indices are -1.
            text.append(String.format("%s/%s/%d %.0f [%d-%d] ", i.getIndicationType(), i.getOrientationType(),
                    i.getDistanceToNextLevel(), i.getDistance(), i.getStepIdxOrigin(), i.getStepIdxDestination()));
        }
        // trim drops the space left after the last indication.
        return text.toString().trim();
    }

    @Test
    public void routesOnOneFloorAcrossFloorsAndNone() throws Exception {
        Route oneFloor = route(poi("poi-entrance"), poi("poi-room-07"), false);
        // Entrance to room 07 on one floor: 35 m straight, then 60 m after a right turn, then END.
        assertEquals("GO_AHEAD/STRAIGHT/0 35 [0-0] GO_AHEAD/RIGHT/0 60 [1-1] END/STRAIGHT/0 0 [-1--1]",
                describe(oneFloor));
        // assertSame requires the route to end with the shared Indication.END instance itself, not
        // with an equal copy.
        assertSame(Indication.END, oneFloor.getIndications().get(2));
        // A fix beside the entrance's node gives no sub-metre first step.
        assertEquals(describe(oneFloor), describe(route(at("11", 100.3, 5), poi("poi-room-07"), false)));
        // The corridor from B-12 to C-04 reaches the toilets in fewer hops, the way past the lift in fewer metres.
        assertEquals(150, route(poi("poi-room-12"), poi("poi-wc-1"), false).getDistance(), 1e-9);

        Route upstairs = route(poi("poi-entrance"), poi("poi-room-12"), true);
        // On the accessible route to B-12, 55 m cover steps 0-1, then a CHANGE_FLOOR with
        // distanceToNextLevel 1 and 0 m, then 20 + 60 + 40 m; 55 + 20 + 60 + 40 = 175, so the
        // floor change adds nothing to the total.
        assertEquals("GO_AHEAD/STRAIGHT/0 55 [0-1] CHANGE_FLOOR/STRAIGHT/1 0 [2-2] GO_AHEAD/STRAIGHT/0 20 [3-3] "
                + "GO_AHEAD/LEFT/0 60 [4-4] GO_AHEAD/LEFT/0 40 [5-5] END/STRAIGHT/0 0 [-1--1]", describe(upstairs));
        assertEquals(175, upstairs.getDistance(), 1e-9);
        assertEquals(true, upstairs.getRequest().isAccessible());

        // Beside the stairs: the stairs, unless the route must be accessible (then the lift at x = 100).
        assertEquals(120, route(at("11", 120, 62), poi("poi-room-12"), false).getStep(1).getFrom()
                .getCartesianCoordinate().getX(), 0);
        assertEquals(100, route(at("11", 120, 62), poi("poi-room-12"), true).getStep(3).getFrom()
                .getCartesianCoordinate().getX(), 0);

        Result<Route> none = new Result<>();
        ZaltarenSdk.directionsManager().requestDirections(
                new DirectionsRequest(poi("poi-entrance"), at("99", 10, 10), false), none);
        // A destination on floor "99" has no path to it, so the handler must fail with NO_ROUTE
        // rather than succeed with an empty route.
        assertEquals(DirectionsManager.NO_ROUTE, none.failure().getCode());
    }

    @Test
    public void navigationProgressOutsideAndArrival() throws Exception {
        Route route = route(poi("poi-entrance"), poi("poi-room-07"), false);
        List<String> heard = new ArrayList<>();
        NavigationManager navigation = ZaltarenSdk.navigationManager();
        // Each callback becomes one line of text, so both the callbacks and their order are
        // checked in one comparison.
        NavigationListener listener = new NavigationListener() {
            @Override
            public void onDestinationReached() {
                heard.add("arrived");
            }

            @Override
            public void onProgress(NavigationProgress p) {
                // Step id, current indication type and its remaining distance, the next
                // indication's turn, the distance left to the goal, and the route point nearest
                // the position, all rounded to metres.
                heard.add(String.format("step %d %s %.0f then %s, %.0f to go at %.0f,%.0f", p.getRouteStep().getId(),
                        p.getCurrentIndication().getIndicationType(), p.getCurrentIndication().getDistance(),
                        p.getNextIndication().getOrientationType(), p.getDistanceToGoal(),
                        p.getClosestPointInRoute().getCartesianCoordinate().getX(),
                        p.getClosestPointInRoute().getCartesianCoordinate().getY()));
            }

            @Override
            public void onUserOutsideRoute() {
                heard.add("outside");
            }
        };
        navigation.requestNavigationUpdates(route, listener);
        // Six positions give five callbacks. At 100,20 the 35 m indication has 20 m left and the
        // goal is 20 + 60 = 80 m away. At 70,41 the 60 m leg has 30 m left. The next two positions
        // are off the route, the second only by its floor. 41,40 brings arrival, and the position
        // after it adds nothing.
        for (Point p : new Point[]{at("11", 102, 20), at("11", 70, 41), at("11", 100, 80), at("12", 70, 40),
                at("11", 41, 40), at("11", 70, 40)}) {
            navigation.updateWithLocation(new Location(p, 2));
        }
        assertEquals("[step 0 GO_AHEAD 20 then RIGHT, 80 to go at 100,20, step 1 GO_AHEAD 30 then STRAIGHT, 30 to go at 70,40, "
                + "outside, outside, arrived]", heard.toString());

        // A route from the stairs starts with its floor change: the user standing there is on it.
        heard.clear();
        navigation.requestNavigationUpdates(route(at("11", 120, 60), poi("poi-room-12"), false), listener);
        navigation.updateWithLocation(new Location(at("11", 120, 60), 2));
        // A position on the first point of the route gives step 0, the floor change itself, with
        // the whole 128 m still to go.
        assertEquals("[step 0 CHANGE_FLOOR 0 then STRAIGHT, 128 to go at 120,60]", heard.toString());
    }
}
