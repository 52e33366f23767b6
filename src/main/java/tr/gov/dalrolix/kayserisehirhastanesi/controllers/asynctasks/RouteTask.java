package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.RouteResponse;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Task for getting a route between two locations
 */
public class RouteTask extends BaseTask<RouteResponse, String> {

    private final String routeUrl;

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param serviceKey    Service key for rest service calls
     * @param callback      Callback object
     * @param fromX         X value of the from location
     * @param fromY         Y value of the from location
     * @param toX           X value of the destination location
     * @param toY           Y value of the destination location
     */
    public RouteTask(Context context, String serviceKey, ApiCallback<RouteResponse> callback, double fromX, double fromY, double toX, double toY) {
        super(context, callback);
        // The points are appended as fromX/fromY,toX/toY using Double.toString. For example, 35.5,
        // 38.7, 35.6, 38.8 gives 35.5/38.7,35.6/38.8. Values below 0.001 or at least 10^7 print in
        // exponent form, such as 1.0E-4.
        routeUrl = getContext().getString(R.string.locationbox_services)
                + serviceKey + getContext().getString(R.string.locationbox_parameter_cmdParameter)
                + getContext().getString(R.string.locationbox_command_Rota)
                + getContext().getString(R.string.locationbox_parameter_typeParameter)
                + getContext().getString(R.string.locationbox_parameter_pointsParameter)
                + fromX + "/" + fromY + "," + toX + "/" + toY;
    }

    @Override
    protected String doInBackground(Void... args) {
        // HTTPS, so the service key in the address is not sent in cleartext.
        return sendGet(routeUrl, EConnectionType.HTTPS);
    }

    @Override
    public RouteResponse parseResult(JSONObject root) throws JSONException {
        // Unlike the other responses, RouteResponse also takes the context.
        return new RouteResponse(getContext(), root);
    }
}
