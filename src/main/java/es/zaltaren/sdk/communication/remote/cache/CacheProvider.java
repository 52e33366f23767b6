/*
 * Names the SDK's cache folders under the app's cache directory and wraps each one in a
 * CacheDirectory. Nothing is created on disk here; NetworkRequest makes the folders when it
 * writes.
 */
package es.zaltaren.sdk.communication.remote.cache;

import android.content.Context;

import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;

import java.io.File;

/** The SDK's cache folders: the root (JSON responses), icons, and one folder per building. */
public class CacheProvider {
    private final File root;

    public CacheProvider(Context context) {
        root = rootDir(context);
    }

    public static File rootDir(Context context) {
        // Static so the root can be found from a Context without building a provider.
        return new File(context.getCacheDir(), "zaltaren");
    }

    public CacheDirectory root() {
        return new CacheDirectory(root);
    }

    public CacheDirectory icons() {
        return new CacheDirectory(new File(root, "icons"));
    }

    /**
     * The building id becomes a direct child of the root, next to icons.
     */
    public CacheDirectory buildingDir(String buildingId) {
        return new CacheDirectory(new File(root, buildingId));
    }
}
