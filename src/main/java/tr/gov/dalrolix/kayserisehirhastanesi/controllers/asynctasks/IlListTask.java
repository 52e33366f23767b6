package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.CityListResponse;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task for listing cities of turkey
 */
public class IlListTask extends BaseTask<CityListResponse, String> {
    private final String ilListUrl;

    /**
     * Constructor for initialization of the object
     *
     * @param context      Current context object of which calls task
     * @param serviceKey   Service key for rest service calls
     * @param callback     Callback object
     */
    public IlListTask(Context context, String serviceKey, ApiCallback<CityListResponse> callback) {
        super(context, callback);
        // The order is service base, key, command parameter, city list command, type parameter. No
        // caller value follows the key.
        ilListUrl = getContext().getString(R.string.locationbox_services) + serviceKey + getContext().getString(R.string.locationbox_parameter_cmdParameter) + getContext().getString(R.string.locationbox_command_IlList) + getContext().getString(R.string.locationbox_parameter_typeParameter);
    }

    @Override
    protected String doInBackground(Void... args) {
        // HTTPS, so the service key in the address is not sent in cleartext.
        return sendGet(ilListUrl, EConnectionType.HTTPS);
    }

    @Override
    public CityListResponse parseResult(JSONObject root) throws JSONException {
        return new CityListResponse(root);
    }
}
