package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.AppointmentsResponse;
import tr.gov.dalrolix.kayserisehirhastanesi.R;
import tr.gov.dalrolix.kayserisehirhastanesi.models.enums.EAppointmentType;

/**
 * Task for list appointments of patient
 */
public class AppointmentListTask extends BaseTask<AppointmentsResponse, String> {

    private final String listUrl;

    /**
     * Constructor for initializing object
     *
     * @param context   Current context object of which calls task
     * @param callback  Callback object
     * @param subscriberId Subscriber id appended to the service url
     * @param type      Requested appointment type
     */
    public AppointmentListTask(Context context, ApiCallback<AppointmentsResponse> callback, String subscriberId, EAppointmentType type) {
        super(context, callback);
        // A null or unmatched type leaves listUrl empty; new URL("") then throws and MALFORMED_URL
        // is reported.
        if (EAppointmentType.FUTURE.equals(type))
            listUrl = getContext().getString(R.string.medrics_services_list_appointment_future) + subscriberId;
        else if (EAppointmentType.HISTORY.equals(type))
            listUrl = getContext().getString(R.string.medrics_services_list_appointment_history) + subscriberId;
        else if (EAppointmentType.LAST.equals(type))
            listUrl = getContext().getString(R.string.medrics_services_list_appointment_last) + subscriberId;
        else
            listUrl = "";
    }

    @Override
    protected String doInBackground(Void... args) {
        // Both constructors use HTTPS and therefore the pinned CA.
        return sendGet(listUrl, EConnectionType.HTTPS);
    }

    @Override
    public AppointmentsResponse parseResult(JSONObject root) throws JSONException {
        return new AppointmentsResponse(root);
    }

    /**
     * Constructor for initialize object for backservice
     *
     * @param context   Current context object of which calls task
     * @param callback  Callback object
     * @param branchId  Requested branch id
     * @param subscriberCode    Subscriber code
     * @param askerId           Asker id
     */
    public AppointmentListTask(Context context, ApiCallback<AppointmentsResponse> callback, String branchId, String subscriberCode, String askerId) {
        super(context, callback);
        // The path order is askerId, subscriberCode, branchId, the reverse of the parameter order.
        // Example: askerId 7, subscriberCode 42, branchId 3 appends 7/42/3.
        listUrl = getContext().getString(R.string.medrics_services_list_appointment_backservice) + askerId + "/" + subscriberCode + "/" + branchId;
    }
}
