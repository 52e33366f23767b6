/*
 * Reads two objects from a successful reply: settings from "initDTO" into a ZaltarenConfig, and
 * the hospital record from "hospitalDTO" into a Hospital. Both stay null when the status is not 0,
 * so callers must check the status before using either getter.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.Hospital;
import app.api.model.ZaltarenConfig;

public class HospitalInfoResponse extends BaseResponse {

	private ZaltarenConfig zaltarenConfig;
	private Hospital hospital;

	public HospitalInfoResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		
		if (getStatus() == 0) {
			// Both initDTO and hospitalDTO are required, and either one missing throws
			// JSONException out of the constructor.
			JSONObject jInitDTO = jResponse.getJSONObject("initDTO");
			// The field is assigned directly and then filled through the getter, which returns
			// this same instance.
			zaltarenConfig = new ZaltarenConfig();
			getZaltarenConfig().setLbKey(jInitDTO.getString("lbKey"));
			getZaltarenConfig().setZaltarenUser(jInitDTO.getString("zaltarenUser"));
			getZaltarenConfig().setZaltarenPass(jInitDTO.getString("zaltarenPass"));
			
			JSONObject jHospitalDTO = jResponse.getJSONObject("hospitalDTO");
			hospital = new Hospital();
			getHospital().setId(jHospitalDTO.getString("id"));
			getHospital().setCode(jHospitalDTO.getString("code"));
			getHospital().setName(jHospitalDTO.getString("name"));
			getHospital().setLatitude(jHospitalDTO.getDouble("latitude"));
			getHospital().setLongitude(jHospitalDTO.getDouble("longitude"));
			getHospital().setAddress(jHospitalDTO.getString("address"));
			getHospital().setProfile(jHospitalDTO.getString("profile"));
			getHospital().setCity(jHospitalDTO.getString("city"));
			getHospital().setCounty(jHospitalDTO.getString("county"));
			getHospital().setDistrict(jHospitalDTO.getString("district"));
			getHospital().setDescription(jHospitalDTO.getString("description"));
			getHospital().setPhone(jHospitalDTO.getString("phone"));
			// buildingIdentifier is optional and falls back to the code set earlier, so setCode
			// must run first. For example, a hospitalDTO with code "H1" and no buildingIdentifier
			// gets "H1".
			getHospital().setBuildingIdentifier(jHospitalDTO.optString("buildingIdentifier", getHospital().getCode()));
		}
	}

	public Hospital getHospital() {
		return hospital;
	}

	public ZaltarenConfig getZaltarenConfig() {
		return zaltarenConfig;
	}

}
