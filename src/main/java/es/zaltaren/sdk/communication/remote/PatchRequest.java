/*
 * Holds the client and endpoint of a PATCH for callers that send it themselves. ResponseCallback
 * turns the client's body callback into Handler calls, dropping the body.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

/** A PATCH sent straight through the client; its callback reports null on success. */
public class PatchRequest<T> {
    public final ApiClient apiClient;
    public final ApiEndpoints.Endpoint endpoint;

    public PatchRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint) {
        this.apiClient = apiClient;
        this.endpoint = endpoint;
    }

    public static final class ResponseCallback implements ApiClient.BodyCallback {
        private final Handler<Object> handler;

        public ResponseCallback(PatchRequest<?> request, Handler<Object> handler) {
            this.handler = handler;
        }

        @Override
        public void onBody(byte[] body) {
            // The response body is ignored, so a success can never fail at parsing; the handler
            // always receives null.
            handler.onSuccess(null);
        }

        @Override
        public void onFailure(Error error) {
            // Client errors pass to the handler unchanged, without going through ErrorMapper.
            handler.onFailure(error);
        }
    }
}
