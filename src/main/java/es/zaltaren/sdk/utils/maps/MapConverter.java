/*
 * Flattens a map of arbitrary values into strings with String.valueOf, building a new
 * LinkedHashMap that keeps the input's iteration order; a null map throws NullPointerException.
 */
package es.zaltaren.sdk.utils.maps;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapConverter {
    private MapConverter() {
    }

    /** The same keys in the same order, each value as text (nested JSON as its JSON text); null stays null. */
    public static Map<String, String> convert(Map<String, Object> map) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return result;
    }
}
