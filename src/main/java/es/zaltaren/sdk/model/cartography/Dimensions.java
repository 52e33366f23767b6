/*
 * Immutable width and height pair for a building, stored as given with no check that either value
 * is positive.
 */
package es.zaltaren.sdk.model.cartography;

/** A building's extent in metres. */
public class Dimensions {
    private final double width;
    private final double height;

    public Dimensions(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }
}
