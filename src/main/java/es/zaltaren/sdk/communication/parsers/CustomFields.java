/*
 * Turns the custom_fields JSON text of buildings and POIs into a map from key to raw org.json
 * value. parseCustomFields is an instance form of the static parseFields and gives the same
 * result.
 */
package es.zaltaren.sdk.communication.parsers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CustomFields {
    private CustomFields() {
    }

    public static final class CustomFieldsParser {

        /** The object's keys in document order; JSON null gives null. Null, "" or "null" give an empty map. */
        public static Map<String, Object> parseFields(String json) throws JSONException {
            Map<String, Object> fields = new LinkedHashMap<>();
            // Covers the texts that callers pass for a missing or JSON-null field. Such a field
            // gives an empty, mutable map instead of a parse error.
            if (json == null || json.isEmpty() || json.equals("null")) {
                return fields;
            }
            JSONObject obj = new JSONObject(json);
            for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // isNull turns JSONObject.NULL into a Java null. Nested objects and arrays are
                // stored as JSONObject and JSONArray, not as text.
                fields.put(key, obj.isNull(key) ? null : obj.get(key));
            }
            return fields;
        }

        public Map<String, Object> parseCustomFields(String json) throws JSONException {
            return parseFields(json);
        }
    }
}
