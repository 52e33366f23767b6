/*
 * Parses the server's calibrated-area JSON array into InternalCalibrationArea objects. ListParser
 * applies the lambda to each array element, and each element's cartesians array goes to
 * CalibrationScanParsers.
 */
package es.zaltaren.sdk.communication.internal.parsers.json;

import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.cartography.internal.InternalCalibrationArea;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CalibratedAreaParsers {
    private CalibratedAreaParsers() {
    }

    /** [{"id","floor_id","cartesians":[{"x","y"},..]}]. */
    public static final class AreasParser implements Parser<List<InternalCalibrationArea>> {
        @Override
        public List<InternalCalibrationArea> parse(String string) throws JSONException {
            return new ListParser<InternalCalibrationArea>(element -> {
                JSONObject json = new JSONObject(element);
                // getString and getJSONArray throw JSONException on a missing key instead of
                // defaulting as optString would, so one bad element fails the parse; the last
                // constructor argument is always null here.
                return new InternalCalibrationArea(json.getString("id"), json.getString("floor_id"),
                        CalibrationScanParsers.cartesians(json.getJSONArray("cartesians")), null);
            }).parse(string);
        }
    }
}
