/*
 * Middle stage of a building's prefetch step. With the model info in hand it starts the model
 * download, passing itself into ModelCallback so the later stage can reach both the building info
 * and the shared chain state. A failed model info request skips to the next building, keeping the
 * higher-ranked of the new and carried errors.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.model.location.building.BuildingModel;
import es.zaltaren.sdk.utils.Handler;

final class ModelInfoCallback implements Handler<BuildingModel> {
    final BuildingInfoCallback buildingCallback;
    final BuildingInfo info;

    ModelInfoCallback(BuildingInfoCallback buildingInfoCallback,
                               BuildingInfo buildingInfo) {
        this.buildingCallback = buildingInfoCallback;
        this.info = buildingInfo;
    }

    @Override
    public void onSuccess(BuildingModel buildingModel) {
        // A null model info never reaches here, because fetchBuildingModelInfo turns it into a
        // failure.
        this.buildingCallback.fetcher.retrieveBuildingModel(buildingModel,
                this.buildingCallback.fetchOptions,
                new ModelCallback(this));
    }

    @Override
    public void onFailure(Error error) {
        new StringBuilder("modelInfo buildingId: ").append(buildingCallback.buildingId).append(", ").append(error);
        RemoteDataFetcher.continuePrefetch(buildingCallback.fetcher, buildingCallback.buildingIds,
                buildingCallback.fetchOptions, buildingCallback.handler,
                (buildingCallback.error == null
                        || RemoteDataFetcher.errorPriority(error)
                        >= RemoteDataFetcher.errorPriority(buildingCallback.error)) ? error
                        : buildingCallback.error);
    }
}
