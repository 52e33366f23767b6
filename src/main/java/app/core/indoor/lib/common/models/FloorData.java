/*
 * Pairs an SDK floor with its map image, both fixed at construction; FloorLoader builds one per
 * fetched image and CartographyManager caches it by level.
 */
package app.core.indoor.lib.common.models;

import android.graphics.Bitmap;

import es.zaltaren.sdk.model.cartography.Floor;

/**
 * A floor with its map image
 */
public class FloorData {

    private final Floor floor;
    private final Bitmap image;

    public FloorData(Floor floor, Bitmap image) {
        this.floor = floor;
        this.image = image;
    }

    public Floor getFloor() {
        return floor;
    }

    public Bitmap getImage() {
        return image;
    }
}
