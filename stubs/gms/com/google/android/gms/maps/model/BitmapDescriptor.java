// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): an image for the map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * The Google Maps BitmapDescriptor is opaque; getBitmap exists only in this stub.
 */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image; null for the default marker. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
