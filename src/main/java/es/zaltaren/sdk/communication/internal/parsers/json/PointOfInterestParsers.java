/*
 * Builds Poi values from POI JSON for both indoor and exterior points. The static parse reads the
 * position into a Point and the other fields into a Poi.Builder; the exterior flag only relaxes
 * floor_id and the cartesian x/y. IndoorPoiParser, like ExteriorPoiParser, only chooses the flag.
 */
package es.zaltaren.sdk.communication.internal.parsers.json;

import es.zaltaren.sdk.communication.parsers.CustomFields;
import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.cartography.Poi;
import es.zaltaren.sdk.model.cartography.PoiCategory;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointOfInterestParsers {
    private PointOfInterestParsers() {
    }

    /**
     * {"id","name","project_id","category_id","position":{"floor_id","lat","lng","x","y"},"custom_fields"};
     * the category carries only its id until it is joined with the fetched categories. An exterior
     * POI may leave out floor_id, x and y.
     */
    static Poi parse(String string, boolean exterior) throws JSONException {
        JSONObject json = new JSONObject(string);
        // position, lat and lng are required for every POI; getJSONObject and getDouble throw
        // JSONException when any of them is missing.
        JSONObject position = json.getJSONObject("position");
        // For exterior POIs a missing or JSON-null floor_id becomes null. The cartesian coordinate
        // is null only when x is missing or null, so an exterior POI that has x but no y still
        // throws. Indoor POIs need every field.
        Point point = new Point(json.getString("project_id"),
                exterior ? JsonUtils.optString(position, "floor_id", null) : position.getString("floor_id"),
                new Coordinate(position.getDouble("lat"), position.getDouble("lng")),
                exterior && position.isNull("x") ? null
                        : new CartesianCoordinate(position.getDouble("x"), position.getDouble("y")));
        // The category holds only the id, with its other five fields null. A missing or null
        // custom_fields gives null from optString, and parseFields turns that into an empty map.
        return new Poi.Builder()
                .identifier(json.getString("id"))
                .category(new PoiCategory(json.getString("category_id"), null, null, null, null, null))
                .position(point)
                .customFields(CustomFields.CustomFieldsParser.parseFields(
                        JsonUtils.optString(json, "custom_fields", null)))
                .build();
    }

    public static final class IndoorPoiParser implements Parser<Poi> {
        @Override
        public Poi parse(String string) throws JSONException {
            return PointOfInterestParsers.parse(string, false);
        }
    }
}
