/*
 * Implemented by InternalScans, whose list stays null until setPoints has been called.
 */
package es.zaltaren.sdk.model.cartography.calibration;

import es.zaltaren.sdk.model.cartography.Point;

import java.util.List;

/** The scanned cells of a floor. */
public interface Scans {
    List<Point> getPoints();
}
