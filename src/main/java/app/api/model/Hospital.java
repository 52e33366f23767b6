/*
 * Holds one hospital's details as plain serializable data: identifiers, name, coordinates,
 * address, profile image, location names, description, phone and the indoor building identifier.
 * Every field has a getter and setter that pass the value through with no checks or derived
 * values, so unset references stay null and unset coordinates stay 0.0. Appointment carries a
 * building identifier field of the same name, and CartographyManager.loadBuilding takes a building
 * identifier string.
 */
package app.api.model;

import java.io.Serializable;

/**
 * Hospital information, built by HospitalInfoResponse
 */
public class Hospital implements Serializable {

    /**
     * Fixed serialization version; changing it breaks reading instances serialized with the old
     * value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Hospital id
     */
    private String id;
    /**
     * Hospital code
     */
    private String code;
    /**
     * Hospital name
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
     * Address
     */
    private String address;
    /**
     * Profile (image) of the hospital
     */
    private String profile;
    /**
     * City
     */
    private String city;
    /**
     * County
     */
    private String county;
    /**
     * District
     */
    private String district;
    /**
     * Description
     */
    private String description;
    /**
     * Phone number
     */
    private String phone;
    /**
     * Indoor building identifier of the hospital building
     */
    private String buildingIdentifier;

    /**
     * Id and code are separate strings set independently; nothing here keeps them consistent with
     * each other.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * 0.0 when never set; a missing position reads as a real coordinate, so callers can not tell
     * the two apart.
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the profile value as stored; this class does not load or check the image it names.
     */
    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public void setBuildingIdentifier(String buildingIdentifier) {
        this.buildingIdentifier = buildingIdentifier;
    }
}
