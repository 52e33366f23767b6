/*
 * The kinds of signal that a CalibrationScans record can hold in its type field.
 */
package es.zaltaren.sdk.model.calibration;

public enum ScansType {
    GT, BLE, WIFI
}
