/*
 * Final step of a prefetch run that included images. After the POI category icon pass, it reports
 * the fixed success message to the caller's handler, or passes the failure through unchanged.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.utils.Handler;

final class InfoPrefetchCallback implements Handler {
    final RemoteDataFetcher fetcher;
    final Handler handler;

    InfoPrefetchCallback(RemoteDataFetcher remoteDataFetcher, Handler handler) {
        this.fetcher = remoteDataFetcher;
        this.handler = handler;
    }

    @Override
    public void onSuccess(Object obj) {
        DebugLog.print();
        // The message matches the one continuePrefetch reports when images are not prefetched.
        this.handler.onSuccess("Info downloaded correctly");
    }

    @Override
    public void onFailure(Error error) {
        this.handler.onFailure(error);
        new StringBuilder("Buildings info prefetch failed. Error: ").append(error);
        DebugLog.print();
    }
}
