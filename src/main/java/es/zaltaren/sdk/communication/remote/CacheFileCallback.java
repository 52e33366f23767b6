/*
 * Turns the completion of a request into a cache file location. The result that arrives is
 * ignored, and the fromCache handler receives the File named fileName inside the cache directory.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.utils.internal.handlers.HandlerCallback;

import java.io.File;

public final class CacheFileCallback extends HandlerCallback {
    final RemoteDataFetcher fetcher;
    final CacheDirectory cacheDir;
    final Handler callback;
    final String fileName;

    public CacheFileCallback(RemoteDataFetcher remoteDataFetcher, Handler target, CacheDirectory directory,
                             Handler fromCache, String fileName) {
        super(target);
        this.fetcher = remoteDataFetcher;
        this.cacheDir = directory;
        this.callback = fromCache;
        this.fileName = fileName;
    }

    @Override
    public void onSuccess(Object object) {
        // Without a directory there is no file to point at, so the handler receives null instead.
        if (this.cacheDir == null) {
            this.callback.onSuccess(null);
        } else {
            this.callback.onSuccess(new File(this.cacheDir.getDirectory(), this.fileName));
        }
    }
}
