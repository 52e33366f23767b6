/*
 * Holds one city as plain serializable data: its code, plate number, name and coordinates, each
 * read and written through a getter and setter that pass the value through unchanged.
 */
package app.api.model;

import java.io.Serializable;

/**
 * City, built by CityListResponse
 */
public class City implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading instances serialized earlier.
     */
    private static final long serialVersionUID = 1L;

    /**
     * City code
     */
    private String id;
    /**
     * Plate number
     */
    private String plateNumber;
    /**
     * City name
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

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 0.0 when never set, which can not be told apart from a real zero coordinate.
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
