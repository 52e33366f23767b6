/*
 * Turns a response body into text by decoding all of its bytes as UTF-8.
 */
package es.zaltaren.sdk.communication.remote.response;

import java.nio.charset.StandardCharsets;

/** Gives the text of a response body. */
public class ResponseParser {
    public String parse(byte[] body) {
        // Byte sequences that are not valid UTF-8 come out as replacement characters rather than
        // as an error.
        return new String(body, StandardCharsets.UTF_8);
    }
}
