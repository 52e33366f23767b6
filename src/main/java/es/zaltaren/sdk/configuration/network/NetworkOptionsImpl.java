/*
 * Immutable NetworkOptions made through a Builder that starts from TIMED_CACHE and no preloading;
 * each build() copies the builder's current values.
 */
package es.zaltaren.sdk.configuration.network;

public final class NetworkOptionsImpl implements NetworkOptions {
    private final CacheStrategy cacheStrategy;
    private final boolean preloadImages;

    /**
     * The values are copied at build time, so changing the builder later does not alter options
     * already built.
     */
    private NetworkOptionsImpl(Builder builder) {
        cacheStrategy = builder.cacheStrategy;
        preloadImages = builder.preloadImages;
    }

    @Override
    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    @Override
    public boolean isPreloadImages() {
        return preloadImages;
    }

    /** Defaults: TIMED_CACHE, no preloading. */
    public static final class Builder {
        private CacheStrategy cacheStrategy = CacheStrategy.TIMED_CACHE;
        private boolean preloadImages;

        /**
         * No null check is made, so a null strategy passes through to getCacheStrategy.
         */
        public Builder setCacheStrategy(CacheStrategy cacheStrategy) {
            this.cacheStrategy = cacheStrategy;
            return this;
        }

        public Builder setPreloadImages(boolean preloadImages) {
            this.preloadImages = preloadImages;
            return this;
        }

        public NetworkOptionsImpl build() {
            return new NetworkOptionsImpl(this);
        }
    }
}
