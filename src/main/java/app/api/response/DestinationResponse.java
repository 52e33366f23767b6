/*
 * Extracts a destination string from a successful reply, and it stays null otherwise. The
 * "kioskDTO" value is itself a JSON-encoded string, so it is parsed a second time. Its building,
 * med and sit keys must exist, or JSONException is thrown.
 */
package app.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class DestinationResponse extends BaseResponse {

    private String destination;

    public DestinationResponse(JSONObject jResponse) throws JSONException {
        super(jResponse);
        if (getStatus() == 0) {
            JSONObject jKioskDTO = new JSONObject(jResponse.getString("kioskDTO"));
            String building = jKioskDTO.getString("building");
            this.destination = jKioskDTO.getString("destination");
            String med = jKioskDTO.getString("med");
            String sit = jKioskDTO.getString("sit");
        }
    }

    public String getDestination() {
        return destination;
    }

}
