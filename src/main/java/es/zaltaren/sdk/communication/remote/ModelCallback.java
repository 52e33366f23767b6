/*
 * Handles the end of a building model download inside the prefetch chain. It reads the remaining
 * ids, options, handler and carried error back through the ModelInfoCallback and its
 * BuildingInfoCallback. On success it either moves to the next building or, when images are to be
 * prefetched, first downloads the building's floor images, with ModelRetryCallback resuming the
 * chain afterwards. On failure the building is skipped.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenModelTask;

import java.util.ArrayList;

final class ModelCallback implements Handler<Object> {
    final ModelInfoCallback infoCallback;

    ModelCallback(ModelInfoCallback modelInfoCallback) {
        this.infoCallback = modelInfoCallback;
    }

    @Override
    public void onSuccess(Object obj) {
        if (!this.infoCallback.buildingCallback.fetchOptions.shouldPrefetchImages()) {
            RemoteDataFetcher.continuePrefetch(this.infoCallback.buildingCallback.fetcher, this.infoCallback.buildingCallback.buildingIds,
                    this.infoCallback.buildingCallback.fetchOptions, this.infoCallback.buildingCallback.handler,
                    this.infoCallback.buildingCallback.error);
        } else {
            // The floors are copied because downloadNextFloorImage removes entries from the list
            // it is given. A building without floors goes on to the next building at once.
            RemoteDataFetcher.downloadNextFloorImage(this.infoCallback.buildingCallback.fetcher,
                    new ArrayList(this.infoCallback.info.getFloors()), this.infoCallback.buildingCallback.fetchOptions,
                    new ModelRetryCallback(this), this.infoCallback.buildingCallback.error);
        }
    }

    @Override
    public void onFailure(Error error) {
        new StringBuilder("model buildingId: ").append(infoCallback.buildingCallback.buildingId).append(", ").append(error);
        // retrieveBuildingModel reports failures as an Error built from the task's ErrorType name,
        // so the message is compared with that name. A NOT_CALIBRATED building is skipped without
        // its error being carried into the final result.
        if (error.getMessage().equals(
                ZaltarenModelTask.ModelOfBuildingTaskCallback.ErrorType.NOT_CALIBRATED.name())) {
            RemoteDataFetcher.continuePrefetch(infoCallback.buildingCallback.fetcher, infoCallback.buildingCallback.buildingIds,
                    infoCallback.buildingCallback.fetchOptions, infoCallback.buildingCallback.handler,
                    infoCallback.buildingCallback.error);
            return;
        }
        // Any other failure is carried on. It replaces the accumulated error unless that one has a
        // strictly higher errorPriority.
        RemoteDataFetcher.continuePrefetch(infoCallback.buildingCallback.fetcher, infoCallback.buildingCallback.buildingIds,
                infoCallback.buildingCallback.fetchOptions, infoCallback.buildingCallback.handler,
                (infoCallback.buildingCallback.error == null
                        || RemoteDataFetcher.errorPriority(error)
                        >= RemoteDataFetcher.errorPriority(infoCallback.buildingCallback.error)) ? error
                        : infoCallback.buildingCallback.error);
    }
}
