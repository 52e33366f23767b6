package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.BaseResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task that sends request to remind again
 */
public class ReminderTask extends BaseTask<BaseResponse, String> {
    private final String remindUrl;
    private final String tckn;
    private final String contactInfo;
    private final String contactType;

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param callback      Callback object
     * @param tckn          TCKN number of the patient
     * @param contactInfo   Contact information of the patient
     * @param contactType   Contact type of the patient
     */
    public ReminderTask(Context context, ApiCallback<BaseResponse> callback, String tckn, String contactInfo, String contactType) {
        super(context, callback);
        // No subscriber id is appended here, unlike the update and confirm tasks.
        remindUrl = getContext().getString(R.string.medrics_services_remind);
        this.tckn = tckn;
        this.contactInfo = contactInfo;
        this.contactType = contactType;
    }

    @Override
    protected String doInBackground(Void... args) {
        // A null tckn, contactInfo or contactType removes that key, so it is left out of the body.
        JSONObject postData = new JSONObject();
        try {
            postData.put("tckn", tckn);
            postData.put("contactInfo", contactInfo);
            postData.put("contactType", contactType);
        } catch (JSONException e) {
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            // A failed put is reported and null is returned, so onPostExecute sends nothing
            // further.
            return null;
        }
        // Sent over HTTPS with the pinned CA.
        return sendPost(remindUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public BaseResponse parseResult(JSONObject root) throws JSONException {
        // Only the status and message in the reply are parsed.
        return new BaseResponse(root);
    }
}
