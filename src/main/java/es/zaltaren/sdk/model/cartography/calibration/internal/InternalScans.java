/*
 * Holds a floor's scanned positions in two forms: the cartesian points given at construction and
 * the building Points supplied later through setPoints. getPoints returns null until setPoints has
 * run, and a later call replaces the list, so callers see whichever list was set last.
 */
package es.zaltaren.sdk.model.cartography.calibration.internal;

import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.Collection;
import java.util.List;

public class InternalScans implements Scans {
    public final String floorIdentifier;
    public final Collection<CartesianCoordinate> cartesianPoints;
    private List<Point> points;

    public InternalScans(String floorIdentifier, Collection<CartesianCoordinate> cartesianPoints) {
        this.floorIdentifier = floorIdentifier;
        this.cartesianPoints = cartesianPoints;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }

    @Override
    public List<Point> getPoints() {
        return points;
    }
}
