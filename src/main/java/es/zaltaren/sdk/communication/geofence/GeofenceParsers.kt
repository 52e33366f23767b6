/*
 * Turns JSON text into InternalGeofence objects. GeofenceListParser reads the "data" field of a
 * response and passes it as a string to ListParser together with a GeofenceParser for the entries.
 * GeofenceParser builds each geofence through InternalGeofence.Builder. The outline comes from the
 * "geometric" array, and dates and custom fields go through their own parsers, which each
 * GeofenceParser instance keeps.
 */
package es.zaltaren.sdk.communication.geofence

import es.zaltaren.sdk.communication.parsers.CustomFields.CustomFieldsParser
import es.zaltaren.sdk.communication.parsers.DateFormats
import es.zaltaren.sdk.communication.parsers.JsonUtils
import es.zaltaren.sdk.communication.parsers.ListParser
import es.zaltaren.sdk.communication.parsers.Parser
import es.zaltaren.sdk.model.cartography.internal.InternalGeofence
import es.zaltaren.sdk.model.location.Coordinate
import org.json.JSONObject

class GeofenceParsers {
    class GeofenceParser: Parser<InternalGeofence> {
        private val dateParser = DateFormats.DateParser()
        private val customFieldsParser = CustomFieldsParser()

        /**
         * Each element of "geometric" must itself be an array: its items 0 and 1 become the two
         * Coordinate arguments in that order, so [[40.1, -3.7]] gives one Coordinate(40.1, -3.7).
         * A missing key gives an empty list rather than an error.
         */
        private fun parseCoordinates(obj: JSONObject): List<Coordinate> {
            val coordinates: MutableList<Coordinate> = mutableListOf()
            if (!obj.has("geometric")) {
                return emptyList()
            }
            val coordinatesArray = obj.getJSONArray("geometric")
            for (i in 0 until coordinatesArray.length()) {
                val coordinate = coordinatesArray.getJSONArray(i)
                coordinates.add(
                    Coordinate(
                        coordinate.getDouble(0),
                        coordinate.getDouble(1)
                    )
                )
            }
            return coordinates
        }

        override fun parse(data: String?): InternalGeofence? {
            // Null or empty input returns null before any parsing; any other text that is not a
            // JSON object makes the JSONObject constructor throw.
            if (data == null || data.isEmpty()) {
                return null
            }
            val obj = JSONObject(data)
            return InternalGeofence.Builder()
                .coordinates(parseCoordinates(obj))
                .identifier(JsonUtils.getString(obj, "id"))
                .updatedAt(dateParser.parse(JsonUtils.getString(obj, "updated_at", null)))
                .createdAt(dateParser.parse(JsonUtils.getString(obj, "created_at", null)))
                .customFields(customFieldsParser.parseCustomFields(JsonUtils.getString(obj, "custom_fields", null)))
                .name(JsonUtils.getString(obj,"name"))
                .code(JsonUtils.getString(obj,"code"))
                .description(JsonUtils.getString(obj,"description"))
                .infoHtml(JsonUtils.getString(obj,"description"))
                .buildingIdentifier(JsonUtils.getString(obj,"building_id"))
                .floorIdentifier(JsonUtils.getString(obj,"level_id"))
                .build() as InternalGeofence
        }
    }

    class GeofenceListParser: Parser<List<InternalGeofence>> {
        override fun parse(data: String?): List<InternalGeofence>? {
            if (data.isNullOrEmpty()) {
                return null
            }
            val obj = JSONObject(data)
            return ListParser(GeofenceParser()).parseList(JsonUtils.getString(obj, "data"))
        }
    }
}
