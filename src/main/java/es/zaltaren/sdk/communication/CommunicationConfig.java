/*
 * Lets a communication call carry its network options in one object.
 */
package es.zaltaren.sdk.communication;

import es.zaltaren.sdk.configuration.network.NetworkOptions;

/** How a communication call uses the network and the cache. */
public interface CommunicationConfig {
    NetworkOptions getNetworkOptions();
}
