/*
 * Immutable result of preparing a map target: a POI and the building it belongs to. The
 * no-argument constructor sets both to null, so both getters return null when no target was found.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Poi;

/**
 * The map page finished preparing a target: the POI shown in the given building, or none
 */
public class NavigationEvent {

    private final Poi poi;
    private final Building building;

    /**
     * No target was found
     */
    public NavigationEvent() {
        this(null, null);
    }

    public NavigationEvent(Poi poi, Building building) {
        this.poi = poi;
        this.building = building;
    }

    public Poi getPoi() {
        return poi;
    }

    public Building getBuilding() {
        return building;
    }
}
