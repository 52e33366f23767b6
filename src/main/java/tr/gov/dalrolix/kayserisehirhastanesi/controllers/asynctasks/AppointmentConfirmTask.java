package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.SubscriberResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task for checking confirmation value for update subscriber profile
 */
public class AppointmentConfirmTask extends BaseTask<SubscriberResponse, String> {
    private final String confirmationUrl;
    private final String confirmation;

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param callback      Callback object
     * @param subscriberId  Subscriber id appended to the service url
     * @param confirmation  Confirmation value of patient
     */
    public AppointmentConfirmTask(Context context, ApiCallback<SubscriberResponse> callback, String subscriberId, String confirmation) {
        super(context, callback);
        // The subscriber id is appended directly, as in the check-in and update tasks.
        confirmationUrl = getContext().getString(R.string.medrics_services_confirmation) + subscriberId;
        this.confirmation = confirmation;
    }

    @Override
    protected String doInBackground(Void... args) {
        JSONObject postData = new JSONObject();
        try {
            // A failed put is reported and null is returned, so onPostExecute sends nothing
            // further.
            postData.put("confirmation", confirmation);
        } catch (JSONException e) {
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        // Sent over HTTPS with the pinned CA.
        return sendPost(confirmationUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public SubscriberResponse parseResult(JSONObject root) throws JSONException {
        // The reply is parsed as a subscriber profile, the same type ProfileUpdateTask uses.
        return new SubscriberResponse(root);
    }
}
