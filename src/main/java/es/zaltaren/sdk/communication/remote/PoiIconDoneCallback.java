/*
 * Reports the outcome of a category's selected icon to the handler the PoiIconCallback was built
 * with. In the prefetch, that handler is the PoiCategoryIconsCallback that moves on to the next
 * category. The bitmap itself is dropped.
 */
package es.zaltaren.sdk.communication.remote;

import android.graphics.Bitmap;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

final class PoiIconDoneCallback implements Handler<Bitmap> {
    final PoiIconCallback iconCallback;

    PoiIconDoneCallback(PoiIconCallback poiIconCallback) {
        this.iconCallback = poiIconCallback;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        this.iconCallback.handler.onSuccess("poiCategory icons obtained");
    }

    @Override
    public void onFailure(Error error) {
        this.iconCallback.handler.onFailure(error);
    }
}
