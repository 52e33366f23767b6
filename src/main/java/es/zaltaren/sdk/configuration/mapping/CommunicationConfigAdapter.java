/*
 * Turns a CommunicationConfig into the FetchOptions that requests use. The constructor settles the
 * config once, so requestOptions can read its network options without a null check.
 */
package es.zaltaren.sdk.configuration.mapping;

import es.zaltaren.sdk.communication.CommunicationConfig;
import es.zaltaren.sdk.communication.CommunicationConfigImpl;
import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;

/** Resolves a communication config (null means the defaults) into request options. */
public final class CommunicationConfigAdapter implements CommunicationConfigSource {
    private final CommunicationConfig config;

    public CommunicationConfigAdapter() {
        this(null);
    }

    public CommunicationConfigAdapter(CommunicationConfig config) {
        // A null config is replaced by CommunicationConfigImpl here, so later calls never
        // dereference null.
        this.config = config == null ? new CommunicationConfigImpl() : config;
    }

    @Override
    public FetchOptions requestOptions() {
        return toRequestOptions(config.getNetworkOptions());
    }

    /**
     * Static, so code holding only NetworkOptions can map them too. The preload flag becomes the
     * FetchOptions prefetch flag.
     */
    public static FetchOptions toRequestOptions(NetworkOptions options) {
        return new FetchOptions(options.getCacheStrategy(), options.isPreloadImages());
    }
}
