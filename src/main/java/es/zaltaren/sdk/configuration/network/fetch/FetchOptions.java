/*
 * Holds the cache strategy and prefetch flag resolved for one request, made by
 * CommunicationConfigAdapter.toRequestOptions from NetworkOptions.
 */
package es.zaltaren.sdk.configuration.network.fetch;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/** The resolved options of one request. */
public final class FetchOptions {
    private final NetworkOptions.CacheStrategy cacheStrategy;
    /**
     * Filled from NetworkOptions.isPreloadImages by the adapter; the two names stand for the same
     * choice.
     */
    private final boolean prefetchImages;

    /**
     * No null check: a null strategy from NetworkOptions is passed through unchanged.
     */
    public FetchOptions(NetworkOptions.CacheStrategy cacheStrategy, boolean prefetchImages) {
        this.cacheStrategy = cacheStrategy;
        this.prefetchImages = prefetchImages;
    }

    public NetworkOptions.CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    /** Whether floor images and category icons are downloaded ahead of use. */
    public boolean shouldPrefetchImages() {
        return prefetchImages;
    }
}
