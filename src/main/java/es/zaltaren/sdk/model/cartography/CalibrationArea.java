/*
 * Gives a calibrated region as a list of building Points.
 */
package es.zaltaren.sdk.model.cartography;

import java.util.List;

/** A calibrated region of a floor. */
public interface CalibrationArea {
    List<Point> getPoints();
}
