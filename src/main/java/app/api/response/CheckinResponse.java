/*
 * Reads the check-in result from the nested "checkinResponse" object of a successful reply. When
 * the reply fails or lacks that object, all four fields stay null.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinResponse extends BaseResponse {

	private String medulaNo;
	private String receptionNo;
	private String doctorName;
	private String roomName;

	public CheckinResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		if (getStatus() == 0)
			if (jResponse.has("checkinResponse")) {
				JSONObject jCheckinResponse = jResponse.getJSONObject("checkinResponse");
				// receptionNo and medulaNo are required and throw JSONException when absent, while
				// doctorName and roomName default to "".
				this.receptionNo = jCheckinResponse.getString("receptionNo");
				this.medulaNo = jCheckinResponse.getString("medulaNo");
				this.doctorName = jCheckinResponse.optString("doctorName", "");
				this.roomName = jCheckinResponse.optString("roomName", "");
			}
	}

	public String getMedulaNo() {
		return this.medulaNo;
	}

	public String getReceptionNo() {
		return this.receptionNo;
	}

	public String getDoctorName() {
		return this.doctorName;
	}

	public String getRoomName() {
		return this.roomName;
	}

}
