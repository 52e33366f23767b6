// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): a line kept by its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only visibility can change after adding, whereas Google Maps also lets points, colour and width
 * be set.
 */
public final class Polyline {
    private final List<Polyline> owner;
    private final Runnable redraw;
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private boolean visible = true;

    /** Made by GoogleMap.addPolyline, which lists it in owner until it is removed. */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        redraw.run();
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
