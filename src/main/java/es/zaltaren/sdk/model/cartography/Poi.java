/*
 * Immutable point of interest built through the nested Builder. The floor and coordinate getters
 * forward to the POI's Point, so the position is held in one place. equals and hashCode use only
 * the identifier, so two POIs that share an identifier but differ in category or position count as
 * one in a set or as a map key. Builder(Poi) starts from an existing POI, so a few fields can be
 * changed before a new one is built.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.Coordinate;

import java.util.Map;

/** A point of interest; equal when the identifiers are. */
public class Poi {
    private final String identifier;
    private final PoiCategory category;
    private final Point position;
    private final Map<String, Object> customFields;

    private Poi(Builder builder) {
        identifier = builder.identifier;
        category = builder.category;
        position = builder.position;
        customFields = builder.customFields;
    }

    public String getIdentifier() {
        return identifier;
    }

    public PoiCategory getCategory() {
        return category;
    }

    public Point getPosition() {
        return position;
    }

    /**
     * Throws NullPointerException if the POI was built without a position; the same holds for
     * getCoordinate.
     */
    public String getFloorIdentifier() {
        return position.getFloorIdentifier();
    }

    public Coordinate getCoordinate() {
        return position.getCoordinate();
    }

    /** Names per language ("TR", "EN") and search words ("keywords_" + locale). */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Only the identifier counts, and a null identifier on this POI throws NullPointerException
     * here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Poi && identifier.equals(((Poi) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    public static final class Builder {
        private String identifier;
        private PoiCategory category;
        private Point position;
        /**
         * Unlike Building.Builder there is no default, so a POI built without customFields returns
         * null from getCustomFields.
         */
        private Map<String, Object> customFields;

        public Builder() {
        }

        /**
         * All four values are shared references, so the copy uses the very same category, position
         * and custom map objects as the source POI.
         */
        public Builder(Poi poi) {
            identifier = poi.identifier;
            category = poi.category;
            position = poi.position;
            customFields = poi.customFields;
        }

        public Builder identifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public Builder category(PoiCategory category) {
            this.category = category;
            return this;
        }

        public Builder position(Point position) {
            this.position = position;
            return this;
        }

        public Builder customFields(Map<String, Object> customFields) {
            this.customFields = customFields;
            return this;
        }

        public Poi build() {
            return new Poi(this);
        }
    }
}
