/*
 * Answers route requests by building. The first request for a building fetches its route
 * calculator through CommunicationManagerImpl and keeps it in a map keyed by building id. Later
 * requests reuse the kept calculator and post the answer to the main thread. A null route from the
 * calculator becomes a NO_ROUTE error, and fetch failures go straight to the handler.
 */
package es.zaltaren.sdk.directions;

import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.remote.CommunicationManagerImpl;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.directions.DirectionsRequest;
import es.zaltaren.sdk.model.directions.Route;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenRouteCalculator;

import java.util.HashMap;
import java.util.Map;

/** Routes in buildings, computed from each building's paths (fetched once) by its route calculator. */
public final class DirectionsManager {

    /** Error code when no path joins the request's points. */
    public static final int NO_ROUTE = 2001;

    /**
     * Used so that a cached calculator answers after requestDirections returns, as the fetched
     * path does, rather than inside the call.
     */
    private final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
    /**
     * A plain HashMap, which relies on the main-thread calling rule of requestDirections.
     */
    private final Map<String, ZaltarenRouteCalculator> calculators = new HashMap<>();

    /** Answers on the main thread: the route, or an error. Call on the main thread. */
    @SuppressWarnings("deprecation")
    public void requestDirections(final DirectionsRequest request, final Handler<Route> handler) {
        // The building is taken from the destination only; the origin's building is not looked at.
        final String buildingId = request.getDestination().getBuildingIdentifier();
        ZaltarenRouteCalculator calculator = calculators.get(buildingId);
        if (calculator != null) {
            // Posting instead of calling answer directly keeps the callback order the same whether
            // or not the calculator was cached.
            main.post(() -> answer(calculator, request, handler));
            return;
        }
        ((CommunicationManagerImpl) ZaltarenSdk.communicationManager()).fetchRouteCalculator(
                new Building.Builder().identifier(buildingId).build(), new Handler<ZaltarenRouteCalculator>() {
                    @Override
                    public void onSuccess(ZaltarenRouteCalculator fetched) {
                        // Only successful fetches are kept. If two requests start before the first
                        // fetch ends, each fetches, and the later put replaces the earlier one.
                        calculators.put(buildingId, fetched);
                        answer(fetched, request, handler);
                    }

                    @Override
                    public void onFailure(Error error) {
                        // Failures are not remembered, so the next request for the building
                        // fetches again.
                        handler.onFailure(error);
                    }
                });
    }

    /**
     * Runs the calculation on the calling thread and maps a null route to NO_ROUTE, so the handler
     * gets exactly one of success or failure.
     */
    private static void answer(ZaltarenRouteCalculator calculator, DirectionsRequest request, Handler<Route> handler) {
        Route route = calculator.calculateRoute(request);
        if (route == null) {
            handler.onFailure(new Error(NO_ROUTE, "No route between the points"));
        } else {
            handler.onSuccess(route);
        }
    }
}
