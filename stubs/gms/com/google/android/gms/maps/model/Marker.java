// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): a marker kept by its map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * The map never shows the title in an info window, unlike Google Maps.
 */
public final class Marker {
    private final List<Marker> owner;
    private final Runnable redraw;
    private final BitmapDescriptor icon;
    private final String title;
    private LatLng position;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addMarker, which lists it in owner until it is removed. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        icon = options.icon;
        title = options.title;
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        redraw.run();
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
