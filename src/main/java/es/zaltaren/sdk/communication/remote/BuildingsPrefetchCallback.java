/*
 * Starts a prefetch run once the building list is known. It picks which building ids to walk, then
 * fetches the model access points, and PrefetchRetryCallback takes the id list to walk the
 * buildings one at a time. A failed building-list request, or an empty list, ends the run at once
 * through the final handler.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.location.internal.LocationErrors;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.List;

final class BuildingsPrefetchCallback implements Handler<List<Building>> {
    final RemoteDataFetcher fetcher;
    final Handler handler;
    final List buildingIds;
    final FetchOptions fetchOptions;

    BuildingsPrefetchCallback(RemoteDataFetcher remoteDataFetcher, Handler handler, List buildingIds,
                                       FetchOptions fetchOptions) {
        this.fetcher = remoteDataFetcher;
        this.handler = handler;
        this.buildingIds = buildingIds;
        this.fetchOptions = fetchOptions;
    }

    @Override
    public void onFailure(Error error) {
        new StringBuilder("Buildings info prefetch failed. Error: ").append(error);
        DebugLog.print();
        handler.onFailure(error);
    }

    @Override
    public void onSuccess(List<Building> buildings) {
        if (buildings.isEmpty()) {
            handler.onFailure(LocationErrors.noBuildings());
        } else if (buildingIds == null || buildingIds.isEmpty()) {
            // With no ids requested, every received building is prefetched. The list is a fresh
            // mutable one because prefetchBuildingInfos removes ids from it as it goes.
            List allBuildingIds = new ArrayList();
            for (Building building : buildings) {
                allBuildingIds.add(building.getIdentifier());
            }
            new StringBuilder("Buildings to prefetch: ").append(allBuildingIds);
            DebugLog.print();
            this.fetcher.fetchModelAps(this.fetchOptions,
                    new PrefetchRetryCallback(this.fetcher, allBuildingIds, this.fetchOptions, this.handler));
        } else {
            // The caller's own id list is passed on, and it is emptied as the buildings are
            // visited.
            this.fetcher.fetchModelAps(this.fetchOptions,
                    new PrefetchRetryCallback(this.fetcher, this.buildingIds, this.fetchOptions, this.handler));
        }
    }
}
