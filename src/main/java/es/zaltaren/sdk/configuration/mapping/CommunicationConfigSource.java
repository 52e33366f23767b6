/*
 * Supplies the FetchOptions used for requests, implemented by CommunicationConfigAdapter.
 */
package es.zaltaren.sdk.configuration.mapping;

import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;

public interface CommunicationConfigSource {
    FetchOptions requestOptions();
}
