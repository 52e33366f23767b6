/*
 * First stage of one building's prefetch step. Once the building info arrives, it asks for the
 * building's model info. A failure skips straight to the next building. It carries the remaining
 * ids, the final handler and the error carried so far, and later stages read these back through
 * this object.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

final class BuildingInfoCallback implements Handler<BuildingInfo> {
    final RemoteDataFetcher fetcher;
    final String buildingId;
    final FetchOptions fetchOptions;
    final List buildingIds;
    final Handler handler;
    final Error error;

    BuildingInfoCallback(RemoteDataFetcher remoteDataFetcher, String buildingId, FetchOptions fetchOptions,
                                  List buildingIds, Handler handler, Error error) {
        this.fetcher = remoteDataFetcher;
        this.buildingId = buildingId;
        this.fetchOptions = fetchOptions;
        this.buildingIds = buildingIds;
        this.handler = handler;
        this.error = error;
    }

    @Override
    public void onSuccess(BuildingInfo buildingInfo) {
        // The info is not used here. It travels inside the ModelInfoCallback so that the image
        // stage can read the building's floors from it.
        this.fetcher.fetchBuildingModelInfo(this.buildingId, this.fetchOptions,
                new ModelInfoCallback(this, buildingInfo));
    }

    @Override
    public void onFailure(Error error) {
        new StringBuilder("buildingInfo buildingId: ").append(this.buildingId).append(", ").append(error);
        // The building is given up and the walk goes on. The error with the higher errorPriority
        // is kept, and a tie goes to this newer error.
        RemoteDataFetcher.continuePrefetch(this.fetcher, this.buildingIds, this.fetchOptions, this.handler,
                (this.error == null
                        || RemoteDataFetcher.errorPriority(error) >= RemoteDataFetcher.errorPriority(this.error))
                        ? error
                        : this.error);
    }
}
