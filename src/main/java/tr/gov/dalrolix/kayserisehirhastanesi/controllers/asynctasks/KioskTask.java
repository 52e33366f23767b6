package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.DestinationResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task that sends code that patient has and get appointment and destination information
 */
public class KioskTask extends BaseTask<DestinationResponse, String> {
    private String kioskUrl;
    private String code;

    /**
     * Constructor for initializing object
     *
     * @param context   Current context object of which calls task
     * @param callback  Callback object
     * @param code      Code from user
     */
    public KioskTask(Context context, ApiCallback<DestinationResponse> callback, String code) {
        super(context, callback);
        // No subscriber id is appended for this service, unlike the check-in and confirm tasks.
        kioskUrl = getContext().getString(R.string.medrics_services_kiosk);
        this.code = code;
    }

    @Override
    protected String doInBackground(Void... args) {
        JSONObject postData = new JSONObject();
        try {
            // A failed put is reported and null is returned, so onPostExecute sends nothing
            // further.
            postData.put("code", code);
        } catch (JSONException e) {
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        // Sent over HTTPS with the pinned CA.
        return sendPost(kioskUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public DestinationResponse parseResult(JSONObject root) throws JSONException {
        return new DestinationResponse(root);
    }
}
