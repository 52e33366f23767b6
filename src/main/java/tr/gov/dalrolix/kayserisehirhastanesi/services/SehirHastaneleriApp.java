/*
 * Initialises shared singletons when the process starts: the preference store first, then the SDK,
 * both before any activity runs. caCertificate is a plain static field that stays null until it is
 * assigned elsewhere.
 */
package tr.gov.dalrolix.kayserisehirhastanesi.services;

import android.app.Application;

import app.shared.base.core.storage.prefs.PreferenceStore;
import es.zaltaren.sdk.ZaltarenSdk;

/**
 * Application class of the app
 */
public class SehirHastaneleriApp extends Application {

    /**
     * CA certificate (PEM bytes) of the hospital service, loaded by MainActivity
     */
    public static byte[] caCertificate;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceStore.init(this);
        ZaltarenSdk.init(this);
    }
}
