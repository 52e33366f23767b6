/*
 * Read-only view of one building's cartography: the Building record, its floors as a list, its
 * indoor and outdoor POIs, and its events.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;

/** A building with its floors, POIs and events. */
public interface BuildingInfo {
    Building getBuilding();

    List<Floor> getFloors();

    Collection<Poi> getIndoorPOIs();

    Collection<Poi> getOutdoorPOIs();

    Collection<ZaltarenEvent> getEvents();
}
