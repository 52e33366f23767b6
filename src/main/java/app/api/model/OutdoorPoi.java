/*
 * Holds one outdoor point of interest as plain serializable data: id, name, coordinates, phone,
 * address, district and neighbourhood names and a distance. Getters and setters pass values
 * through unchanged, and the distance is stored as given, not computed here from the coordinates.
 */
package app.api.model;

import java.io.Serializable;

/**
 * Outdoor point of interest (pharmacy), built by PoiListResponse
 */
public class OutdoorPoi implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading earlier serialized instances.
     */
    private static final long serialVersionUID = 1L;

    /**
     * POI id
     */
    private String id;
    /**
     * Name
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
    /**
     * Phone number
     */
    private String phone;
    /**
     * Address
     */
    private String address;
    /**
     * District name
     */
    private String ilceAdi;
    /**
     * Neighbourhood name
     */
    private String mahalleAdi;
    /**
     * Distance in metres
     */
    private int distance;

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
     * 0.0 when never set, like a real zero coordinate.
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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returned exactly as set, with no formatting.
     */
    public String getIlceAdi() {
        return ilceAdi;
    }

    public void setIlceAdi(String ilceAdi) {
        this.ilceAdi = ilceAdi;
    }

    public String getMahalleAdi() {
        return mahalleAdi;
    }

    public void setMahalleAdi(String mahalleAdi) {
        this.mahalleAdi = mahalleAdi;
    }

    /**
     * 0 when never set, which reads the same as a zero distance; as an int it holds whole metres
     * only.
     */
    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
