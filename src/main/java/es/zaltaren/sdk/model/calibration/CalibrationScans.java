/*
 * Immutable record of one calibration scan: the floor it belongs to, the ScansType of signal it
 * recorded, its state text and the cartesian position where it was taken. Its fields are public
 * and final and are read directly, without getters.
 */
package es.zaltaren.sdk.model.calibration;

import es.zaltaren.sdk.model.location.CartesianCoordinate;

/** One recorded calibration scan of a floor. */
public final class CalibrationScans {
    public final String identifier;
    public final String floorIdentifier;
    public final ScansType type;
    public final String state;
    public final CartesianCoordinate position;

    public CalibrationScans(String identifier, String floorIdentifier, ScansType type, String state,
            CartesianCoordinate position) {
        this.identifier = identifier;
        this.floorIdentifier = floorIdentifier;
        this.type = type;
        this.state = state;
        this.position = position;
    }
}
