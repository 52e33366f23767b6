package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

import app.common.client.core.api.callback.ApiCallback;
import app.api.response.BaseResponse;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;
import tr.gov.dalrolix.kayserisehirhastanesi.services.SehirHastaneleriApp;

/**
 * Base background task class
 */
public abstract class BaseTask<T, K> extends AsyncTask<Void, Void, K> {
    /**
     * Connection type for usage
     */
    public enum EConnectionType {
        /**
         * Connect through http
         */
        HTTP,
        /**
         * Connect through https
         */
        HTTPS
    }

    /**
     * Current context object
     */
    private final Context context;
    /**
     * Callback object that given for each task
     */
    private ApiCallback<T> callback;
    /**
     * Set once an outcome has been delivered to a callback
     */
    private boolean finished;

    /**
     * Constructor for initializing object
     *
     * @param context  Current context object of which calls task
     * @param callback Callback object
     */
    public BaseTask(Context context, ApiCallback<T> callback) {
        // A null callback is accepted; every notify method then does nothing, since each checks
        // hasCallback first.
        this.callback = callback;
        this.context = context;
    }

    /**
     * Installs Certificate for HTTPS Connection
     *
     * @param connection HTTPS Connection created
     */
    private void installTrustCertificate(HttpsURLConnection connection) {
        // Limits trust for this connection to certificates that chain to the single CA held in
        // SehirHastaneleriApp.caCertificate. If any step throws, the exception is only printed and
        // setSSLSocketFactory is never reached, so the connection keeps the socket factory it
        // already had.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(SehirHastaneleriApp.caCertificate));
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
            } finally {
                // Closed in finally so the stream is released even when certificate parsing
                // throws.
                caInput.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty store; setCertificateEntry throws
            // KeyStoreException on a store that was never loaded.
            keyStore.load(null, null);
            // The store holds only this one entry, so it is the only trust anchor.
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom uses
            // the default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            connection.setSSLSocketFactory(sslContext.getSocketFactory());

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears current callback
     */
    public void clearCallback() {
        // After this, notifyError and notifySuccess do nothing, so a callback hears of at most one
        // outcome.
        this.callback = null;
    }

    /**
     * Detaches the callback before the task is cancelled (same as clearCallback)
     */
    public void abort() {
        clearCallback();
    }

    /**
     * Detaches the callback before the task is cancelled (same as clearCallback)
     */
    public void detach() {
        clearCallback();
    }

    /**
     * @return True while the task still waits to deliver its outcome to a callback
     */
    public boolean isRunning() {
        return hasCallback() && !isCancelled();
    }

    /**
     * @return True once the task has delivered its outcome to a callback
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @return Current context object of which calls task
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sends get method to given url
     *
     * @param url    Url for rest service call
     * @param type   HTTP or HTTPS type of call
     * @return Returned text value from rest service
     */
    public String sendGet(String url, EConnectionType type) {
        // Returns null on any failure after reporting the matching error code; onPostExecute skips
        // a null result, so the callback is told only once.
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, type);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);
            // 30 * 1000 = 30000 ms read timeout.
            connection.setReadTimeout(30 * 1000);
            // getInputStream throws IOException for error statuses such as 404 or 500, so those
            // end in IO_ERROR rather than a body.
            result = AppUtils.readStream(new BufferedInputStream(connection.getInputStream()));
        } catch (MalformedURLException e) {
            notifyError(ErrorCodes.MALFORMED_URL, e.getMessage());
        } catch (ProtocolException e) {
            notifyError(ErrorCodes.PROTOCOL_ERROR, e.getMessage());
        } catch (IOException e) {
            // Caught after its subclasses MalformedURLException and ProtocolException, which would
            // otherwise be unreachable. Anything else, such as a NullPointerException from a null
            // type, becomes GENERAL_ERROR.
            notifyError(ErrorCodes.IO_ERROR, e.getMessage());
        } catch (Exception e) {
            notifyError(ErrorCodes.GENERAL_ERROR, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Sends post method to given url
     *
     * @param url  Url for rest service call
     * @param type HTTP or HTTPS type of call
     * @param data Post data that post to server
     * @return Returned text value from rest service
     */
    public String sendPost(String url, EConnectionType type, JSONObject data) {
        // Same error handling and null-on-failure result as sendGet; a null data throws on
        // toString and is reported as GENERAL_ERROR.
        String result = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, type);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setReadTimeout(30 * 1000);
            // Encoded as UTF-8 to match the charset declared in Content-Type.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
            writer.write(data.toString());
            writer.flush();
            // The body must be complete before getInputStream, which sends the request and then
            // reads the reply.
            writer.close();
            result = AppUtils.readStream(new BufferedInputStream(connection.getInputStream()));
        } catch (MalformedURLException e) {
            notifyError(ErrorCodes.MALFORMED_URL, e.getMessage());
        } catch (ProtocolException e) {
            notifyError(ErrorCodes.PROTOCOL_ERROR, e.getMessage());
        } catch (IOException e) {
            notifyError(ErrorCodes.IO_ERROR, e.getMessage());
        } catch (Exception e) {
            notifyError(ErrorCodes.GENERAL_ERROR, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Opens a http connection if type is http or https connection if type
     * is https for secure communication
     *
     * @param url  Url for rest service to make a connection
     * @param type HTTP or HTTPS type of call
     *
     * @return Opened http connection
     *
     * @throws IOException when the connection can not be opened
     */
    protected HttpURLConnection openConnection(String url, EConnectionType type) throws IOException {
        // An unparseable url throws MalformedURLException here; a null type throws
        // NullPointerException on equals.
        URL u = new URL(url);
        HttpURLConnection connection;
        // Any type other than HTTP is treated as HTTPS.
        if (type.equals(EConnectionType.HTTP))
            connection = (HttpURLConnection) u.openConnection();
        else {
            // If the url uses http while HTTPS was requested, this cast throws ClassCastException,
            // which callers report as GENERAL_ERROR.
            connection = (HttpsURLConnection) u.openConnection();
            // The socket factory has to be set before the connection is established, so this
            // happens right after opening.
            installTrustCertificate((HttpsURLConnection) connection);
        }
        return connection;
    }

    /**
     *
     * @return Returns is current object has a callback
     */
    public boolean hasCallback() {
        return callback != null;
    }

    /**
     * Notify callback with given error code and text
     *
     * @param error Error code
     * @param msg   Message text for error
     */
    public void notifyError(final int error, final String msg) {
        // A report from the background thread is handed to the main thread, where callbacks touch
        // views and where onPostExecute reports too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyError(error, msg);
                }
            });
            return;
        }
        // The callback is cleared after the first report, so any later success or error calls for
        // this task are dropped.
        if (hasCallback()) {
            finished = true;
            callback.onError(error, msg);
            clearCallback();
        }
    }

    /**
     * Notify callback with given response object
     *
     * @param response Generic response object
     */
    public void notifySuccess(T response) {
        if (hasCallback()) {
            finished = true;
            callback.onSuccess(response);
            clearCallback();
        }
    }

    /**
     * Notify error for task interrupted
     */
    @Override
    protected void onCancelled() {
        // Runs in place of onPostExecute when the task is cancelled.
        notifyError(ErrorCodes.TASK_INTERRUPTED, "Task interrupted");
    }

    /**
     * Method to parse json result come from the service call
     *
     * @param root JSONObject that created from rest service result
     * @return Generated generic from parsed result
     * @throws JSONException when the result can not be parsed
     */
    public abstract T parseResult(JSONObject root) throws JSONException;

    /**
     * Method that be called after all works done from the task
     *
     * @param value Gets string response from the rest service call
     */
    @Override
    protected void onPostExecute(K value) {
        // A null result means an error was already reported in the background, so nothing more is
        // sent. Subclasses whose result is not a String override this method.
        if (value != null && value instanceof String) {
            String result = (String) value;
            try {
                JSONObject root = new JSONObject(result);

                // Only the status "0" counts as success. A missing status key throws
                // JSONException, which is reported as JSON_ERROR.
                if ("0".equals(root.getString("status"))) {
                    notifySuccess(parseResult(root));
                } else {
                    // For any other status, the code and message parsed by BaseResponse are passed
                    // on as the error.
                    BaseResponse response = new BaseResponse(root);
                    notifyError(response.getErrCode(), response.getErrDesc());
                }

            } catch (JSONException e) {
                // Covers malformed response text as well as JSONException thrown by parseResult.
                notifyError(ErrorCodes.JSON_ERROR, e.getMessage());
            }
        }
    }
}
