/*
 * Maps the "ilcelist" array of a successful reply into District objects in array order. The list
 * starts empty, so an error reply gives an empty list rather than null.
 */
package app.api.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.District;

public class DistrictListResponse extends BaseResponse {

	private List<District> districts;
	
	public DistrictListResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		setDistricts(Collections.synchronizedList(new ArrayList<District>(0)));
		if (getStatus() == 0) {
			// Unlike in CityListResponse, the array key is required here, and its absence throws
			// JSONException.
			JSONArray jList = jResponse.getJSONArray("ilcelist");
			for (int i = 0; i < jList.length(); i++) {
				JSONObject jItem = jList.getJSONObject(i);
				
				District district = new District();
				district.setId(jItem.getString("id"));
				district.setName(jItem.getString("name"));
				// If one item lacks coordinates, the whole parse is aborted.
				district.setLatitude(jItem.getDouble("latitude"));
				district.setLongitude(jItem.getDouble("longitude"));
				
				districts.add(district);
			}
		}
	}

	public List<District> getDistricts() {
		return this.districts;
	}

	public void setDistricts(List<District> districts) {
		this.districts = districts;
	}

}
