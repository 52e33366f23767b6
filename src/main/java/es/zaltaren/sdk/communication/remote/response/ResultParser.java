/*
 * Decodes raw downloaded bytes into a typed result; any failure is reported by throwing.
 */
package es.zaltaren.sdk.communication.remote.response;

/** Decodes the raw bytes of a downloaded file. */
public interface ResultParser<T> {
    T parse(byte[] body) throws Exception;
}
