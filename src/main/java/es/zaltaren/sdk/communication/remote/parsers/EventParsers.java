/*
 * Parses the answer for an event occurrence into an EventOccurrence and sets its id from the
 * answer after construction.
 */
package es.zaltaren.sdk.communication.remote.parsers;

import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.geofencing.EventOccurrence;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventParsers {
    private EventParsers() {
    }

    /** An event occurrence answer: {"id":900,"event_id":12,"encoded_macaddr":"..."}. */
    public static final class EventParser implements Parser<EventOccurrence> {
        @Override
        public EventOccurrence parse(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // event_id and id are required ints. encoded_macaddr is optional and read as a long,
            // giving 0 when it is missing or not a number.
            EventOccurrence occurrence = new EventOccurrence(json.getInt("event_id"),
                    json.optLong("encoded_macaddr"));
            occurrence.setId(json.getInt("id"));
            return occurrence;
        }
    }
}
