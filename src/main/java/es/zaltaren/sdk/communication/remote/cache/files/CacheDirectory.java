/*
 * Wraps a cache folder and decides whether a cached file can be used. Freshness comes from the
 * file's modification time. invalidate walks the folder and sets every file's time to the STALE
 * mark, which isValid always rejects.
 */
package es.zaltaren.sdk.communication.remote.cache.files;

import java.io.File;

/** A folder of cached responses. */
public class CacheDirectory {
    /** Files marked stale carry this modification time. */
    private static final long STALE = 1000L;
    private final File directory;

    public CacheDirectory(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    /** True when the file exists, is not marked stale and is younger than maxAge milliseconds. */
    public static boolean isValid(File file, long maxAge) {
        long modified = file.lastModified();
        // Example: with maxAge 86 400 000 and a file written 10 hours earlier, the age is 36 000
        // 000, below maxAge, so the file is valid. A missing file reports lastModified 0, which is
        // not above STALE.
        return modified > STALE && System.currentTimeMillis() - modified < maxAge;
    }

    /**
     * Marks every file below as stale: CACHE_FIRST and TIMED_CACHE requests go to the server again,
     * while SERVER_FIRST can still fall back on the files.
     */
    public void invalidate() {
        invalidate(directory);
    }

    private static void invalidate(File file) {
        // listFiles is null for a plain file, so only files get the mark and folders are only
        // walked. An empty folder changes nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                invalidate(child);
            }
        } else {
            file.setLastModified(STALE);
        }
    }
}
