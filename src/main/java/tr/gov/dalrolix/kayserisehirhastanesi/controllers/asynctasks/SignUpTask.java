/*
 * Creates a new account by posting the user's identity number, name, phone, language and encoded
 * password as JSON to the sign-up endpoint over HTTPS. The constructor stores the caller's values
 * and reads the endpoint from resources. doInBackground adds fixed values for the fields this task
 * does not collect. The reply is parsed into a SubscriberResponse.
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
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EGender;

public class SignUpTask extends BaseTask<SubscriberResponse, String> {

    private final String tckn;
    private final String name;
    private final String lastName;
    private final String phone;
    private final String password;
    private final String language;
    private final String endpoint;

    public SignUpTask(Context context, ApiCallback<SubscriberResponse> listener, String tckn, String name, String lastname, String language, String phone, String password) {
        super(context, listener);
        this.endpoint = getContext().getString(R.string.medrics_services_signup);
        this.tckn = tckn;
        this.name = name;
        this.lastName = lastname;
        this.language = language;
        this.phone = phone;
        this.password = password;
    }

    @Override
    protected String doInBackground(Void... params) {
        JSONObject requestData = new JSONObject();
        try {
            requestData.put("tckn", tckn);
            // Gender is always sent as EGender.UNKNOWN. JSONObject keeps the enum object and
            // writes it out as its toString text when the body is serialized.
            requestData.put("sex", EGender.UNKNOWN);
            requestData.put("name", name);
            requestData.put("lastname", lastName);
            requestData.put("phone", phone);
            // Mail and birthdate are sent as empty strings rather than left out, so both keys are
            // present in every request.
            requestData.put("mail", "");
            // The password uses the same base64Encode step as sign-in, so a password set here
            // matches what SignInTask sends later.
            requestData.put("password", AppUtils.base64Encode(password));
            requestData.put("language", this.language);
            requestData.put("birthdate", "");
            // The same constant appType value is sent with every sign-up from this task.
            requestData.put("appType", "SEHIRHASTANELERI");
        } catch (JSONException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Any failure while building the body, including an encoding error, is reported as
            // JSON_ERROR. Null is returned and nothing is posted.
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
