/*
 * Immutable x and y pair, used by Point next to its geographic Coordinate and by the calibration
 * records.
 */
package es.zaltaren.sdk.model.location;

/** A position in metres in the building frame. */
public class CartesianCoordinate {
    private final double x;
    private final double y;

    public CartesianCoordinate(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
