/*
 * Wraps one OkHttpClient and a Session that holds the bearer token. request and uploadMultipart
 * build a RequestBody and pass it to send, which signs in through requestSession when no token is
 * held, adds the Authorization header, and on a 401 drops the token and sends once more. Reply
 * turns each OkHttp result into onBody or onFailure. setCredentials and Session.clear reset the
 * token so the next send signs in again.
 */
package es.zaltaren.sdk.communication.endpoints;

import es.zaltaren.sdk.communication.HttpRequestExecutor;
import es.zaltaren.sdk.communication.remote.OrganizationThemeHolder;
import es.zaltaren.sdk.communication.remote.errors.ErrorMapper;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.internal.debug.DebugLog;
import es.zaltaren.sdk.utils.Handler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP access to the cartography server. It signs in with the SDK credentials to get a bearer token
 * before the first request, and once more when a request is refused with 401. Every call is
 * asynchronous; callbacks run on OkHttp's threads.
 */
public class ApiClient implements HttpRequestExecutor {
    /**
     * Used for both the sign-in body and JSON request bodies.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** Receives the body of a 2xx response, or the error. */
    public interface BodyCallback {
        void onBody(byte[] body);

        void onFailure(Error error);
    }

    /**
     * An inner, not static, class, because clear also resets the outer authenticated flag.
     */
    public final class Session {
        /**
         * Read once per send; null means the next send must sign in first.
         */
        volatile String token;
        /** Filled by every successful sign-in. */
        public volatile OrganizationThemeHolder organization;

        /** Signs out locally: the next request signs in again. */
        public void clear() {
            token = null;
            organization = null;
            authenticated = false;
        }
    }

    public final Session session = new Session();
    /**
     * True after a successful sign-in; false after a failed one or clear.
     */
    public volatile boolean authenticated;
    private final OkHttpClient http;
    /**
     * Volatile so that sign-ins on OkHttp threads see the latest setCredentials.
     */
    private volatile String username;
    private volatile String password;

    public ApiClient(OkHttpClient http) {
        this.http = http;
    }

    /** New credentials end the current session. */
    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
        session.clear();
    }

    public void setDebugMode(boolean enabled) {
        DebugLog.setEnabled(enabled);
    }

    /** Signs in; the handler gets the token. Missing or refused credentials give error 4011. */
    public void requestSession(final Handler<Object> handler) {
        // Checked before any network work, so missing credentials fail at once on the calling
        // thread.
        if (username == null || password == null) {
            handler.onFailure(new Error(4011, "No SDK credentials"));
            return;
        }
        String body;
        try {
            body = new JSONObject().put("username", username).put("password", password).toString();
        } catch (JSONException e) {
            handler.onFailure(ErrorMapper.fromJson(e));
            return;
        }
        Request request = new Request.Builder().url(ApiEndpoints.accessTokens.format())
                .post(RequestBody.create(body, JSON)).build();
        // Sign-in does not go through send, so it carries no Authorization header and cannot loop
        // back into requestSession when the token is null.
        http.newCall(request).enqueue(new Reply(new BodyCallback() {
            @Override
            public void onBody(byte[] bytes) {
                try {
                    // organization is replaced before access_token is read, so a reply without
                    // access_token still changes it while failing through getString; missing ids
                    // read as empty strings.
                    JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    session.organization = new OrganizationThemeHolder(json.optString("organization_id"),
                            json.optString("theme_id"));
                    session.token = json.getString("access_token");
                    authenticated = true;
                    handler.onSuccess(session.token);
                } catch (JSONException e) {
                    handler.onFailure(ErrorMapper.fromJson(e));
                }
            }

            @Override
            public void onFailure(Error error) {
                authenticated = false;
                int code = error.getCode();
                // A 403 becomes error 4011 with the server's message; any other code, such as 500,
                // is passed on unchanged.
                handler.onFailure(code == 401 || code == 403 ? new Error(4011, error.getMessage()) : error);
            }
        }));
    }

    /** A request with an optional JSON body. */
    public void request(String method, String url, String body, BodyCallback callback) {
        // OkHttp rejects a POST or PUT without a body, so a null body becomes an empty one for
        // every method but GET; request("DELETE", url, null, cb) sends zero bytes with no media
        // type.
        RequestBody requestBody = body != null ? RequestBody.create(body, JSON)
                : "GET".equals(method) ? null : RequestBody.create(new byte[0], null);
        send(method, url, requestBody, callback, true);
    }

    /** A multipart POST with the given form fields and one part per file under fileField. */
    public void uploadMultipart(String url, Map<String, String> fields, String fileField, List<File> files,
            BodyCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            builder.addFormDataPart(field.getKey(), field.getValue());
        }
        for (File file : files) {
            // Every file goes under the same field name with its own file name; the file is read
            // when the request is written, not here.
            builder.addFormDataPart(fileField, file.getName(),
                    RequestBody.create(file, MediaType.get("application/octet-stream")));
        }
        send("POST", url, builder.build(), callback, true);
    }

    private void send(final String method, final String url, final RequestBody body,
            final BodyCallback callback, final boolean retry) {
        // Kept in a local so the 401 branch can tell whether the token it sent is still the
        // current one.
        final String token = session.token;
        if (token == null) {
            // After signing in the request is resent with retry false, so a 401 right after a
            // fresh sign-in is reported instead of looping.
            requestSession(new Handler<Object>() {
                @Override
                public void onSuccess(Object data) {
                    send(method, url, body, callback, false);
                }

                @Override
                public void onFailure(Error error) {
                    callback.onFailure(error);
                }
            });
            return;
        }
        Request request = new Request.Builder().url(url).method(method, body)
                .header("Authorization", "Bearer " + token).build();
        http.newCall(request).enqueue(new Reply(new BodyCallback() {
            @Override
            public void onBody(byte[] bytes) {
                callback.onBody(bytes);
            }

            @Override
            public void onFailure(Error error) {
                if (error.getCode() == 401 && retry) {
                    // The token is cleared only if no other request has already replaced it, so a
                    // newer token from a concurrent sign-in survives. Trace: a 401 with retry true
                    // clears it, the resend finds null, signs in and sends with retry false; a
                    // second 401 is then reported.
                    if (session.token == token) {
                        session.token = null;
                    }
                    send(method, url, body, callback, false);
                } else {
                    callback.onFailure(error);
                }
            }
        }));
    }

    /** Maps an OkHttp outcome: 2xx bodies to onBody, other statuses and I/O failures to errors. */
    private static final class Reply implements Callback {
        private final BodyCallback callback;

        Reply(BodyCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            callback.onFailure(ErrorMapper.noConnection(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            // The whole body is loaded into memory before the status is checked.
            byte[] bytes;
            try {
                bytes = response.body().bytes();
            } catch (IOException e) {
                callback.onFailure(ErrorMapper.noConnection(e));
                return;
            } finally {
                // The finally block closes the response even when reading fails and the catch
                // returns.
                response.close();
            }
            // isSuccessful covers codes 200 to 299.
            if (response.isSuccessful()) {
                callback.onBody(bytes);
            } else {
                // The error body's text goes to ErrorMapper with the status code.
                callback.onFailure(ErrorMapper.fromStatus(response.code(),
                        new String(bytes, StandardCharsets.UTF_8)));
            }
        }
    }
}
