/*
 * Immutable building description put together through the nested Builder. Each setter stores one
 * value and returns the same builder for chaining, and build hands the builder to the private
 * constructor, which copies its current values. Fields that are never set stay null, rotation
 * defaults to 0, and customFields defaults to an empty map.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Collections;
import java.util.Map;

public class Building {
    private final String identifier;
    private final Coordinate center;
    private final Dimensions dimensions;
    private final double rotation;
    /**
     * Stored as the same reference the builder held, so later changes to the caller's map show
     * through getCustomFields.
     */
    private final Map<String, Object> customFields;

    private Building(Builder builder) {
        identifier = builder.identifier;
        center = builder.center;
        dimensions = builder.dimensions;
        rotation = builder.rotation;
        customFields = builder.customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Coordinate getCenter() {
        return center;
    }

    public Dimensions getDimensions() {
        return dimensions;
    }

    /** Degrees clockwise from north of the building's y axis. */
    public double getRotation() {
        return rotation;
    }

    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    public static final class Builder {
        private String identifier;
        private Coordinate center;
        private Dimensions dimensions;
        private double rotation;
        /**
         * Starting empty means getCustomFields returns a map rather than null when the setter is
         * never called; passing null to customFields still gives null. Collections.emptyMap is
         * immutable, so nothing can be added to this default.
         */
        private Map<String, Object> customFields = Collections.emptyMap();

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder center(Coordinate center) {
            this.center = center;
            return this;
        }

        public Builder dimensions(Dimensions dimensions) {
            this.dimensions = dimensions;
            return this;
        }

        public Builder rotation(double rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder customFields(Map<String, Object> customFields) {
            this.customFields = customFields;
            return this;
        }

        /**
         * Each call reads the builder's values at that moment, so one builder can produce several
         * Buildings that share the same Coordinate, Dimensions and map objects.
         */
        public Building build() {
            return new Building(this);
        }
    }
}
