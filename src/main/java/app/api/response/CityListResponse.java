/*
 * Builds the city list from one of two reply layouts. The list starts empty, so an error reply, or
 * a reply with neither key, yields an empty list.
 */
package app.api.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.City;

public class CityListResponse extends BaseResponse {

	private List<City> cities;
	
	public CityListResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		setCities(Collections.synchronizedList(new ArrayList<City>(0)));
		if (getStatus() == 0) {
			// "illist" is checked first, so a reply that carries both keys is read only through
			// "illist".
			if (jResponse.has("illist")) {
				JSONArray jList = jResponse.getJSONArray("illist");
				for (int i = 0; i < jList.length(); i++) {
					JSONObject jItem = jList.getJSONObject(i);
					
					City city = new City();
					city.setId(jItem.getString("id"));
					// In this layout the id doubles as the plate number: an item {"id":"07"} sets
					// both id and plateNumber to "07".
					city.setPlateNumber(jItem.getString("id"));
					city.setName(jItem.getString("name"));
					city.setLatitude(jItem.getDouble("latitude"));
					city.setLongitude(jItem.getDouble("longitude"));
					
					cities.add(city);
				}
			} else if (jResponse.has("cities")) {
				// This layout has its own plateNumber field but no coordinates, so latitude and
				// longitude are left unset.
				JSONArray jList = jResponse.getJSONArray("cities");
				for (int i = 0; i < jList.length(); i++) {
					JSONObject jItem = jList.getJSONObject(i);
					
					City city = new City();
					city.setId(jItem.getString("id"));
					city.setPlateNumber(jItem.getString("plateNumber"));
					city.setName(jItem.getString("name"));
					
					cities.add(city);
				}
			}
		}
	}

	public List<City> getCities() {
		return this.cities;
	}
	
	public void setCities(List<City> cities) {
		this.cities = cities;
	}

}
