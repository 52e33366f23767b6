/*
 * Sends a JSON body with the verb from method() to a formatted endpoint and delivers the parsed
 * response to a Handler. Subclasses change only the verb, as UpdateRequest does with PUT. The
 * response bytes go through a new ResponseParser and then the optional Parser. UploadCallback is a
 * separate adapter that passes the raw response bytes through without parsing.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.communication.remote.errors.ErrorMapper;
import es.zaltaren.sdk.communication.remote.response.ResponseParser;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import org.json.JSONException;

/** A POST of a JSON body; the response is parsed into T, or gives null without a parser. */
public class PostRequest<T> {
    public final ApiClient apiClient;
    public final ApiEndpoints.Endpoint endpoint;
    /**
     * A null parser means the response is never decoded and the handler receives null.
     */
    private final Parser<T> parser;

    public PostRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint) {
        this(apiClient, endpoint, null);
    }

    public PostRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint, Parser<T> parser) {
        this.apiClient = apiClient;
        this.endpoint = endpoint;
        this.parser = parser;
    }

    /**
     * A package-private hook read on every send, so a subclass override changes the verb without
     * touching send.
     */
    String method() {
        return "POST";
    }

    public void send(String body, String[] pathArgs, final Handler<? super T> handler) {
        // The body text goes to the client as it is, and pathArgs go to endpoint.format to build
        // the URL.
        apiClient.request(method(), endpoint.format(pathArgs), body, new ApiClient.BodyCallback() {
            @Override
            public void onBody(byte[] bytes) {
                T value;
                try {
                    // With no parser the bytes are never read. With a parser, only JSONException
                    // is turned into a handler failure, through ErrorMapper.fromJson with code 0.
                    value = parser == null ? null : parser.parse(new ResponseParser().parse(bytes));
                } catch (JSONException e) {
                    handler.onFailure(ErrorMapper.fromJson(e));
                    return;
                }
                handler.onSuccess(value);
            }

            @Override
            public void onFailure(Error error) {
                // Client errors reach the handler unchanged.
                handler.onFailure(error);
            }
        });
    }

    /** Hands the raw response body of an upload to the handler. */
    public static final class UploadCallback implements ApiClient.BodyCallback {
        private final Handler<? super byte[]> handler;

        public UploadCallback(PostRequest<?> request, Handler<? super byte[]> handler) {
            this.handler = handler;
        }

        @Override
        public void onBody(byte[] body) {
            // The raw bytes are delivered with no ResponseParser or Parser step, so the caller
            // decodes them itself.
            handler.onSuccess(body);
        }

        @Override
        public void onFailure(Error error) {
            handler.onFailure(error);
        }
    }
}
