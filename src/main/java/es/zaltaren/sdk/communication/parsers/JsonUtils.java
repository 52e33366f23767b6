/*
 * Wraps org.json string reads so callers can tell a missing or JSON-null key from a present one.
 * optString is the same call as the three-argument getString.
 */
package es.zaltaren.sdk.communication.parsers;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads values as text; objects and arrays come back as their JSON text. */
public final class JsonUtils {
    private JsonUtils() {
    }

    /** Throws when the key is absent. */
    public static String getString(JSONObject obj, String key) throws JSONException {
        return obj.getString(key);
    }

    /** The fallback when the key is absent or JSON null. */
    public static String getString(JSONObject obj, String key, String fallback) {
        // isNull is checked first so that a JSON null gives the fallback whatever optString does
        // with it. A present number or boolean comes back as its text.
        return obj.isNull(key) ? fallback : obj.optString(key, fallback);
    }

    public static String optString(JSONObject obj, String key, String fallback) {
        return getString(obj, key, fallback);
    }
}
