/*
 * Sends a new password to the reset endpoint, with the reset token appended to the endpoint path.
 * The password is passed through AppUtils.base64Encode and placed under the "password" key of a
 * JSON body. That body is posted over HTTPS, and the reply is wrapped as a BaseResponse.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.response.BaseResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

public class ResetPasswordTask extends BaseTask<BaseResponse, String> {
    private final String endpoint;
    private final String password;

    public ResetPasswordTask(Context context, ApiCallback<BaseResponse> listener, String token, String password) {
        super(context, listener);
        // The token is concatenated directly, with no separator or URL encoding, so it must
        // already be valid as part of a URL path.
        this.endpoint = getContext().getString(R.string.medrics_services_reset) + token;
        this.password = password;
    }

    @Override
    protected String doInBackground(Void... voids) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("password", AppUtils.base64Encode(password));
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // All three failures, including those thrown by base64Encode, are reported under
            // JSON_ERROR. Null is then returned and no request is sent.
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
