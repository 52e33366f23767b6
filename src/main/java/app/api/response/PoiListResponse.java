/*
 * Maps the "poilist" array of a successful reply into OutdoorPoi objects in array order. The list
 * starts empty, so an error reply leaves it empty.
 */
package app.api.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.model.OutdoorPoi;

public class PoiListResponse extends BaseResponse {

	private List<OutdoorPoi> pois;
	
	public PoiListResponse(JSONObject jResponse) throws JSONException {
		super(jResponse);
		setPois(Collections.synchronizedList(new ArrayList<OutdoorPoi>(0)));
		if (getStatus() == 0) {
			JSONArray jList = jResponse.getJSONArray("poilist");
			for (int i = 0; i < jList.length(); i++) {
				JSONObject jItem = jList.getJSONObject(i);
				
				OutdoorPoi poi = new OutdoorPoi();
				poi.setId(jItem.getString("id"));
				poi.setName(jItem.getString("name"));
				poi.setLatitude(jItem.getDouble("latitude"));
				poi.setLongitude(jItem.getDouble("longitude"));
				poi.setPhone(jItem.getString("phone"));
				poi.setAddress(jItem.getString("address"));
				// ilceAdi and mahalleAdi are required strings like the others, and any missing key
				// aborts the whole list.
				poi.setIlceAdi(jItem.getString("ilceAdi"));
				poi.setMahalleAdi(jItem.getString("mahalleAdi"));
				// distance arrives as a double and is truncated toward zero into an int: 152.9
				// becomes 152 and -0.5 becomes 0. Values above the int range clamp to
				// Integer.MAX_VALUE, following Java's double-to-int rule.
				poi.setDistance(Double.valueOf(jItem.getDouble("distance")).intValue());
				
				pois.add(poi);
			}
		}
	}

	public List<OutdoorPoi> getPois() {
		return this.pois;
	}

	public void setPois(List<OutdoorPoi> pois) {
		this.pois = pois;
	}

}
