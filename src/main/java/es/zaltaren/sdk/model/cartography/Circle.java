/*
 * Immutable circle made of a center Point and a float radius, both stored as given without checks.
 */
package es.zaltaren.sdk.model.cartography;

public class Circle {
    private final Point center;
    private final float radius;

    public Circle(Point center, float radius) {
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public float getRadius() {
        return radius;
    }
}
