/*
 * Drives the POI category icon loop after each category's icons. While categories remain, it
 * fetches the next one and carries the worst error seen so far. Once the shared list is empty, it
 * reports either success or the carried error. A failure does not stop the loop; it only updates
 * the carried error.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

final class PoiCategoryIconsCallback implements Handler<Object> {
    final RemoteDataFetcher fetcher;
    final List categories;
    final Error error;
    final Handler handler;
    final FetchOptions fetchOptions;

    PoiCategoryIconsCallback(RemoteDataFetcher remoteDataFetcher, List categories, Error error, Handler handler,
                                      FetchOptions fetchOptions) {
        this.fetcher = remoteDataFetcher;
        this.categories = categories;
        this.error = error;
        this.handler = handler;
        this.fetchOptions = fetchOptions;
    }

    @Override
    public void onSuccess(Object o) {
        // An empty list means this was the last category. Success turns into a failure if an
        // earlier category failed.
        if (categories.isEmpty()) {
            if (this.error != null) {
                this.handler.onFailure(this.error);
            } else {
                this.handler.onSuccess("Poi categories images downloaded");
            }
            return;
        }
        RemoteDataFetcher.fetchNextPoiIcon(fetcher, categories, fetchOptions,
                handler, error);
    }

    @Override
    public void onFailure(Error error) {
        if (this.categories.isEmpty()) {
            // On the last category, the new failure is merged with the carried one before it is
            // reported, and a tie goes to the new error.
            if (this.error != null
                    && RemoteDataFetcher.errorPriority(error) < RemoteDataFetcher.errorPriority(this.error)) {
                error = this.error;
            }
            this.handler.onFailure(error);
            return;
        }
        RemoteDataFetcher.fetchNextPoiIcon(this.fetcher, this.categories,
                    this.fetchOptions, this.handler,
                (this.error == null
                        || RemoteDataFetcher.errorPriority(error) >= RemoteDataFetcher.errorPriority(this.error))
                        ? error
                        : this.error);
    }


}
