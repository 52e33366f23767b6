package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.SubscriberResponse;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task that sends update request for subscriber
 */
public class ProfileUpdateTask extends BaseTask<SubscriberResponse, String> {
    private final String updateUrl;
    private final String language;
    private final String sex;
    private final String name;
    private final String lastname;
    private final String birthdate;
    private final String phone;
    private final String mail;

    /**
     * Constructor for initializing object
     *
     * @param context   Current context object of which calls task
     * @param callback  Callback object
     * @param sex       Sex of the user
     * @param name      Name of the user
     * @param lastname  Lastname of the user
     * @param lang      Language for app and user
     * @param birthDate Birthdate of the user
     * @param phone     Phone information of the user
     * @param mail      Mail information of the user
     * @param subscriberId Subscriber id appended to the service url
     */
    public ProfileUpdateTask(Context context, ApiCallback<SubscriberResponse> callback, String sex, String name, String lastname, String lang, String birthDate, String phone, String mail, String subscriberId) {
        super(context, callback);
        // The subscriber id is appended directly to the update url.
        updateUrl = getContext().getString(R.string.medrics_services_update) + subscriberId;
        this.sex = sex;
        this.name = name;
        this.lastname = lastname;
        this.language = lang;
        this.birthdate = birthDate;
        this.phone = phone;
        this.mail = mail;
    }

    @Override
    protected String doInBackground(Void... args) {
        // In org.json, putting a null value removes the key, so any null profile field is left out
        // of the body rather than sent as JSON null.
        JSONObject postData = new JSONObject();
        try {
            postData.put("name", name);
            postData.put("lastname", lastname);
            postData.put("phone", phone);
            postData.put("mail", mail);
            postData.put("language", language);
            postData.put("sex", sex);
            postData.put("birthdate", birthdate);
        } catch (JSONException e) {
            // A failed put is reported and null is returned, so onPostExecute sends nothing
            // further.
            notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            return null;
        }
        // Sent over HTTPS with the pinned CA.
        return sendPost(updateUrl, EConnectionType.HTTPS, postData);
    }

    @Override
    public SubscriberResponse parseResult(JSONObject root) throws JSONException {
        // The reply is parsed as the updated subscriber profile.
        return new SubscriberResponse(root);
    }
}
