/*
 * Registers a device's push notification token with the server. The constructor builds the target
 * URL from a string resource plus the user id, and it keeps the token and the hardware id.
 * doInBackground packs the token and the hardware id into a JSON body and posts it over HTTPS.
 * parseResult wraps the reply in a BaseResponse.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.response.BaseResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

public class GcmRegistrationTask extends BaseTask<BaseResponse, String> {
    private final String notificationToken;
    private final String endpoint;
    private final String uuid;

    /**
     * The user id is appended directly to the endpoint string, and hardwareId is sent under the
     * "uuid" key.
     */
    public GcmRegistrationTask(Context context, ApiCallback<BaseResponse> listener, String userId, String notificationToken, String hardwareId, long zaltarenId) {
        super(context, listener);
        // No separator is added, so the resource string must end exactly where the user id begins.
        // A null userId would be appended as the text "null".
        this.endpoint = getContext().getString(R.string.medrics_services_gcm) + userId;
        this.notificationToken = notificationToken;
        this.uuid = hardwareId;
    }

    @Override
    protected String doInBackground(Void... voids) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("uuid", uuid);
            requestData.put("notificationToken", notificationToken);
        } catch (JSONException e) {
            // If building the body fails, the failure is reported through notifyError under
            // JSON_ERROR. Null is then returned in place of a response body, and no request is
            // sent.
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        return sendPost(endpoint, EConnectionType.HTTPS, requestData);
    }

    @Override
    public BaseResponse parseResult(JSONObject jObject) throws JSONException {
        return new BaseResponse(jObject);
    }
}
