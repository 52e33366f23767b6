/*
 * Parses a building JSON object into a Building through its Builder, reading the identifier,
 * centre, dimensions, rotation and custom fields.
 */
package es.zaltaren.sdk.communication.remote.parsers.cartography;

import es.zaltaren.sdk.communication.parsers.CustomFields;
import es.zaltaren.sdk.communication.parsers.JsonUtils;
import es.zaltaren.sdk.communication.parsers.Parser;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.Dimensions;
import es.zaltaren.sdk.model.location.Coordinate;

import org.json.JSONException;
import org.json.JSONObject;

public final class BuildingParsers {
    private BuildingParsers() {
    }

    /** {"id", "name", "center":{"lat","lng"}, "dimensions":{"width","height"}, "rotation", "custom_fields"}. */
    public static final class BuildingParser implements Parser<Building> {
        @Override
        public Building parse(String string) throws JSONException {
            JSONObject json = new JSONObject(string);
            // center and dimensions must be JSON objects; getJSONObject throws JSONException when
            // either is missing or of another type.
            JSONObject center = json.getJSONObject("center");
            JSONObject dimensions = json.getJSONObject("dimensions");
            // id, lat, lng, width and height are required. rotation defaults to 0 when it is
            // missing or not a number. A missing or null custom_fields ends up as an empty map.
            return new Building.Builder()
                    .identifier(json.getString("id"))
                    .center(new Coordinate(center.getDouble("lat"), center.getDouble("lng")))
                    .dimensions(new Dimensions(dimensions.getDouble("width"), dimensions.getDouble("height")))
                    .rotation(json.optDouble("rotation", 0))
                    .customFields(CustomFields.CustomFieldsParser.parseFields(
                            JsonUtils.optString(json, "custom_fields", null)))
                    .build();
        }
    }
}
