/*
 * Immutable position record used by POIs, route steps, route nodes, geofences and device
 * locations, holding building and floor identifiers next to a geographic Coordinate and a
 * building-frame CartesianCoordinate. Location treats a null building identifier as outdoors, and
 * RouteStep compares floor identifiers to detect a floor change, so these identifiers carry
 * meaning beyond display.
 */
package es.zaltaren.sdk.model.cartography;

import es.zaltaren.sdk.model.location.CartesianCoordinate;
import es.zaltaren.sdk.model.location.Coordinate;

/** A place in a building: floor, geographic and cartesian position. */
public class Point {
    private final String buildingIdentifier;
    private final String floorIdentifier;
    private final Coordinate coordinate;
    private final CartesianCoordinate cartesianCoordinate;

    public Point(String buildingIdentifier, String floorIdentifier, Coordinate coordinate,
            CartesianCoordinate cartesianCoordinate) {
        this.buildingIdentifier = buildingIdentifier;
        this.floorIdentifier = floorIdentifier;
        this.coordinate = coordinate;
        this.cartesianCoordinate = cartesianCoordinate;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public String getFloorIdentifier() {
        return floorIdentifier;
    }

    public Coordinate getCoordinate() {
        return coordinate;
    }

    public CartesianCoordinate getCartesianCoordinate() {
        return cartesianCoordinate;
    }
}
