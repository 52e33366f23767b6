/*
 * Geofence implementation that carries a geofence's full record: identifier, name, code,
 * description, HTML info, creation and update dates, and custom fields, plus the building and
 * floor it belongs to. Its outline is held twice, as geographic coordinates in a public field and
 * as building Points returned by getPolygonPoints. The two lists are set independently and nothing
 * here keeps them in step. Instances come only from the Builder. Its copy constructor lets code
 * start from an existing geofence, change some fields and build a new instance, while the original
 * stays as it was.
 */
package es.zaltaren.sdk.model.cartography.internal;

import es.zaltaren.sdk.model.cartography.Geofence;
import es.zaltaren.sdk.model.cartography.Point;
import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class InternalGeofence implements Geofence {
    /**
     * The geographic list is not part of the Geofence interface, so reading it needs the
     * InternalGeofence type.
     */
    public final List<Coordinate> coordinates;
    public final String identifier;
    public final String name;
    public final String code;
    public final String description;
    public final String infoHtml;
    /**
     * Date objects are mutable and both dates are stored by reference, so changing a Date after
     * passing it to the builder also changes this geofence's value.
     */
    public final Date createdAt;
    public final Date updatedAt;
    public final Map<String, Object> customFields;
    private final String buildingIdentifier;
    private final String floorIdentifier;
    /**
     * Returned exactly as stored; it is null when the builder never set it.
     */
    private final List<Point> polygonPoints;

    private InternalGeofence(Builder b) {
        coordinates = b.coordinates;
        identifier = b.identifier;
        name = b.name;
        code = b.code;
        description = b.description;
        infoHtml = b.infoHtml;
        createdAt = b.createdAt;
        updatedAt = b.updatedAt;
        customFields = b.customFields;
        buildingIdentifier = b.buildingIdentifier;
        floorIdentifier = b.floorIdentifier;
        polygonPoints = b.polygonPoints;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    @Override
    public List<Point> getPolygonPoints() {
        return polygonPoints;
    }

    public static final class Builder {
        private List<Coordinate> coordinates;
        private String identifier;
        private String name;
        private String code;
        private String description;
        private String infoHtml;
        private Date createdAt;
        private Date updatedAt;
        private Map<String, Object> customFields;
        private String buildingIdentifier;
        private String floorIdentifier;
        private List<Point> polygonPoints;

        /**
         * Every field starts null, so a geofence built from a fresh builder has null lists,
         * strings, dates and map.
         */
        public Builder() {
        }

        /**
         * Copies all twelve values by reference, including the private building, floor and polygon
         * fields, which the nested class can read because it is declared inside InternalGeofence.
         */
        public Builder(InternalGeofence g) {
            coordinates = g.coordinates;
            identifier = g.identifier;
            name = g.name;
            code = g.code;
            description = g.description;
            infoHtml = g.infoHtml;
            createdAt = g.createdAt;
            updatedAt = g.updatedAt;
            customFields = g.customFields;
            buildingIdentifier = g.buildingIdentifier;
            floorIdentifier = g.floorIdentifier;
            polygonPoints = g.polygonPoints;
        }

        public Builder coordinates(List<Coordinate> coordinates) {
            this.coordinates = coordinates;
            return this;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder code(String code) {
            this.code = code;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder infoHtml(String infoHtml) {
            this.infoHtml = infoHtml;
            return this;
        }

        public Builder createdAt(Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public Builder updatedAt(Date updatedAt) {
            this.updatedAt = updatedAt;
            return this;
        }

        public Builder customFields(Map<String, Object> customFields) {
            this.customFields = customFields;
            return this;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        public Builder floorIdentifier(String floorIdentifier) {
            this.floorIdentifier = floorIdentifier;
            return this;
        }

        public Builder polygonPoints(List<Point> polygonPoints) {
            this.polygonPoints = polygonPoints;
            return this;
        }

        /**
         * Declared to return Geofence, so callers that need the public fields, such as coordinates
         * or identifier, must cast the result to InternalGeofence.
         */
        public Geofence build() {
            return new InternalGeofence(this);
        }
    }
}
