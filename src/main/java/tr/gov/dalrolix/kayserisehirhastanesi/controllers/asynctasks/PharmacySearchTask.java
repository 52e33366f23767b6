package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.PoiListResponse;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EPharmacyCategory;

/**
 * Task for searching pharmacies in given circled area
 */
public class PharmacySearchTask extends BaseTask<PoiListResponse, String> {

    private final String searchUrl;

    /**
     * Constructor for initializing object for cities
     *
     * @param context       Current context object of which calls task
     * @param serviceKey    Service key for rest service calls
     * @param callback      Callback object
     * @param cityCode      City code for searching ares inside
     * @param districtCode  District code for searching areas inside
     * @param pharmacyOnDuty Searches for pharmacy on duty's
     */
    public PharmacySearchTask(Context context, String serviceKey, ApiCallback<PoiListResponse> callback, String cityCode, String districtCode, boolean pharmacyOnDuty) {
        super(context, callback);
        String cmdParam;
        // The on-duty search uses the extended command with the on-duty type. Otherwise the plain
        // command is filtered by the ECZANE category. Both enum constants are appended through
        // toString.
        if (pharmacyOnDuty)
            cmdParam = getContext().getString(R.string.locationbox_command_PoiListEx) + getContext().getString(R.string.locationbox_parameter_exTypeParameter) + EPharmacyCategory.PHARMACYONDUTY;
        else
            cmdParam = getContext().getString(R.string.locationbox_command_PoiList) + getContext().getString(R.string.locationbox_parameter_categoryParameter) + EPharmacyCategory.ECZANE;
        // Here the command parameter comes last, after the type parameter and the city and
        // district codes. Both codes are appended as given.
        searchUrl = getContext().getString(R.string.locationbox_services) + serviceKey
                + getContext().getString(R.string.locationbox_parameter_typeParameter)
                + getContext().getString(R.string.locationbox_parameter_IlIdParameter) + cityCode
                + getContext().getString(R.string.locationbox_parameter_IlceIdParameter) + districtCode
                + getContext().getString(R.string.locationbox_parameter_cmdParameter) + cmdParam;
    }

    /**
     * Constructor for initializing object for location
     *
     * @param context        Current context object of which calls task
     * @param serviceKey     Service key for rest service calls
     * @param callback       Callback object
     * @param latitude       Latitude value for center of the circled area to search
     * @param longitude      Longitude value for center of the circled area to search
     * @param pharmacyOnDuty Searches for pharmacy on duty's
     */
    public PharmacySearchTask(Context context, String serviceKey, ApiCallback<PoiListResponse> callback, double latitude, double longitude, boolean pharmacyOnDuty) {
        super(context, callback);
        String cmdParam;
        // The same on-duty switch as the city constructor, but using the search commands instead
        // of the list commands.
        if (pharmacyOnDuty)
            cmdParam = getContext().getString(R.string.locationbox_command_PoiSearchEx) + getContext().getString(R.string.locationbox_parameter_exTypeParameter) + EPharmacyCategory.PHARMACYONDUTY;
        else
            cmdParam = getContext().getString(R.string.locationbox_command_PoiSearch) + getContext().getString(R.string.locationbox_parameter_categoryParameter) + EPharmacyCategory.ECZANE;

        // The coordinates are appended using Double.toString, so 38.72 stays 38.72. No value from
        // this constructor follows the radius parameter string.
        searchUrl = getContext().getString(R.string.locationbox_services) + serviceKey
                + getContext().getString(R.string.locationbox_parameter_typeParameter)
                + getContext().getString(R.string.locationbox_parameter_latitudeParameter) + latitude
                + getContext().getString(R.string.locationbox_parameter_longitudeParameter) + longitude
                + getContext().getString(R.string.locationbox_parameter_radiusParameter)
                + getContext().getString(R.string.locationbox_parameter_cmdParameter) + cmdParam;
    }

    @Override
    protected String doInBackground(Void... args) {
        // HTTPS, so the service key in the address is not sent in cleartext.
        return sendGet(searchUrl, EConnectionType.HTTPS);
    }

    @Override
    public PoiListResponse parseResult(JSONObject root) throws JSONException {
        // Both constructors produce the same response type.
        return new PoiListResponse(root);
    }
}
