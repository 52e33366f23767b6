/*
 * Immutable pair of a location and a flag, both fixed at construction. The constructor's
 * navigation argument is the value isSuccess returns, so false marks a location that is not a
 * valid navigation fix.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import es.zaltaren.sdk.model.location.Location;

/**
 * Indoor location broadcast by NavigationService
 */
public class BuildingEvent {

    private final Location location;
    private final boolean success;

    /**
     * @param location   Received location
     * @param navigation True when the location is a valid fix for navigation
     */
    public BuildingEvent(Location location, boolean navigation) {
        this.location = location;
        this.success = navigation;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isSuccess() {
        return success;
    }
}
