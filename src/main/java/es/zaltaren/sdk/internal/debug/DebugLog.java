/*
 * Writes SDK debug messages to Android's log, but only while the static flag is set.
 */
package es.zaltaren.sdk.internal.debug;

import android.util.Log;

/** SDK debug log, written only while debug mode is on. */
public final class DebugLog {
    /**
     * volatile, so enabling it on one thread is seen by code logging on other threads.
     */
    private static volatile boolean enabled;

    private DebugLog() {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String message) {
        if (enabled) {
            // Logged at debug level under the tag "ZaltarenSdk".
            Log.d("ZaltarenSdk", message);
        }
    }

    /** Marks a step whose message its caller does not hand over. */
    public static void log() {
    }

    public static void print() {
    }

    public static void trace() {
    }
}
