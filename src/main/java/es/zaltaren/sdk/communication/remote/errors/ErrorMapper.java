/*
 * Builds SDK Error values for the request classes. Parse failures and other exceptions keep their
 * message with code 0, an IOException becomes code 3001 with a prefixed message, and an HTTP
 * failure keeps its status.
 */
package es.zaltaren.sdk.communication.remote.errors;

import es.zaltaren.sdk.error.Error;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Turns failures into SDK errors: 3001 no connection, 0 bad data, else the HTTP status. */
public final class ErrorMapper {
    private ErrorMapper() {
    }

    public static Error fromJson(JSONException e) {
        return new Error(0, e.getMessage());
    }

    public static Error fromException(Exception e) {
        return new Error(0, e.getMessage());
    }

    public static Error noConnection(IOException e) {
        return new Error(3001, "No connection: " + e.getMessage());
    }

    /** The message is the body's "error" text, or the body itself. */
    public static Error fromStatus(int status, String body) {
        String message = body;
        try {
            // Example: status 404 with the body {"error":"Not found"} gives Error(404, "Not
            // found"). A JSON body without an error key keeps the whole body as the message.
            message = new JSONObject(body).optString("error", body);
        } catch (JSONException e) {
            // not a JSON body: keep it as it is
        }
        return new Error(status, message);
    }
}
