/*
 * Continues a building's floor image downloads one at a time. Each finished image starts the next
 * floor from the shared, shrinking list, and the last one reports success. The first failed image
 * ends the loop and reports whichever of it and the carried error ranks higher.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.List;

final class FloorImagesCallback implements Handler<Object> {
    final RemoteDataFetcher fetcher;
    final List floors;
    final Handler handler;
    final FetchOptions fetchOptions;
    final Error error;

    FloorImagesCallback(RemoteDataFetcher remoteDataFetcher, List floors, Handler handler, FetchOptions fetchOptions,
                                 Error error) {
        this.fetcher = remoteDataFetcher;
        this.floors = floors;
        this.handler = handler;
        this.fetchOptions = fetchOptions;
        this.error = error;
    }

    @Override
    public void onSuccess(Object o) {
        if (this.floors.isEmpty()) {
            this.handler.onSuccess("Floor images downloaded");
        } else {
            RemoteDataFetcher.downloadNextFloorImage(this.fetcher,
                    this.floors, this.fetchOptions, this.handler,
                    this.error);
        }
    }

    @Override
    public void onFailure(Error error) {
        // A tie keeps the new error. Only a strictly lower-ranked new error gives way to the
        // carried one.
        if (this.error != null
                && RemoteDataFetcher.errorPriority(error) < RemoteDataFetcher.errorPriority(this.error)) {
            error = this.error;
        }
        this.handler.onFailure(error);
    }
}
