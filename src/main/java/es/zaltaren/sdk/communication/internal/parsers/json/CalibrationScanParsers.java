/*
 * Parses the JSON of a floor's scanned cells into a Scans value. ScansParser reads the floor_id
 * and hands the "cartesians" array to the cartesians helper, which turns each {x, y} object into a
 * CartesianCoordinate.
 */
package es.zaltaren.sdk.communication.internal.parsers.json;

import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.cartography.calibration.Scans;
import es.zaltaren.sdk.model.cartography.calibration.internal.InternalScans;
import es.zaltaren.sdk.model.location.CartesianCoordinate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CalibrationScanParsers {
    private CalibrationScanParsers() {
    }

    /**
     * Keeps the array order. An empty array gives an empty list. An element that is not an object,
     * or that lacks x or y, makes the getters throw JSONException and stops the whole parse.
     */
    static List<CartesianCoordinate> cartesians(JSONArray array) throws JSONException {
        List<CartesianCoordinate> points = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject xy = array.getJSONObject(i);
            points.add(new CartesianCoordinate(xy.getDouble("x"), xy.getDouble("y")));
        }
        return points;
    }

    /** {"floor_id","cell_size","cartesians":[{"x","y"},..]}: the scanned cells of a floor. */
    public static final class ScansParser implements Parser<Scans> {
        @Override
        public Scans parse(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // getString and getJSONArray throw JSONException when floor_id or cartesians is
            // missing, so both keys are required.
            return new InternalScans(json.getString("floor_id"), cartesians(json.getJSONArray("cartesians")));
        }
    }
}
