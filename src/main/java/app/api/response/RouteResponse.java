/*
 * Reads the distance and duration from the "rota" object of a successful reply. It formats the
 * distance for display with localized unit labels taken from the supplied Context.
 */
package app.api.response;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import tr.gov.dalrolix.kayserisehirhastanesi.R;

public class RouteResponse extends BaseResponse {

    private long distance;
    private long duration;
    /**
     * Used for resource lookup in getDistanceText, so it must be non-null whenever that method is
     * called.
     */
    private Context context;

    public RouteResponse(Context context, JSONObject jResponse) throws JSONException {
        super(jResponse);

        this.context = context;
        if (getStatus() == 0) {
            JSONObject jRota = jResponse.getJSONObject("rota");
            // distance is a string that must hold a whole number, because "1250.5" would throw
            // NumberFormatException.
            setDistance(Long.valueOf(jRota.getString("distance")));
            // durationwithtmc may hold a fraction, which is truncated: "95.8" becomes 95.
            setDuration(Double.valueOf(jRota.getString("durationwithtmc")).longValue());
        }
    }

    public long getDuration() {
        return this.duration;
    }

    public String getDistanceText() {
        String distanceTxt = "";

        // Integer division drops the remainder: 1999 gives "1" with the km label, and 999 gives
        // "999" with the meter label. Before any distance is set it is 0, which gives "0" with the
        // meter label.
        if (distance >= 1000)
            distanceTxt = (distance / 1000) + " " + context.getResources().getString(R.string.info_text_km);
        else
            distanceTxt = distance + " " + context.getResources().getString(R.string.info_text_meter);

        return distanceTxt;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

}
