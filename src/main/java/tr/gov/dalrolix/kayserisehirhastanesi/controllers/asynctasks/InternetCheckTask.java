/*
 * Checks connectivity by opening the URL stored in resources and treating only an HTTP 204 reply
 * as online. The result arrives on the main thread in onPostExecute, which calls
 * notifySuccess(null) or reports NO_INTERNET.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Checks internet connection
 */
public class InternetCheckTask extends BaseTask<Void, Boolean> {

    /**
     * Constructor for initializing object
     *
     * @param context       Current context object of which calls task
     * @param callback      Callback object
     */
    public InternetCheckTask(Context context, ApiCallback<Void> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(getContext().getString(R.string.internet_check_url)).openConnection();
            urlConnection.setRequestProperty("User-Agent", "Android");
            urlConnection.setRequestProperty("Connection", "close");
            // Only the connect step is limited, to 1.5 seconds.
            urlConnection.setConnectTimeout(1500);
            urlConnection.connect();
            // Any other status, such as 200, gives false.
            return (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT);
        } catch (Exception e) {
            // The failure is also reported as NO_INTERNET by onPostExecute, but the callback hears
            // only one of the two, since the first report clears it.
            notifyError(ErrorCodes.GENERAL_ERROR, e.getMessage());
        }
        return Boolean.FALSE;
    }

    @Override
    protected void onPostExecute(Boolean value) {
        // Unboxing cannot hit null, because every path in doInBackground returns a value.
        if (value)
            notifySuccess(null);
        else
            notifyError(ErrorCodes.NO_INTERNET, "can not connect to internet");
    }

    @Override
    public Void parseResult(JSONObject root) {
        return null;
    }
}
