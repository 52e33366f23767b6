package es.zaltaren.sdk.location.internal.server.callback;

/** Observer of a positioning server's life; the in-phone server reports nothing through it. */
public interface ServerCallback {
}
