package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

/**
 * Starts the icon downloads with no accumulated error. The received list is consumed as icons are
 * fetched. An empty list reports success at once.
 */
final class PoiCategoriesCallback implements Handler<List<PoiCategory>> {
    final RemoteDataFetcher fetcher;
    final FetchOptions fetchOptions;
    final Handler handler;

    PoiCategoriesCallback(RemoteDataFetcher remoteDataFetcher, FetchOptions fetchOptions,
                                   Handler handler) {
        this.fetcher = remoteDataFetcher;
        this.fetchOptions = fetchOptions;
        this.handler = handler;
    }

    @Override
    public void onSuccess(List<PoiCategory> poiCategories) {
        RemoteDataFetcher.fetchNextPoiIcon(this.fetcher, poiCategories,
                this.fetchOptions, new PoiCategoriesDoneCallback(this), null);
    }

    @Override
    public void onFailure(Error error) {
        this.handler.onFailure(error);
    }
}
