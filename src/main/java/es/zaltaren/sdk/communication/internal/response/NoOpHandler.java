/*
 * A result parser that ignores the body and always returns null, for downloads that are kept only
 * in the cache.
 */
package es.zaltaren.sdk.communication.internal.response;

import es.zaltaren.sdk.communication.remote.response.ResultParser;

/** Decodes nothing: the download only fills the cache. */
public final class NoOpHandler implements ResultParser<Object> {
    @Override
    public Object parse(byte[] body) {
        return null;
    }
}
