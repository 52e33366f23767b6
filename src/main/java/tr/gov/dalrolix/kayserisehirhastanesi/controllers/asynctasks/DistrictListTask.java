package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.DistrictListResponse;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task for listing all districts of given city
 */
public class DistrictListTask extends BaseTask<DistrictListResponse, String> {

    private final String districtUrl;

    /**
     * Constructor for initialization of the object
     *
     * @param context      Current context object of which calls task
     * @param serviceKey   Service key for rest service call
     * @param callback     Callback object
     * @param cityCode     City code for getting district of the city
     */
    public DistrictListTask(Context context, String serviceKey, ApiCallback<DistrictListResponse> callback, String cityCode) {
        super(context, callback);
        // cityCode is appended last, exactly as given, after the IlId parameter string.
        districtUrl = getContext().getString(R.string.locationbox_services)
                + serviceKey
                + getContext().getString(R.string.locationbox_parameter_cmdParameter)
                + getContext().getString(R.string.locationbox_command_ILCELIST)
                + getContext().getString(R.string.locationbox_parameter_typeParameter)
                + getContext().getString(R.string.locationbox_parameter_IlIdParameter)
                + cityCode;
    }

    @Override
    protected String doInBackground(Void... args) {
        // HTTPS, so the service key in the address is not sent in cleartext.
        return sendGet(districtUrl, EConnectionType.HTTPS);
    }

    @Override
    public DistrictListResponse parseResult(JSONObject root) throws JSONException {
        return new DistrictListResponse(root);
    }
}
