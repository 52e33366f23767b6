/*
 * Handles a category's unselected icon. Once it loads, the selected icon of the same category is
 * requested, and PoiIconDoneCallback reports to the next handler. A failed unselected icon skips
 * the selected one and goes straight to the handler's failure path.
 */
package es.zaltaren.sdk.communication.remote;

import android.graphics.Bitmap;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

final class PoiIconCallback implements Handler<Bitmap> {
    final RemoteDataFetcher fetcher;
    final PoiCategory category;
    final FetchOptions fetchOptions;
    final Handler handler;

    PoiIconCallback(RemoteDataFetcher remoteDataFetcher, PoiCategory poiCategory,
                             FetchOptions fetchOptions, Handler handler) {
        this.fetcher = remoteDataFetcher;
        this.category = poiCategory;
        this.fetchOptions = fetchOptions;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        this.fetcher.fetchPoiCategoryIcon(this.category, true, this.fetchOptions,
                new PoiIconDoneCallback(this));
    }

    @Override
    public void onFailure(Error error) {
        this.handler.onFailure(error);
    }
}
