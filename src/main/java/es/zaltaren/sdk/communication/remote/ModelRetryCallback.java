/*
 * Resumes the building walk after a building's floor image pass, whatever its outcome. On success
 * the carried error goes on unchanged; on failure the new error is merged into it first. In both
 * cases the next building is prefetched, or the run ends if none are left.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

final class ModelRetryCallback implements Handler {
    final ModelCallback modelCallback;

    ModelRetryCallback(ModelCallback modelCallback) {
        this.modelCallback = modelCallback;
    }

    @Override
    public void onSuccess(Object o) {
        RemoteDataFetcher.continuePrefetch(this.modelCallback.infoCallback.buildingCallback.fetcher, this.modelCallback.infoCallback.buildingCallback.buildingIds,
                this.modelCallback.infoCallback.buildingCallback.fetchOptions,
                this.modelCallback.infoCallback.buildingCallback.handler, this.modelCallback.infoCallback.buildingCallback.error);
    }

    @Override
    public void onFailure(Error error) {
        // Merging keeps the new error unless the carried one ranks strictly higher in
        // errorPriority. For example, a carried code 0 (rank 4) outlasts a new 401 (rank 2).
        RemoteDataFetcher.continuePrefetch(this.modelCallback.infoCallback.buildingCallback.fetcher, this.modelCallback.infoCallback.buildingCallback.buildingIds,
                this.modelCallback.infoCallback.buildingCallback.fetchOptions, this.modelCallback.infoCallback.buildingCallback.handler,
                (this.modelCallback.infoCallback.buildingCallback.error == null
                        || RemoteDataFetcher.errorPriority(error)
                        >= RemoteDataFetcher.errorPriority(this.modelCallback.infoCallback.buildingCallback.error)) ? error
                        : this.modelCallback.infoCallback.buildingCallback.error);
    }
}
