/*
 * Uploads one bitmap to a caller-supplied URL as a multipart/form-data POST over HTTPS and returns
 * the raw response text. doInBackground opens the connection, writes a single part named
 * uploadedFile that holds the image as JPEG, and then reads the reply. Each exception type maps to
 * its own error code through notifyError and yields null. parseResult wraps the parsed reply in a
 * BaseResponse.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.controllers.asynctasks;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.response.BaseResponse;
import app.common.client.core.api.callback.ApiCallback;
import app.media.util.AppUtils;
import app.media.util.ErrorCodes;

public class ImageUploadTask extends BaseTask<BaseResponse, String> {
    private final Bitmap image;
    private final String url;
    private final String fileName;

    public ImageUploadTask(Context context, ApiCallback<BaseResponse> listener, String url, Bitmap image, String fileName) {
        super(context, listener);
        this.url = url;
        this.image = image;
        this.fileName = fileName;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // Each part starts with TwoHyphens + BOUNDARY, and the closing line adds TwoHyphens again.
        // BOUNDARY must match the value sent in the Content-Type header, or the server cannot
        // split the body.
        String TwoHyphens = "--";
        String BOUNDARY = "------";
        String LINE_END = "\r\n";

        HttpsURLConnection conn = null;
        try {
            // The cast assumes openConnection returns an HTTPS connection for
            // EConnectionType.HTTPS. If it does not, the ClassCastException falls into the
            // GENERAL_ERROR branch.
            conn = (HttpsURLConnection) openConnection(url, EConnectionType.HTTPS);

            conn.setUseCaches(false);
            // Output must be enabled before getOutputStream is called, or writing the body throws
            // a ProtocolException.
            conn.setDoOutput(true);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                    + BOUNDARY);

            // Multipart body with a single JPEG part
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes(TwoHyphens + BOUNDARY +  LINE_END);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedFile\";filename=\""
                    + fileName +"\"" + LINE_END);
            dos.writeBytes("Content-Type: image/jpeg" +  LINE_END);
            // The empty line ends the part headers, and the JPEG bytes follow directly after it.
            dos.writeBytes(LINE_END);

            ByteArrayOutputStream encodedBytes = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG setting. The whole encoded image is held in memory
            // before it is written to the stream.
            image.compress(Bitmap.CompressFormat.JPEG, 100, encodedBytes);
            dos.write(encodedBytes.toByteArray());
            dos.writeBytes(LINE_END);
            dos.writeBytes(TwoHyphens + BOUNDARY + TwoHyphens
                    + LINE_END);

            dos.flush();
            // The body must be complete before getInputStream is called, because that call waits
            // for the server's reply.
            dos.close ();
            InputStream is = new BufferedInputStream(conn.getInputStream());
            // An HTTP status of 400 or above makes getInputStream throw an IOException. That
            // exception is reported as IO_ERROR rather than being read as a response.
            return AppUtils.readStream(is);
        } catch (MalformedURLException e) {
            notifyError(ErrorCodes.MALFORMED_URL, e.getMessage());
            return null;
        } catch (ProtocolException e) {
            notifyError(ErrorCodes.PROTOCOL_ERROR, e.getMessage());
            return null;
        } catch (IOException e) {
            notifyError(ErrorCodes.IO_ERROR, e.getMessage());
            return null;
        } catch (Exception e) {
            // This branch catches anything the narrower branches miss, for example a
            // NullPointerException when image is null.
            notifyError(ErrorCodes.GENERAL_ERROR, e.getMessage());
            return null;
        } finally {
            // Releases the socket and its streams, also after a failure while writing the body.
            if (conn != null)
                conn.disconnect();
        }
    }

    @Override
    public BaseResponse parseResult(JSONObject jObject) throws JSONException {
        return new BaseResponse(jObject);
    }
}
