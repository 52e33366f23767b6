/*
 * Immutable device fix made of a Point and an accuracy radius. Its quality and its indoor or
 * outdoor state are worked out from these two values on each call rather than stored.
 */
package es.zaltaren.sdk.model.location;

import es.zaltaren.sdk.model.cartography.Point;

/**
 * A position of the device: inside a building (on one of its floors) when its point names a building,
 * outside every building otherwise.
 */
public class Location {

    /** Accuracies above this many metres make a LOW fix. */
    private static final float HIGH_ACCURACY = 10f;

    public enum Quality {
        HIGH, LOW
    }

    private final Point position;
    private final float accuracy;

    /** accuracy: metres, 68 % radius. */
    public Location(Point position, float accuracy) {
        this.position = position;
        this.accuracy = accuracy;
    }

    public Quality getQuality() {
        // The bound is inclusive, so an accuracy of 10 metres is HIGH and 10.5 is LOW; a NaN
        // accuracy fails the comparison and gives LOW.
        return accuracy <= HIGH_ACCURACY ? Quality.HIGH : Quality.LOW;
    }

    /**
     * Only the building identifier decides, so a position that names a building but has a null
     * floor still counts as indoor; a null position throws NullPointerException.
     */
    public boolean isIndoor() {
        return position.getBuildingIdentifier() != null;
    }

    /** Null outside. */
    public String getBuildingIdentifier() {
        return position.getBuildingIdentifier();
    }

    /** Null outside. */
    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Point getPosition() {
        return position;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
