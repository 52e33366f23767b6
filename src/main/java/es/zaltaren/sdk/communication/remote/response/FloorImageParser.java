package es.zaltaren.sdk.communication.remote.response;

/** Decodes a floor map for the prefetch, which only fills the cache. */
public final class FloorImageParser extends BitmapParser {
}
