/*
 * Carries one appointment of the subscriber as plain data: the record and check-in identifiers,
 * the check-in state, hospital, department, doctor and room names, indoor building, room and venue
 * identifiers, the hospital coordinates, the appointment time and two service numbers. Each field
 * has a getter and setter that pass the value through untouched, with no checks or derived values.
 * Fields never set keep Java defaults, null for references and 0 for numbers, except roomName,
 * which starts as an empty string.
 */
package app.api.model;

import java.io.Serializable;

import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;

/**
 * Appointment of the subscriber, built by AppointmentsResponse
 */
public class Appointment implements Serializable {

    /**
     * Fixed serialization version; changing it makes instances serialized with the old value fail
     * to read back with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Record id
     */
    private String id;
    /**
     * Appointment id used by check-in
     */
    private String appointmentId;
    /**
     * Check-in state
     */
    private EAppointmentState checkinState;
    /**
     * Hospital name
     */
    private String hospitalName;
    /**
     * Department name
     */
    private String departmentName;
    /**
     * Indoor building identifier of the hospital
     */
    private String buildingIdentifier;
    /**
     * Indoor POI identifier of the room
     */
    private String roomId;
    /**
     * Indoor POI identifier of the venue (department)
     */
    private String venueId;
    /**
     * Doctor's full name
     */
    private String doctorFullName;
    /**
     * Room name, given by the check-in response (empty until then)
     */
    private String roomName = "";
    /**
     * Appointment time in milliseconds
     */
    private long appointmentTime;
    /**
     * Latitude of the hospital
     */
    private double hospitalLatitude;
    /**
     * Longitude of the hospital
     */
    private double hospitalLongitude;
    /**
     * Medula number
     */
    private String medulaNo;
    /**
     * Reception number
     */
    private String receptionNo;

    public String getId() {
        return id;
    }

    /**
     * Stores the value as given, with no check for null or for duplicates among other
     * appointments.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    /**
     * Null until setCheckinState is called, so code comparing states must allow for that.
     */
    public EAppointmentState getCheckinState() {
        return checkinState;
    }

    public void setCheckinState(EAppointmentState checkinState) {
        this.checkinState = checkinState;
    }

    public String getHospitalName() {
        return hospitalName;
    }

    public void setHospitalName(String hospitalName) {
        this.hospitalName = hospitalName;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public String getBuildingIdentifier() {
        return buildingIdentifier;
    }

    public void setBuildingIdentifier(String buildingIdentifier) {
        this.buildingIdentifier = buildingIdentifier;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public String getDoctorFullName() {
        return doctorFullName;
    }

    public void setDoctorFullName(String doctorFullName) {
        this.doctorFullName = doctorFullName;
    }

    /**
     * Returns an empty string, not null, when the room name was never set; setRoomName(null) would
     * still store null.
     */
    public String getRoomName() {
        return roomName;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    /**
     * 0 when never set, since the field is a primitive long.
     */
    public long getAppointmentTime() {
        return appointmentTime;
    }

    public void setAppointmentTime(long appointmentTime) {
        this.appointmentTime = appointmentTime;
    }

    /**
     * 0.0 when never set, which is itself a valid coordinate, so a missing position can not be
     * told apart from one on the equator; the longitude getter below behaves the same.
     */
    public double getHospitalLatitude() {
        return hospitalLatitude;
    }

    public void setHospitalLatitude(double hospitalLatitude) {
        this.hospitalLatitude = hospitalLatitude;
    }

    public double getHospitalLongitude() {
        return hospitalLongitude;
    }

    public void setHospitalLongitude(double hospitalLongitude) {
        this.hospitalLongitude = hospitalLongitude;
    }

    public String getMedulaNo() {
        return medulaNo;
    }

    public void setMedulaNo(String medulaNo) {
        this.medulaNo = medulaNo;
    }

    public String getReceptionNo() {
        return receptionNo;
    }

    public void setReceptionNo(String receptionNo) {
        this.receptionNo = receptionNo;
    }
}
