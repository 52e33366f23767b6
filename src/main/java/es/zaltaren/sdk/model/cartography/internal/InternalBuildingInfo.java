/*
 * Implementation of BuildingInfo that also carries the building's RouteData graph of walkable
 * paths. Instances are made only through the Builder. Its main constructor takes the building,
 * floors, events and route data, and the POI collections are set separately.
 * Builder(InternalBuildingInfo) starts from an existing instance, so the POIs can be swapped and a
 * new immutable info built while everything else is kept.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.v1.ZaltarenEvent;

import java.util.Collection;
import java.util.List;

public class InternalBuildingInfo implements BuildingInfo {
    private final Building building;
    private final List<Floor> floors;
    private final Collection<Poi> indoorPois;
    private final Collection<Poi> outdoorPois;
    private final Collection<ZaltarenEvent> events;
    /**
     * A public field outside the BuildingInfo interface, so only code that holds the
     * InternalBuildingInfo type can reach the route graph.
     */
    public final RouteData routeData;

    private InternalBuildingInfo(Builder b) {
        building = b.building;
        floors = b.floors;
        indoorPois = b.indoorPois;
        outdoorPois = b.outdoorPois;
        events = b.events;
        routeData = b.routeData;
    }

    @Override
    public Building getBuilding() {
        return building;
    }

    @Override
    public List<Floor> getFloors() {
        return floors;
    }

    @Override
    public Collection<Poi> getIndoorPOIs() {
        return indoorPois;
    }

    @Override
    public Collection<Poi> getOutdoorPOIs() {
        return outdoorPois;
    }

    @Override
    public Collection<ZaltarenEvent> getEvents() {
        return events;
    }

    public static final class Builder {
        private Building building;
        private List<Floor> floors;
        /**
         * There is no default, so getIndoorPOIs and getOutdoorPOIs return null unless indoorPois
         * or outdoorPois is called or the copy constructor carries the collections over.
         */
        private Collection<Poi> indoorPois;
        private Collection<Poi> outdoorPois;
        private Collection<ZaltarenEvent> events;
        private RouteData routeData;

        public Builder(Building building, List<Floor> floors, Collection<ZaltarenEvent> events,
                RouteData routeData) {
            this.building = building;
            this.floors = floors;
            this.events = events;
            this.routeData = routeData;
        }

        /**
         * Calls the four-argument constructor first, since Java requires this(...) to be the first
         * statement, and then copies both POI collections. Every value is a shared reference to
         * the source info's objects, so the new instance differs only in what is set afterwards.
         */
        public Builder(InternalBuildingInfo info) {
            this(info.building, info.floors, info.events, info.routeData);
            indoorPois = info.indoorPois;
            outdoorPois = info.outdoorPois;
        }

        public Builder indoorPois(Collection<Poi> indoorPois) {
            this.indoorPois = indoorPois;
            return this;
        }

        public Builder outdoorPois(Collection<Poi> outdoorPois) {
            this.outdoorPois = outdoorPois;
            return this;
        }

        public InternalBuildingInfo build() {
            return new InternalBuildingInfo(this);
        }
    }
}
