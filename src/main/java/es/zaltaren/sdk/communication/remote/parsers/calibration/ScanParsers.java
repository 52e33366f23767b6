/*
 * Parses a list of calibration scans into CalibrationScans values, one for each array element, by
 * giving ListParser a lambda that parses a single element.
 */
package es.zaltaren.sdk.communication.remote.parsers.calibration;

import es.zaltaren.sdk.communication.parsers.ListParser;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.calibration.CalibrationScans;
import es.zaltaren.sdk.model.calibration.ScansType;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScanParsers {
    private ScanParsers() {
    }

    /** [{"id":"1","floor_id":"11","type":"GT","state":"USED","cartesians":{"x":..,"y":..}}]. */
    public static final class ScansParser implements Parser<List<CalibrationScans>> {
        @Override
        public List<CalibrationScans> parse(String string) throws JSONException {
            return new ListParser<CalibrationScans>(element -> {
                JSONObject json = new JSONObject(element);
                // cartesians is a single object here, not an array, and getJSONObject throws when
                // it is missing.
                JSONObject xy = json.getJSONObject("cartesians");
                // type must match a ScansType constant name exactly, or valueOf throws
                // IllegalArgumentException, which is not a JSONException. state is optional and
                // becomes an empty string when it is missing.
                return new CalibrationScans(json.getString("id"), json.getString("floor_id"),
                        ScansType.valueOf(json.getString("type")), json.optString("state"),
                        new CartesianCoordinate(xy.getDouble("x"), xy.getDouble("y")));
            }).parse(string);
        }
    }
}
