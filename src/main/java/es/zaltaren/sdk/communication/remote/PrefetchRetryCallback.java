/*
 * Bridges the model access point download to the per-building walk. Whatever the outcome,
 * prefetchBuildingInfos starts on the id list, and the failure, if any, becomes the first carried
 * error. A failed download therefore does not stop the buildings from being fetched, but it can
 * still make the final result a failure.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.db.ApsDao;
import es.zaltaren.sdk.internal.db.ApsEntry;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

final class PrefetchRetryCallback implements Handler<Object> {
    final RemoteDataFetcher fetcher;
    final List buildingIds;
    final FetchOptions fetchOptions;
    final Handler handler;

    PrefetchRetryCallback(RemoteDataFetcher remoteDataFetcher, List buildingIds, FetchOptions fetchOptions,
                                   Handler handler) {
        this.fetcher = remoteDataFetcher;
        this.buildingIds = buildingIds;
        this.fetchOptions = fetchOptions;
        this.handler = handler;
    }

    @Override
    public void onFailure(Error error) {
        this.fetcher.prefetchBuildingInfos(this.buildingIds, this.fetchOptions, this.handler, error);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onSuccess(Object obj) {
        // The model's access points replace the stored ones of their buildings.
        ApsDao.inserter(this.fetcher.context).insert((List<ApsEntry>) obj);
        // Success starts the walk with no carried error.
        this.fetcher.prefetchBuildingInfos(this.buildingIds, this.fetchOptions, this.handler, null);
    }
}
