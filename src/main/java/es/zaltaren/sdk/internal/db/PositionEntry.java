/*
 * A mutable record of one position to upload, with indoor or outdoor details attached.
 */
package es.zaltaren.sdk.internal.db;

/** One position to upload: indoor ones carry the building frame, outdoor ones the GNSS signal. */
public final class PositionEntry {
    public long timestamp;
    public long deviceId;
    public double latitude;
    public double longitude;
    public double accuracy;
    public double yaw;
    /**
     * A non-null indoor marks the entry as indoor, which is all isIndoor tests; outdoor is not
     * looked at.
     */
    public Indoor indoor;
    public Outdoor outdoor;

    public boolean isIndoor() {
        return indoor != null;
    }

    public static final class Indoor {
        public double yaw;
        public double x;
        public double y;
        public String buildingId;
        public String levelId;
    }

    public static final class Outdoor {
        public double snr;
        /**
         * Starts as the empty string, not null.
         */
        public String buildingId = "";
    }
}
