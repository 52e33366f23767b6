/*
 * Fetches the map image of a single floor through the SDK and wraps it with the floor in a
 * FloorData; a failed or refused request reaches onError with a message.
 */
package app.core.indoor.lib.data.managers;

import android.graphics.Bitmap;

import app.core.indoor.lib.common.models.FloorData;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.utils.Handler;

/**
 * Fetches the map image of one floor through the SDK
 */
public class FloorLoader {

    /**
     * Told on the main thread when the image arrives or fails
     */
    public interface Callback {
        void onFloorLoaded(FloorData data);

        void onError(String error);
    }

    private final Floor floor;

    public FloorLoader(Floor floor) {
        this.floor = floor;
    }

    public void load(final Callback callback) {
        // The boolean result is read as whether the SDK took the request; only then will a handler
        // method answer.
        boolean queued = ZaltarenSdk.communicationManager().fetchMapFromFloor(floor, new Handler<Bitmap>() {
            @Override
            public void onSuccess(Bitmap image) {
                callback.onFloorLoaded(new FloorData(floor, image));
            }

            @Override
            public void onFailure(Error error) {
                callback.onError(error.getMessage());
            }
        });
        if (!queued) {
            // Reported at once, inside load, unlike the handler's answers.
            callback.onError("Floor image can not be requested");
        }
    }
}
