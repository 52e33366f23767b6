/*
 * Calibration area that holds its points twice, as cartesian coordinates in the building frame and
 * as building Points. The Builder takes an existing area and puts a new Points list in place,
 * keeping the identifier, floor and cartesian points.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.CalibrationArea;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

public class InternalCalibrationArea implements CalibrationArea {
    public final String identifier;
    public final String floorIdentifier;
    public final List<CartesianCoordinate> cartesianPoints;
    private final List<Point> points;

    public InternalCalibrationArea(String identifier, String floorIdentifier,
            List<CartesianCoordinate> cartesianPoints, List<Point> points) {
        this.identifier = identifier;
        this.floorIdentifier = floorIdentifier;
        this.cartesianPoints = cartesianPoints;
        this.points = points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }

    public static final class Builder {
        /**
         * The source area is kept whole and is read only in build, so the identifier, floor and
         * cartesian list are taken from it at that moment.
         */
        private final InternalCalibrationArea area;
        private List<Point> points;

        public Builder(InternalCalibrationArea area) {
            this.area = area;
        }

        public Builder points(List<Point> points) {
            this.points = points;
            return this;
        }

        /**
         * If points was never called, the new area's getPoints returns null even when the source
         * area had points, because the builder does not start from area.points.
         */
        public InternalCalibrationArea build() {
            return new InternalCalibrationArea(area.identifier, area.floorIdentifier, area.cartesianPoints, points);
        }
    }
}
