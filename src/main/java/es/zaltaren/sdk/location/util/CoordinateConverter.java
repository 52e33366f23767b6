/*
 * Converts between building-frame metres and latitude/longitude by rotating about the building
 * centre and scaling degrees on a flat approximation; toCartesianCoordinate undoes toCoordinate.
 */
package es.zaltaren.sdk.location.util;

import es.zaltaren.sdk.model.cartography.Dimensions;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/**
 * Converts between the building frame (metres, origin at the building's lower left corner, y towards
 * the building's top, the frame turned by rotation degrees clockwise from north) and degrees, on a
 * local flat approximation around the building centre.
 */
public final class CoordinateConverter {
    /**
     * Metres in one degree of latitude, used as a constant on this flat approximation.
     */
    private static final double METRES_PER_DEGREE = 111320.0;
    private final Dimensions dimensions;
    private final Coordinate center;
    private final double sin;
    private final double cos;
    private final double metresPerLngDegree;

    public CoordinateConverter(Dimensions dimensions, Coordinate center, double rotation) {
        this.dimensions = dimensions;
        this.center = center;
        sin = Math.sin(Math.toRadians(rotation));
        cos = Math.cos(Math.toRadians(rotation));
        // A degree of longitude shrinks with the cosine of latitude; at 60° it is half of
        // METRES_PER_DEGREE.
        metresPerLngDegree = METRES_PER_DEGREE * Math.cos(Math.toRadians(center.getLatitude()));
    }

    public Coordinate toCoordinate(CartesianCoordinate cartesian) {
        // Offsets are taken from the building's middle, because center is the coordinate of that
        // middle.
        double dx = cartesian.getX() - dimensions.getWidth() / 2;
        double dy = cartesian.getY() - dimensions.getHeight() / 2;
        // Example: rotation 90 gives sin 1 and cos 0, so dx 10, dy 0 becomes east 0, north -10,
        // and the x axis points south.
        double east = dx * cos + dy * sin;
        double north = -dx * sin + dy * cos;
        return new Coordinate(center.getLatitude() + north / METRES_PER_DEGREE,
                center.getLongitude() + east / metresPerLngDegree);
    }

    public CartesianCoordinate toCartesianCoordinate(Coordinate coordinate) {
        double north = (coordinate.getLatitude() - center.getLatitude()) * METRES_PER_DEGREE;
        double east = (coordinate.getLongitude() - center.getLongitude()) * metresPerLngDegree;
        // The inverse turn: east 0, north -10 at rotation 90 gives back dx 10, dy 0 before the
        // half-size shift.
        return new CartesianCoordinate(east * cos - north * sin + dimensions.getWidth() / 2,
                east * sin + north * cos + dimensions.getHeight() / 2);
    }
}
