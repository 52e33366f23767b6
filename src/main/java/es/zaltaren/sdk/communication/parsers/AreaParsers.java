/*
 * Parses an event's conversion area JSON into a Circle. The centre is a Point built from the floor
 * id and both the geographic and the cartesian position.
 */
package es.zaltaren.sdk.communication.parsers;

import es.zaltaren.sdk.model.cartography.Circle;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

public final class AreaParsers {
    private AreaParsers() {
    }

    public static final class AreaParser {

        /** An event's conversion_area: floor_id, georeferences lat/lng, cartesians x/y, radius. */
        public static Circle parseArea(String json) throws JSONException {
            JSONObject area = new JSONObject(json);
            JSONObject geo = area.getJSONObject("georeferences");
            JSONObject xy = area.getJSONObject("cartesians");
            // The point has no project id. Every key, including both nested objects, is required,
            // so any missing key throws JSONException.
            Point center = new Point(null, area.getString("floor_id"),
                    new Coordinate(geo.getDouble("lat"), geo.getDouble("lng")),
                    new CartesianCoordinate(xy.getDouble("x"), xy.getDouble("y")));
            // The radius is read as a double and narrowed to float.
            return new Circle(center, (float) area.getDouble("radius"));
        }
    }
}
