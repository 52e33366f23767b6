/*
 * Uses the same send flow as PostRequest with PUT as the HTTP method. The parser, which may be
 * null, decides whether the response is parsed.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.parsers.Parser;

/** A PUT of a JSON body. */
public class UpdateRequest<T> extends PostRequest<T> {
    public UpdateRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint, Parser<T> parser) {
        super(apiClient, endpoint, parser);
    }

    @Override
    String method() {
        return "PUT";
    }
}
