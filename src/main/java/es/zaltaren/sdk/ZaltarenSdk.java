/*
 * Keeps the SDK's process-wide state in static fields: the application context, one ApiClient, one
 * CommunicationManagerImpl and lazily built managers. init must run first; it builds the
 * ApiClient, a CacheProvider, a RemoteDataFetcher and the CommunicationManagerImpl in that order,
 * each fed into the next, and prepares ZaltarenDataManager with the same client. Credentials reach
 * the ApiClient either from setCredentials or from the private preferences at init. The manager
 * getters rebuild their objects whenever init has switched to another context.
 */
package es.zaltaren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.communication.endpoints.ApiClient;
import es.zaltaren.sdk.communication.endpoints.ApiEndpoints;
import es.zaltaren.sdk.communication.remote.CommunicationManagerImpl;
import es.zaltaren.sdk.communication.remote.RemoteDataFetcher;
import es.zaltaren.sdk.communication.remote.cache.CacheProvider;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.navigation.NavigationManager;
import es.zaltaren.sdk.utils.Handler;
import es.zaltaren.sdk.v1.ZaltarenDataManager;

import java.io.File;
import java.security.SecureRandom;

import okhttp3.OkHttpClient;

import tr.gov.dalrolix.kayserisehirhastanesi.R;

/**
 * Facade of the SDK. {@link #init(Context)} (from the application class) points the SDK at the
 * cartography server named by the string resource sdk_base_url and builds its one communication
 * stack; {@link #setCredentials(String, String)} hands it the SDK account that the hospital API's
 * initialize returns.
 */
public final class ZaltarenSdk {

    /**
     * All SDK state kept across runs lives in this one private preferences file under these keys;
     * renaming any of them loses the stored values.
     */
    private static final String PREFS = "zaltaren_sdk";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";

    /**
     * Null until init; getDeviceID checks it before touching preferences, and prefs() needs it
     * set.
     */
    private static Context context;
    /**
     * Zero means not yet known; a real id is always positive.
     */
    private static long deviceId;
    private static ApiClient apiClient;
    private static CommunicationManagerImpl communicationManager;
    /**
     * The context the current managers were built for, compared by identity with context.
     */
    private static Context managersContext;
    private static LocationManager locationManager;
    private static NavigationManager navigationManager;
    private static DirectionsManager directionsManager;

    private ZaltarenSdk() {
    }

    /**
     * Starts the SDK for the application; later calls with the same application do nothing.
     * Credentials kept from an earlier run are applied again.
     */
    public static synchronized void init(Context ctx) {
        // Holding the application context rather than an Activity keeps this static field off a
        // short-lived context; when getApplicationContext returns null the given context is used.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // A different context, or a first call, rebuilds the whole stack below.
        if (communicationManager != null && app == context) {
            return;
        }
        context = app;
        // An id made by getDeviceID before init could not be saved then; it is written here so
        // later runs keep it.
        if (deviceId != 0) {
            prefs().edit().putLong(KEY_DEVICE_ID, deviceId).apply();
        }
        // Trailing slashes are stripped so paths can be appended: a resource value "x//" becomes
        // "x".
        ApiEndpoints.setBaseUrl(context.getString(R.string.sdk_base_url).replaceAll("/+$", ""));
        apiClient = new ApiClient(new OkHttpClient());
        SharedPreferences prefs = prefs();
        // Saved credentials are applied before any request; a missing password reads as null.
        if (prefs.contains(KEY_USER)) {
            apiClient.setCredentials(prefs.getString(KEY_USER, null), prefs.getString(KEY_PASSWORD, null));
        }
        CacheProvider cacheProvider = new CacheProvider(context);
        // The same ApiClient is passed for two parameters, and the CacheProvider is shared with
        // the manager through root().
        RemoteDataFetcher fetcher = new RemoteDataFetcher(context, apiClient, apiClient, cacheProvider);
        communicationManager = new CommunicationManagerImpl(context, fetcher, cacheProvider.root());
        ZaltarenDataManager.getZaltarenDataManager().init(new File(context.getFilesDir(), "zaltaren/models"),
                apiClient);
    }

    /**
     * Gives the SDK its account. New credentials are kept for later runs and validated at once, which
     * also clears the cache of the previous account; the same credentials again change nothing.
     */
    public static synchronized void setCredentials(String user, String password) {
        // Credentials are stored through prefs(), which needs the context that init sets.
        if (communicationManager == null) {
            throw new IllegalStateException("ZaltarenSdk.init must come first");
        }
        SharedPreferences prefs = prefs();
        // A null user or password, or the exact pair already saved, returns before anything
        // changes, so no validation runs and the cache is kept.
        if (user == null || password == null || (user.equals(prefs.getString(KEY_USER, null))
                && password.equals(prefs.getString(KEY_PASSWORD, null)))) {
            return;
        }
        // The pair is stored before the server answers, and a refusal below is only logged, so
        // refused credentials stay saved and are reapplied by the next init.
        prefs.edit().putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply();
        // ApiClient.setCredentials clears its session, so the next request signs in with the new
        // account.
        apiClient.setCredentials(user, password);
        communicationManager.validateUserCredentials(new Handler<Object>() {
            @Override
            public void onSuccess(Object token) {
                Log.d("ZaltarenSdk", "SDK credentials accepted");
            }

            @Override
            public void onFailure(Error error) {
                Log.w("ZaltarenSdk", "SDK credentials refused: " + error);
            }
        });
    }

    /** The SDK's access to its cartography server; null before {@link #init(Context)}. */
    public static CommunicationManager communicationManager() {
        // Not synchronized; returns whatever the last init stored.
        return communicationManager;
    }

    /** A random id of this installation, made once and kept in the SDK's preferences. */
    public static synchronized long getDeviceID() {
        if (deviceId != 0) {
            return deviceId;
        }
        // Before init there is no preferences file, so an id is made but not saved here; init
        // writes it later.
        SharedPreferences prefs = context == null ? null : prefs();
        deviceId = prefs == null ? 0 : prefs.getLong(KEY_DEVICE_ID, 0);
        // Masking with Long.MAX_VALUE clears the sign bit: nextLong() of -5 gives Long.MAX_VALUE -
        // 4. The loop repeats only on zero, and also replaces a stored value that is zero or
        // negative.
        while (deviceId <= 0) {
            deviceId = new SecureRandom().nextLong() & Long.MAX_VALUE;
        }
        if (prefs != null) {
            prefs.edit().putLong(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /** Positioning in a building (after {@link #init(Context)}). */
    public static synchronized LocationManager locationManager() {
        managers();
        return locationManager;
    }

    /** Navigation along a route. */
    public static synchronized NavigationManager navigationManager() {
        managers();
        return navigationManager;
    }

    /** Routes between points of a building. */
    public static synchronized DirectionsManager directionsManager() {
        managers();
        return directionsManager;
    }

    /** The managers belong to the application of the last init; a new one gets new managers. */
    private static void managers() {
        // Before init both fields are null and equal, so nothing is built and the getters return
        // null.
        if (managersContext != context) {
            managersContext = context;
            // Only LocationManager is given the context; the other two are built without
            // arguments.
            locationManager = new LocationManager(context);
            navigationManager = new NavigationManager();
            directionsManager = new DirectionsManager();
        }
    }

    private static SharedPreferences prefs() {
        // MODE_PRIVATE keeps the file to this application; a null context throws here.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
