/*
 * Steps one request through prefetching positioning info, fetching building info and starting the
 * engine. Each step posts to the main thread, so all state is touched only there. The run counter
 * is bumped by every stop, and each callback compares the run it captured, so answers for an ended
 * request are dropped. Device fixes are turned into building points and fed to the PhoneServer,
 * whose responses come back through EngineListener.
 */
package es.zaltaren.sdk.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.communication.storage.FileStore;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.util.CoordinateConverter;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.provider.common.ProviderListener;
import es.zaltaren.sdk.v1.provider.common.ServerBase;
import es.zaltaren.sdk.v1.provider.inphone.PhoneServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's positioning, used from the main thread. A request fetches the building's positioning data
 * (model and access points) through the communication manager, loads the model into the in-phone engine
 * (PhoneServer, PhoneProviderImpl, NativeSession, NativeCore) and feeds it the device's sensor input,
 * which here is Android's location service (GPS provider); every position the engine answers reaches
 * the listener on the main thread. One request runs at a time: a new one ends the previous one.
 */
public final class LocationManager {

    /** Metres between floors: the device's altitude over the lowest floor over this gives the floor. */
    private static final double FLOOR_HEIGHT = 4.0;
    /**
     * Android's GPS updates are asked for once a second, with no minimum distance.
     */
    private static final long DEVICE_INTERVAL_MILLIS = 1000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final android.location.LocationManager device;
    /**
     * One listener object is kept so removeUpdates in stop unregisters the same instance that was
     * registered.
     */
    private final android.location.LocationListener deviceListener = this::onDeviceLocation;
    private LocationListener listener;
    /** Counts requests; answers for an earlier one are dropped. */
    private int run;
    /**
     * Non-null only between startEngine and stop; onDeviceLocation uses it as its "running" test.
     */
    private PhoneServer server;
    private BuildingInfo info;
    private CoordinateConverter converter;

    public LocationManager(Context context) {
        device = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        // stop bumps run first, so any answer still pending for the previous request is dropped.
        stop();
        this.listener = listener;
        // Read after stop, so this value names the new request.
        final int current = run;
        final String buildingId = request.getBuildingIdentifier();
        // Sent synchronously, before requestLocationUpdates returns.
        listener.onStatusChanged(LocationStatus.STARTING);
        List<String> buildings = new ArrayList<>();
        buildings.add(buildingId);
        // Both outcomes are posted to the main thread, so the next step and fail touch state on
        // the main thread only.
        ZaltarenSdk.communicationManager().prefetchPositioningInfo(buildings,
                new es.zaltaren.sdk.utils.Handler<String>() {
                    @Override
                    public void onSuccess(String message) {
                        main.post(() -> fetchBuilding(current, buildingId));
                    }

                    @Override
                    public void onFailure(Error error) {
                        main.post(() -> fail(current, error));
                    }
                });
    }

    /** Ends the request of this listener. */
    public void removeUpdates(LocationListener listener) {
        // Compared by reference; a listener that is not the current one is ignored.
        if (listener == this.listener) {
            stop();
        }
    }

    /** Whether a request runs (from its start until it is removed or fails). */
    public boolean isRunning() {
        // listener is cleared by stop and fail, so this turns false once the request ends.
        return listener != null;
    }

    private void fetchBuilding(final int current, String buildingId) {
        // Ignores a step from a request that has since been stopped or replaced.
        if (current != run) {
            return;
        }
        ZaltarenSdk.communicationManager().fetchBuildingInfo(buildingId,
                new es.zaltaren.sdk.utils.Handler<BuildingInfo>() {
                    @Override
                    public void onSuccess(BuildingInfo buildingInfo) {
                        main.post(() -> startEngine(current, buildingInfo));
                    }

                    @Override
                    public void onFailure(Error error) {
                        main.post(() -> fail(current, error));
                    }
                });
    }

    private void startEngine(int current, BuildingInfo buildingInfo) {
        // Same stale check; without it a late answer would start an engine for a request that has
        // ended.
        if (current != run) {
            return;
        }
        info = buildingInfo;
        Building building = info.getBuilding();
        // Built once per request from the building's size, centre and rotation, and used for every
        // device fix.
        converter = new CoordinateConverter(building.getDimensions(), building.getCenter(), building.getRotation());
        server = new PhoneServer(new PositioningModel(building.getIdentifier()), null, new FileStore(),
                new EngineListener(current));
        // server is set before GPS registration, so a failure below lets fail's stop shut the
        // engine down too.
        server.start(0);
        // requestLocationUpdates throws SecurityException without location permission and
        // IllegalArgumentException when the provider is unknown; both end the request.
        try {
            device.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, DEVICE_INTERVAL_MILLIS, 0f,
                    deviceListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            fail(current, new Error(0, "No device location: " + e.getMessage()));
            return;
        }
        // CALCULATING is reported only once GPS registration has succeeded.
        listener.onStatusChanged(LocationStatus.CALCULATING);
    }

    /**
     * A device fix in the building frame: inside the building's extent it is on the floor that its
     * altitude names (no altitude: the lowest floor), outside it names no building.
     */
    private void onDeviceLocation(android.location.Location fix) {
        // A fix delivered after stop finds server null and is ignored.
        if (server == null) {
            return;
        }
        Building building = info.getBuilding();
        Coordinate coordinate = new Coordinate(fix.getLatitude(), fix.getLongitude());
        CartesianCoordinate upward = converter.toCartesianCoordinate(coordinate);
        // Points keep the cartesian y of the building's map, which grows downwards.
        double height = building.getDimensions().getHeight();
        // Example: with height 50 and an upward y of 10, the map y is 40.
        CartesianCoordinate xy = new CartesianCoordinate(upward.getX(), height - upward.getY());
        // The bounds are inclusive, so a point exactly on the building's edge counts as inside.
        boolean inside = xy.getX() >= 0 && xy.getX() <= building.getDimensions().getWidth()
                && xy.getY() >= 0 && xy.getY() <= height;
        // A fix without altitude is taken as altitude 0, which maps to the lowest floor.
        Floor floor = floorAt(fix.hasAltitude() ? fix.getAltitude() : 0);
        Point point = inside && floor != null
                ? new Point(building.getIdentifier(), floor.getIdentifier(), coordinate, xy)
                : new Point(null, null, coordinate, xy);
        // A fix without accuracy is sent with Float.MAX_VALUE as its accuracy.
        server.updateLocation(new Location(point, fix.hasAccuracy() ? fix.getAccuracy() : Float.MAX_VALUE));
    }

    private Floor floorAt(double altitude) {
        // With no floors the loops do not run and floorAt returns null, so the point then names no
        // building.
        int lowest = Integer.MAX_VALUE;
        for (Floor floor : info.getFloors()) {
            lowest = Math.min(lowest, floor.getLevel());
        }
        // Example: lowest level 0 and altitude 9 give level 2.25, and the floor of level 2 is the
        // nearest.
        double level = lowest + altitude / FLOOR_HEIGHT;
        Floor best = null;
        for (Floor floor : info.getFloors()) {
            // The strict comparison keeps the earlier floor when two are equally near.
            if (best == null || Math.abs(floor.getLevel() - level) < Math.abs(best.getLevel() - level)) {
                best = floor;
            }
        }
        return best;
    }

    private void fail(int current, Error error) {
        if (current != run) {
            return;
        }
        // Kept before stop clears the field, so the error still reaches the request's listener.
        LocationListener failed = listener;
        stop();
        // Called after stop, so isRunning is already false inside onError and a new request
        // started there is not torn down.
        failed.onError(error);
    }

    private void stop() {
        // Bumped even when nothing runs, which invalidates any step still pending.
        run++;
        listener = null;
        if (server != null) {
            // stopProcessing also ends a model load that is still running; stop ends the worker loop.
            server.stopProcessing();
            server.stop();
            server = null;
            // GPS is registered only after server is set, so unregistering inside this branch
            // covers every registration.
            device.removeUpdates(deviceListener);
        }
    }

    /** Hands the engine's positions of one request to the main thread. */
    private final class EngineListener implements ProviderListener {
        private final int current;

        EngineListener(int current) {
            this.current = current;
        }

        @Override
        public void onMessage(Messages.ZaltarenMessage message) {
        }

        @Override
        public void onResponse(Responses.Response response) {
            // The response is converted on the engine's thread, and only the result is posted.
            final Location location = ServerBase.MessageFactory.toLocation(response);
            main.post(() -> {
                // If current still equals run, listener was set for this request and is not null.
                if (current == run) {
                    listener.onLocationChanged(location);
                }
            });
        }
    }
}
