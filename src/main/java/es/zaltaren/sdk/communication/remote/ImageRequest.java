/*
 * Reuses NetworkRequest's cache and fetch flow for a fixed absolute URL. It passes no endpoint,
 * response parser or text parser to the base class and overrides url and decode instead, so the
 * raw bytes go straight to the ResultParser.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;
import es.zaltaren.sdk.communication.remote.response.ResultParser;

/** A download of an absolute URL, cached as raw bytes and decoded by a result parser. */
public class ImageRequest<T> extends NetworkRequest<T> {
    private final String url;
    private final ResultParser<T> resultParser;

    public ImageRequest(ApiClient apiClient, String url, String cachePath, CacheDirectory cacheDirectory,
            ResultParser<T> resultParser, String operationName) {
        super(apiClient, null, cachePath, cacheDirectory, null, null, operationName);
        this.url = url;
        this.resultParser = resultParser;
    }

    @Override
    String url(String[] pathArgs) {
        // pathArgs are ignored. Without this override the base class would call format on its null
        // endpoint.
        return url;
    }

    @Override
    T decode(byte[] body) throws Exception {
        return resultParser.parse(body);
    }
}
