/*
 * Holds a session timestamp and a map of extra pairs, and copies those pairs into each JSON object
 * about to be uploaded.
 */
package es.zaltaren.sdk.communication.remote.parsers.realtime;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The session and the volatile key/value pairs that go with every uploaded position. */
public final class RealtimeOptions {
    public final long sessionTimestamp;
    /**
     * The constructor stores the caller's map itself, so entries added to it later still reach
     * later uploads.
     */
    private final Map<String, Object> volatileData;

    public RealtimeOptions(long sessionTimestamp, Map<String, Object> volatileData) {
        this.sessionTimestamp = sessionTimestamp;
        this.volatileData = volatileData;
    }

    /**
     * Each put replaces any key of the same name already in json, so a volatile pair can override
     * a field the caller set earlier.
     */
    public void addVolatileData(JSONObject json) throws JSONException {
        for (Map.Entry<String, Object> entry : volatileData.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
    }
}
