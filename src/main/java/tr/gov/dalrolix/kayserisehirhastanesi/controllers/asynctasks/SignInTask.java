/*
 * Signs a user in by posting the username and encoded password as JSON to the sign-in endpoint
 * over HTTPS. The constructor reads the endpoint from resources, and doInBackground builds the
 * body and posts it. parseResult turns the reply into a SubscriberResponse.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.response.SubscriberResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

public class SignInTask extends BaseTask<SubscriberResponse, String> {

    private final String username;
    private final String password;
    private final String endpoint;

    public SignInTask(Context context, ApiCallback<SubscriberResponse> listener, String username, String password) {
        super(context, listener);

        this.endpoint = getContext().getString(R.string.medrics_services_signin);
        this.username = username;
        this.password = password;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("username", username);
            // The password goes through AppUtils.base64Encode, the same step used in sign-up and
            // password reset. The server therefore receives a single encoding across all three
            // tasks.
            requestData.put("password", AppUtils.base64Encode(password));
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Encoding errors share the JSON_ERROR code with JSON failures. Null is returned
            // instead of a response body.
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }

        return sendPost(endpoint, EConnectionType.HTTPS, requestData);
    }

    @Override
    public SubscriberResponse parseResult(JSONObject jObject) throws JSONException {
        return new SubscriberResponse(jObject);
    }

}
