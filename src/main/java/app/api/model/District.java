/*
 * Holds one district of a city as plain serializable data, its code, name and coordinates, with
 * getters and setters that pass values through unchanged.
 */
package app.api.model;

import java.io.Serializable;

/**
 * District of a city, built by DistrictListResponse
 */
public class District implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * District code
     */
    private String id;
    /**
     * District name
     */
    private String name;
    /**
     * Latitude
     */
    private double latitude;
    /**
     * Longitude
     */
    private double longitude;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 0.0 when never set, the same as a real zero coordinate.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
