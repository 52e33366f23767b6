/*
 * Carries only a building identifier from its Builder to LocationManager; every other Builder
 * setter returns the builder unchanged.
 */
package es.zaltaren.sdk.location;

import android.app.Notification;

import es.zaltaren.sdk.model.location.BeaconFilter;

/**
 * What to position in: a building, with the sensors to use. The in-phone engine takes the
 * device's positions from Android's location service whatever sensors are chosen, and the caller keeps
 * its own foreground service, so only the building decides anything here.
 */
public class LocationRequest {

    /**
     * BY_FOOT is the only mode; motionMode ignores it anyway.
     */
    public enum MotionMode {
        BY_FOOT
    }

    private final String buildingIdentifier;

    private LocationRequest(Builder builder) {
        // No check is made here, so a request built without an identifier carries null.
        buildingIdentifier = builder.buildingIdentifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    /** Every setter but buildingIdentifier is accepted for the engine and changes nothing (class comment). */
    public static class Builder {
        private String buildingIdentifier;

        /**
         * Returns the same builder so calls can be chained; the argument is dropped.
         */
        public Builder useWifi(boolean use) {
            return this;
        }

        public Builder useBle(boolean use) {
            return this;
        }

        public Builder addBeaconFilter(BeaconFilter filter) {
            return this;
        }

        public Builder useGps(boolean use) {
            return this;
        }

        public Builder buildingIdentifier(String identifier) {
            // The only value the built request keeps; calling again replaces it.
            buildingIdentifier = identifier;
            return this;
        }

        public Builder motionMode(MotionMode mode) {
            return this;
        }

        public Builder useForegroundService(boolean use) {
            return this;
        }

        public Builder foregroundServiceNotification(Notification notification) {
            return this;
        }

        public LocationRequest build() {
            // Each build makes a new request from the builder's current value, so the builder can
            // be reused.
            return new LocationRequest(this);
        }
    }
}
