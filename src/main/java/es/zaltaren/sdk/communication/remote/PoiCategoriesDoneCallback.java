/*
 * Ends the POI icon pass. Success sends the fixed info message to the handler held by the
 * PoiCategoriesCallback. A failure, already merged by the icon chain, is forwarded as it is.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

final class PoiCategoriesDoneCallback implements Handler {
    final PoiCategoriesCallback callback;

    PoiCategoriesDoneCallback(PoiCategoriesCallback poiCategoriesCallback) {
        this.callback = poiCategoriesCallback;
    }

    @Override
    public void onSuccess(Object obj) {
        this.callback.handler.onSuccess("Info downloaded correctly");
    }

    @Override
    public void onFailure(Error error) {
        this.callback.handler.onFailure(error);
    }
}
