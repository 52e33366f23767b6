package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.HospitalInfoResponse;
import app.media.util.AppUtils;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.ELanguage;

/**
 * Task for initialization of the instance
 */
public class InitializeTask extends BaseTask<HospitalInfoResponse, String> {

    private final String initializeUrl;

    /**
     * Constructor for initialization of the object
     *
     * @param context   Current context object of which calls task
     * @param callback  Callback object
     * @param lang      Display language of the device
     */
    public InitializeTask(Context context, ApiCallback<HospitalInfoResponse> callback, ELanguage lang) {
        super(context, callback);
        // This task appends a day key it computes itself instead of a subscriber id, and the
        // language goes after a slash. A null lang throws NullPointerException here, in the
        // constructor.
        initializeUrl = getContext().getString(R.string.medrics_services_initialize) + AppUtils.computeDailyKey() + "/" + lang.toString();
    }

    @Override
    protected String doInBackground(Void... args) {
        // Sent over HTTPS with the pinned CA.
        return sendGet(initializeUrl, EConnectionType.HTTPS);
    }

    @Override
    public HospitalInfoResponse parseResult(JSONObject root) throws JSONException {
        return new HospitalInfoResponse(root);
    }
}
