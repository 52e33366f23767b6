/*
 * Base for positioning servers. Callers feed positions through updateLocation and control the
 * server with start, stop and stopProcessing, while the protected helpers serve the worker loop.
 * start records the map id used by createStartMessage and clears ready; stop clears running and
 * ready; stopProcessing clears only ready. MessageFactory turns a Location into a LOCATION message
 * and a response back into a Location.
 */
package es.zaltaren.sdk.v1.provider.common;

import es.zaltaren.sdk.location.internal.server.callback.ServerCallback;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;
import es.zaltaren.sdk.model.location.Location;
import es.zaltaren.sdk.model.location.positioning.PositioningModel;
import es.zaltaren.sdk.v1.messages.Messages;
import es.zaltaren.sdk.v1.messages.Responses;
import es.zaltaren.sdk.v1.proto.common.CommonTypes;

/**
 * A positioning server: it keeps the device's newest position and, once a cycle, sends its engine one
 * message. The flags and the position are shared by the caller's thread, the model-loading thread and
 * the server's worker thread.
 */
public abstract class ServerBase {

    /** Length of one cycle of the worker loop. */
    private static final long CYCLE_MILLIS = 500;

    public enum ServerDescriptor {
        PHONE
    }

    protected final PositioningModel model;
    protected final ServerCallback serverCallback;
    protected final ProviderListener providerListener;
    protected final MessageFactory messageFactory = new MessageFactory();
    protected volatile boolean running;
    protected volatile boolean ready;
    /**
     * Raised only after the position is stored, so a thread that sees it true also sees that
     * position or a newer one.
     */
    protected volatile boolean locationUpdated;
    protected volatile Location location;
    /**
     * Volatile so the id passed to start is seen by the thread building the START message.
     */
    private volatile int mapId;

    protected ServerBase(PositioningModel model, ServerCallback serverCallback, ProviderListener providerListener) {
        this.model = model;
        this.serverCallback = serverCallback;
        this.providerListener = providerListener;
    }

    /** Nothing is sent until the model of the new start is loaded. */
    public void start(int mapId) {
        this.mapId = mapId;
        ready = false;
    }

    public void stop() {
        running = false;
        ready = false;
    }

    /**
     * Unlike stop, leaves running set.
     */
    public void stopProcessing() {
        ready = false;
    }

    public abstract boolean isRunning();

    public abstract void stopInTime();

    public abstract ServerDescriptor getDescriptor();

    /** The device's newest position; the next cycle sends it. */
    public void updateLocation(Location location) {
        this.location = location;
        locationUpdated = true;
    }

    protected Messages.ZaltarenMessage createStartMessage() {
        // Stamped with the current wall-clock time and the map id from the latest start.
        return Messages.ZaltarenMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setType(Messages.ZaltarenMessage.Type.START).setMapId(mapId).build();
    }

    /** The last position given, or null. */
    protected Location getCurrentLocation() {
        return location;
    }

    /** Sleeps out the rest of the cycle that started at cycleStartMillis; an interrupt ends it. */
    protected void sleepUntilNextCycle(long cycleStartMillis) {
        // Example: a cycle that started 120 ms ago sleeps 380 ms; one that has already run over
        // 500 ms does not sleep at all.
        long left = CYCLE_MILLIS - (System.currentTimeMillis() - cycleStartMillis);
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag the catch cleared, so the calling loop can still see
                // it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Turns positions into engine messages and engine responses back into positions. */
    public static final class MessageFactory {

        /** A location message; without a location it carries no pose, and the engine does not answer it. */
        public Messages.ZaltarenMessage create(Location location) {
            // The timestamp is when the message is built, not when the position was taken.
            Messages.ZaltarenMessage.Builder message = Messages.ZaltarenMessage.newBuilder()
                    .setTimestamp(System.currentTimeMillis()).setType(Messages.ZaltarenMessage.Type.LOCATION);
            if (location != null) {
                Point p = location.getPosition();
                CommonTypes.Pose.Builder pose = CommonTypes.Pose.newBuilder()
                        .setX(p.getCartesianCoordinate().getX()).setY(p.getCartesianCoordinate().getY())
                        .setLatitude(p.getCoordinate().getLatitude()).setLongitude(p.getCoordinate().getLongitude())
                        .setAccuracy(location.getAccuracy());
                // Building and floor are set only for indoor positions; outdoor ones leave them
                // unset.
                if (location.isIndoor()) {
                    pose.setBuildingId(location.getBuildingIdentifier()).setFloorId(location.getFloorIdentifier());
                }
                message.setPose(pose);
            }
            return message.build();
        }

        /** The position a response reports; an empty building id is a position outside every building. */
        public static Location toLocation(Responses.Response response) {
            CommonTypes.Pose pose = response.getPose();
            // Building and floor both become null for an empty building id, even when a floor id
            // was sent.
            boolean indoor = !pose.getBuildingId().isEmpty();
            return new Location(new Point(indoor ? pose.getBuildingId() : null, indoor ? pose.getFloorId() : null,
                    new Coordinate(pose.getLatitude(), pose.getLongitude()),
                    new CartesianCoordinate(pose.getX(), pose.getY())), pose.getAccuracy());
        }
    }
}
