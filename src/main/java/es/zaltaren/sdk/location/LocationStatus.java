package es.zaltaren.sdk.location;

/** Stages of a positioning request before its first location. */
public enum LocationStatus {
    /** The building's positioning data is being fetched. */
    STARTING,
    /** The engine has its model and computes positions from the device's sensors. */
    CALCULATING
}
