// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): an image kept on its map.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike in Google Maps, its image, bounds and visibility cannot change once added.
 */
public final class GroundOverlay {
    private final List<GroundOverlay> owner;
    private final Runnable redraw;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;

    /** Made by GoogleMap.addGroundOverlay, which lists it in owner until it is removed. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> owner, Runnable redraw) {
        this.owner = owner;
        this.redraw = redraw;
        image = options.image;
        bounds = options.bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void remove() {
        owner.remove(this);
        redraw.run();
    }
}
