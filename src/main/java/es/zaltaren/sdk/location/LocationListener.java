/*
 * Receives status changes, locations and errors for one LocationManager request on the main
 * thread.
 */
package es.zaltaren.sdk.location;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.location.Location;

/** Hears one positioning request, on the main thread. An error ends the request. */
public interface LocationListener {

    void onError(Error error);

    void onLocationChanged(Location location);

    /**
     * Statuses arrive as STARTING and then CALCULATING before any location.
     */
    void onStatusChanged(LocationStatus status);
}
