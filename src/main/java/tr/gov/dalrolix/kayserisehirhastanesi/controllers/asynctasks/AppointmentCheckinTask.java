package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.CheckinResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task for performing check-in request to notify the system that patient arrived for appointment
 */
public class AppointmentCheckinTask extends BaseTask<CheckinResponse, String> {

    private String checkinUrl;
    private String appointmentId;

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param callback      Callback object
     * @param subscriberId  Subscriber id appended to the service url
     * @param appointmentId Id of the appointment that patient has
     */
    public AppointmentCheckinTask(Context context, ApiCallback<CheckinResponse> callback, String subscriberId, String appointmentId) {
        super(context, callback);
        // The subscriber id follows the resource url directly, with no separator added here.
        checkinUrl = getContext().getString(R.string.medrics_services_appointment_checkin) + subscriberId;
        this.appointmentId = appointmentId;
    }

    @Override
    protected String doInBackground(Void... args) {
        JSONObject postData = new JSONObject();
        try {
            // If put fails, the error is reported and null is returned; onPostExecute skips null,
            // so this stays the only report.
            postData.put("appointmentId", appointmentId);
        } catch (JSONException e) {
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        // Sent over HTTPS, so the connection trusts only the pinned CA.
        return sendPost(checkinUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public CheckinResponse parseResult(JSONObject root) throws JSONException {
        return new CheckinResponse(root);
    }
}
