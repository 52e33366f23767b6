/*
 * Immutable wrapper around one Bitmap reference. Every receiver of the event shares that same
 * bitmap object.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.models.events;

import android.graphics.Bitmap;

/**
 * Carries the image the user picked and cropped
 */
public class ImageSelectedEvent {

    private final Bitmap bitmap;

    /**
     * @param bitmap Picked image
     */
    public ImageSelectedEvent(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
