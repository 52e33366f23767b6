/*
 * Reads the rail width from a small JSON object as a Float.
 */
package es.zaltaren.sdk.communication.remote.parsers.cartography.rail;

import es.zaltaren.sdk.communication.parsers.Parser;

import org.json.JSONException;
import org.json.JSONObject;

/** {"rail_width":1.5}. */
public final class RailWidthParser implements Parser<Float> {
    @Override
    public Float parse(String string) throws JSONException {
        // getDouble throws when the key is missing or not numeric, and the cast to float drops
        // precision.
        return (float) new JSONObject(string).getDouble("rail_width");
    }
}
