/*
 * Parses a server reply listing appointments into Appointment objects after BaseResponse has read
 * the shared status fields. The list is created empty before the status check, so an error reply
 * still yields an empty, non-null list. On success each element of the "appointments" array is
 * mapped field by field and appended in array order.
 */
package app.api.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.Appointment;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentState;

public class AppointmentsResponse extends BaseResponse {

	/**
	 * Held in a synchronized list wrapper and replaced as a whole by setAppointments.
	 */
	private List<Appointment> appointments;

	public AppointmentsResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		// Created before the status check so that getAppointments never returns null for a reply
		// parsed here, even on error.
		setAppointments(Collections.synchronizedList(new ArrayList<Appointment>(0)));
		if (getStatus() == 0) {
			// getJSONArray throws JSONException when the key is absent, so a success reply must
			// carry this array.
			JSONArray jList = jResponse.getJSONArray("appointments");
			for (int i = 0; i < jList.length(); i++) {
				JSONObject jItem = jList.getJSONObject(i);
				
				Appointment appointment = new Appointment();
				appointment.setId(jItem.getString("id"));
				appointment.setAppointmentId(jItem.getString("appointmentId"));
				// checkinStatus is an index into EAppointmentState's declared constants: 0 picks
				// the first constant and 2 picks the third. A value outside that range throws
				// ArrayIndexOutOfBoundsException rather than JSONException.
				appointment.setCheckinState(EAppointmentState.class.getEnumConstants()[jItem.getInt("checkinStatus")]);
				appointment.setHospitalName(jItem.getString("hospitalName"));
				appointment.setDepartmentName(jItem.getString("departmentName"));
				appointment.setBuildingIdentifier(jItem.getString("buildingIdentifier"));
				appointment.setRoomId(jItem.getString("roomId"));
				appointment.setVenueId(jItem.getString("venueId"));
				appointment.setDoctorFullName(jItem.getString("doctorFullName"));
				// Any key missing among these getters aborts the whole constructor with
				// JSONException, so one bad item discards the entire list.
				appointment.setAppointmentTime(jItem.getLong("appointmentTime"));
				appointment.setHospitalLatitude(jItem.getDouble("hospitalLatitude"));
				appointment.setHospitalLongitude(jItem.getDouble("hospitalLongitude"));
				appointment.setMedulaNo(jItem.getString("medulaNo"));
				appointment.setReceptionNo(jItem.getString("receptionNo"));
				
				appointments.add(appointment);
			}
		}
	}

	public List<Appointment> getAppointments() {
		return this.appointments;
	}

	public void setAppointments(List<Appointment> appointments) {
		this.appointments = appointments;
	}

}
