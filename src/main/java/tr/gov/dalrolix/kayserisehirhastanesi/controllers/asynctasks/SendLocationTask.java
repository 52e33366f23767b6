package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.BaseResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task that sends current location of user to system
 */
public class SendLocationTask extends BaseTask<BaseResponse, String> {

    private final String sendLocationUrl;
    private final Location location;
    private final String appointmentId;
    private final String subscriberId;

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param callback      Callback object
     * @param location      Current location of the user
     * @param appointmentId Appointment id of user
     * @param subscriberId  Number that come from system to identify user
     */
    public SendLocationTask(Context context, ApiCallback<BaseResponse> callback, Location location, String appointmentId, String subscriberId) {
        super(context, callback);
        sendLocationUrl = getContext().getString(R.string.medrics_services_send_location);
        this.location = location;
        this.appointmentId = appointmentId;
        this.subscriberId = subscriberId;
    }

    @Override
    protected String doInBackground(Void... args) {
        JSONObject postData = new JSONObject();
        try {
            // location must not be null, because a NullPointerException here is outside the
            // JSONException catch. put also throws JSONException for NaN or infinite coordinates.
            postData.put("lat", location.getLatitude());
            postData.put("lon", location.getLongitude());
            // In org.json, putting a null value removes the key, so a null appointmentId or
            // subscriberId is left out of the body.
            postData.put("appointmentId", appointmentId);
            postData.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        // Sent over HTTPS with the pinned CA.
        return sendPost(sendLocationUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public BaseResponse parseResult(JSONObject root) throws JSONException {
        return new BaseResponse(root);
    }
}
