/*
 * Declares the caching and image-preloading choices that CommunicationConfigAdapter turns into
 * per-request FetchOptions; NetworkOptionsImpl is the Builder-made implementation.
 */
package es.zaltaren.sdk.configuration.network;

public interface NetworkOptions {

    /**
     * IGNORE_CACHE always asks the server; SERVER_FIRST asks the server and falls back to the cache;
     * CACHE_FIRST uses a valid cached copy when there is one; TIMED_CACHE does so while it is younger
     * than a day.
     */
    enum CacheStrategy {
        IGNORE_CACHE, SERVER_FIRST, CACHE_FIRST, TIMED_CACHE
    }

    CacheStrategy getCacheStrategy();

    /** Whether floor images and category icons are downloaded ahead of use. */
    boolean isPreloadImages();
}
