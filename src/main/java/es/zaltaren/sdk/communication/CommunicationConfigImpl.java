/*
 * Holds one fixed NetworkOptions; the no-argument constructor uses the builder's defaults.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;
import es.zaltaren.sdk.configuration.network.NetworkOptionsImpl;

public class CommunicationConfigImpl implements CommunicationConfig {
    private final NetworkOptions networkOptions;

    public CommunicationConfigImpl() {
        this(new NetworkOptionsImpl.Builder().build());
    }

    public CommunicationConfigImpl(NetworkOptions networkOptions) {
        // Stored as given, null included, and never replaced.
        this.networkOptions = networkOptions;
    }

    @Override
    public NetworkOptions getNetworkOptions() {
        return networkOptions;
    }
}
