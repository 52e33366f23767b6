/*
 * Gives a geofence's outline as a list of building Points.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.List;

/** A named polygon of a building floor. */
public interface Geofence {
    List<Point> getPolygonPoints();
}
