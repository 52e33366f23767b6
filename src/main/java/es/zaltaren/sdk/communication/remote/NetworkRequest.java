/*
 * Fetches a GET resource with a file cache in front of it and hands the parsed value to a Handler.
 * run picks a maximum cache age from the cache strategy and serves a fresh cached file when one
 * decodes; otherwise it asks the ApiClient. A received body is written to the cache before
 * decoding. When the request fails, SERVER_FIRST falls back on any cached file. url and decode are
 * the hooks subclasses replace, and the same decode handles both cached and fresh bodies.
 */
package es.zaltaren.sdk.communication.remote;

import android.content.Context;

import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.communication.remote.cache.files.CacheDirectory;
import es.zaltaren.sdk.communication.remote.errors.ErrorMapper;
import es.zaltaren.sdk.communication.remote.response.ResponseParser;
import es.zaltaren.sdk.configuration.network.NetworkOptions.CacheStrategy;
import es.zaltaren.sdk.configuration.network.fetch.FetchOptions;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONException;

/**
 * A GET whose body is kept in the cache file and parsed into T. The cache strategy of the options
 * decides between the cached copy and the server (NetworkOptions.CacheStrategy).
 */
public class NetworkRequest<T> {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86 400 000. This is the age limit for
     * TIMED_CACHE.
     */
    private static final long TIMED_CACHE_AGE = 24 * 60 * 60 * 1000L;
    final ApiClient apiClient;
    private final ApiEndpoints.Endpoint endpoint;
    private final String cachePath;
    private final CacheDirectory cacheDirectory;
    private final ResponseParser responseParser;
    private final Parser<T> parser;
    final String operationName;

    public NetworkRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint, String cachePath,
            CacheDirectory cacheDirectory, ResponseParser responseParser, Parser<T> parser, String operationName) {
        this.apiClient = apiClient;
        this.endpoint = endpoint;
        this.cachePath = cachePath;
        this.cacheDirectory = cacheDirectory;
        this.responseParser = responseParser;
        this.parser = parser;
        this.operationName = operationName;
    }

    /** No cache and no parser: the result is null. */
    public NetworkRequest(ApiClient apiClient, ApiEndpoints.Endpoint endpoint, String operationName) {
        this(apiClient, endpoint, null, null, null, null, operationName);
    }

    String url(String[] pathArgs) {
        return endpoint.format(pathArgs);
    }

    T decode(byte[] body) throws Exception {
        // The body goes through the response parser first, and the resulting text goes to the
        // Parser. With no parser the result is null and responseParser is never touched, which
        // lets the short constructor leave it null.
        return parser == null ? null : parser.parse(responseParser.parse(body));
    }

    /** Null options mean the defaults (TIMED_CACHE). */
    public void run(Context context, String[] pathArgs, FetchOptions options, final Handler<? super T> handler) {
        // Null options fall back to TIMED_CACHE here, so callers may pass null options.
        final CacheStrategy strategy = options == null ? CacheStrategy.TIMED_CACHE : options.getCacheStrategy();
        // A null directory or a null path turns off the cache for both reading and writing.
        final File cached = cacheDirectory == null || cachePath == null ? null
                : new File(cacheDirectory.getDirectory(), cachePath);
        // CACHE_FIRST accepts any age, TIMED_CACHE accepts one day, and every other strategy gives
        // 0, which skips the cached read. For example, with TIMED_CACHE a file written 25 hours
        // ago is too old, so the server is asked.
        long maxAge = strategy == CacheStrategy.CACHE_FIRST ? Long.MAX_VALUE
                : strategy == CacheStrategy.TIMED_CACHE ? TIMED_CACHE_AGE : 0;
        // A cached file that is fresh but fails to decode does not end the request. fromCache
        // returns false and the flow moves on to the server.
        if (cached != null && maxAge > 0 && CacheDirectory.isValid(cached, maxAge) && fromCache(cached, handler)) {
            return;
        }
        apiClient.request("GET", url(pathArgs), null, new ApiClient.BodyCallback() {
            @Override
            public void onBody(byte[] body) {
                if (cached != null) {
                    try {
                        // mkdirs creates any subfolders named in cachePath before the write,
                        // because Files.write does not create parent folders.
                        cached.getParentFile().mkdirs();
                        Files.write(cached.toPath(), body);
                    } catch (IOException e) {
                        // the result is still delivered, it only stays out of the cache
                    }
                }
                T value;
                try {
                    // The body is already on disk even when decoding fails. A later cached read of
                    // it returns false in fromCache, and the server is asked again.
                    value = decode(body);
                } catch (JSONException e) {
                    handler.onFailure(ErrorMapper.fromJson(e));
                    return;
                } catch (Exception e) {
                    handler.onFailure(ErrorMapper.fromException(e));
                    return;
                }
                // onSuccess runs only after a decode without exceptions, so the handler receives
                // exactly one success or one failure for each body.
                handler.onSuccess(value);
            }

            @Override
            public void onFailure(Error error) {
                // Only SERVER_FIRST falls back on a failed request, and it uses the file whatever
                // its age or stale mark. When the file is missing or cannot be decoded, the
                // original error is reported.
                if (strategy != CacheStrategy.SERVER_FIRST || cached == null || !cached.exists()
                        || !fromCache(cached, handler)) {
                    handler.onFailure(error);
                }
            }
        });
    }

    /** Delivers the cached copy; false when it cannot be read or parsed. */
    private boolean fromCache(File cached, Handler<? super T> handler) {
        T value;
        try {
            // There is no age check here; callers decide whether the file is fresh enough. Any
            // read or decode failure returns false so that the caller can try another source.
            value = decode(Files.readAllBytes(cached.toPath()));
        } catch (Exception e) {
            return false;
        }
        handler.onSuccess(value);
        return true;
    }
}
