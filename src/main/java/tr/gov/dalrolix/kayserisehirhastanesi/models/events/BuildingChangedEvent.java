/*
 * Immutable carrier of one BuildingInfo reference, fixed in the constructor. The constructor
 * stores the reference as given and checks nothing.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import es.zaltaren.sdk.model.cartography.BuildingInfo;

/**
 * The building of NavigationActivity is loaded
 */
public class BuildingChangedEvent {

    private final BuildingInfo buildingInfo;

    /**
     * @param buildingInfo Loaded building, never null
     */
    public BuildingChangedEvent(BuildingInfo buildingInfo) {
        this.buildingInfo = buildingInfo;
    }

    public BuildingInfo getBuildingInfo() {
        return buildingInfo;
    }
}
