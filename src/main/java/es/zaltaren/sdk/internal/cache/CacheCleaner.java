/*
 * Wipes the SDK's cache by deleting everything under CacheProvider's root folder, the root
 * included.
 */
package es.zaltaren.sdk.internal.cache;

import android.content.Context;

import es.zaltaren.sdk.communication.remote.cache.CacheProvider;

import java.io.File;

public final class CacheCleaner {
    private CacheCleaner() {
    }

    /** Deletes every cached response, icon and image of the SDK. */
    public static void clear(Context context) {
        delete(CacheProvider.rootDir(context));
    }

    /**
     * Children go first because File.delete fails on a folder that is not empty; listFiles gives
     * null for a plain file, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
