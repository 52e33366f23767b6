/*
 * Builds a repeated device_id query string from position entries.
 */
package es.zaltaren.sdk.communication.remote;

import es.zaltaren.sdk.internal.db.PositionEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class IdJoiner {
    private IdJoiner() {
    }

    /** The query naming each device of the entries once, e.g. "device_id=17&device_id=18". */
    static String join(List<PositionEntry> entries) {
        // The LinkedHashSet drops repeated devices but keeps the order in which they first appear.
        // An empty list gives an empty string.
        Set<String> ids = new LinkedHashSet<>();
        for (PositionEntry entry : entries) {
            ids.add("device_id=" + entry.deviceId);
        }
        return String.join("&", ids);
    }
}
