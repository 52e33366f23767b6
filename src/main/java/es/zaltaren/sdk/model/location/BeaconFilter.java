/*
 * Immutable filter, made through its Builder, that holds one proximity UUID string. build passes
 * the string along as given and unchecked, so a builder whose uuid was never set gives a filter
 * with a null UUID.
 */
package es.zaltaren.sdk.model.location;

/** The beacons that BLE positioning listens to: those of one proximity UUID. */
public class BeaconFilter {
    private final String uuid;

    private BeaconFilter(String uuid) {
        this.uuid = uuid;
    }

    public static class Builder {
        private String uuid;

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public BeaconFilter build() {
            return new BeaconFilter(uuid);
        }
    }
}
