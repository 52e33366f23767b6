/*
 * Immutable floor record that ties a floor identifier to its building's identifier, its level
 * number and the URL of its map. That URL may be relative and is resolved against the SDK base
 * when URL.asStringURL is called.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.URL;

public class Floor {
    private final String identifier;
    private final String buildingIdentifier;
    private final int level;
    private final URL mapUrl;

    public Floor(String identifier, String buildingIdentifier, int level, URL mapUrl) {
        this.identifier = identifier;
        this.buildingIdentifier = buildingIdentifier;
        this.level = level;
        this.mapUrl = mapUrl;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public int getLevel() {
        return level;
    }

    public URL getMapUrl() {
        return mapUrl;
    }
}
