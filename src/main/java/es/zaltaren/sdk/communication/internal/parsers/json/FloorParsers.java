/*
 * Parses a JSON array of floors into a list of Floor values, one for each element, by giving
 * ListParser a lambda that parses a single element.
 */
package es.zaltaren.sdk.communication.internal.parsers.json;

import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.URL;
import es.zaltaren.sdk.model.cartography.Floor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FloorParsers {
    private FloorParsers() {
    }

    /** [{"id","building_id","level","name","map_url"}]. */
    public static final class FloorsParser implements Parser<List<Floor>> {
        @Override
        public List<Floor> parse(String string) throws JSONException {
            // The lambda builds a JSONObject from each element. A missing id, building_id, level
            // or map_url throws JSONException, and a level that is not an integer also fails
            // getInt.
            return new ListParser<Floor>(element -> {
                JSONObject json = new JSONObject(element);
                return new Floor(json.getString("id"), json.getString("building_id"), json.getInt("level"),
                        new URL(json.getString("map_url")));
            }).parse(string);
        }
    }
}
