/*
 * Pairs an SDK POI with a Google Maps marker in an object whose two references are fixed at
 * construction and read back through getters.
 */
package app.core.indoor.lib.common.models;

import com.google.android.gms.maps.model.Marker;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * A POI and the map marker that shows it
 */
public class PoiMarker {

    private final Marker marker;
    private final Poi poi;

    public PoiMarker(Marker marker, Poi poi) {
        this.marker = marker;
        this.poi = poi;
    }

    public Marker getMarker() {
        return marker;
    }

    public Poi getPoi() {
        return poi;
    }
}
