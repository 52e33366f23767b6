/*
 * Wraps one private SharedPreferences file in a static API; init must run before get, put or
 * remove, which otherwise throw IllegalStateException. Each logical key is stored under one of two
 * real keys. Boolean, String, Integer and Long use the key itself; a Java-serialised Base64 object
 * uses the key with the serialized. prefix. put clears both before writing, so get can try the
 * plain key first and then the prefixed one without ever finding two values.
 */
package app.shared.base.core.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Key-value store of the app over SharedPreferences. Boolean, String, Integer and Long values are
 * stored as they are; other Serializable objects are stored Java-serialised in Base64.
 */
public final class PreferenceStore {

    /**
     * Name of the preferences file
     */
    private static final String PREFS_NAME = "app_preferences";
    /**
     * Key prefix under which serialised objects are kept
     */
    private static final String OBJECT_PREFIX = "serialized.";

    /**
     * Set by init and null until then.
     */
    private static SharedPreferences preferences;

    private PreferenceStore() {
    }

    /**
     * Opens the store; called once from the application class
     *
     * @param context Any context of the app
     */
    public static void init(Context context) {
        // The application context keeps the store from holding on to an activity.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs() {
        if (preferences == null)
            throw new IllegalStateException("PreferenceStore.init was not called");
        return preferences;
    }

    /**
     * Reads a value
     *
     * @param key          Key of the value
     * @param defaultValue Value returned when the key is absent or unreadable
     * @return Stored value or defaultValue
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, T defaultValue) {
        // getAll copies every entry on each call; looking the key up there works for any stored
        // type without knowing it in advance.
        Object value = prefs().getAll().get(key);
        if (value == null) {
            String data = prefs().getString(OBJECT_PREFIX + key, null);
            if (data != null)
                value = deserialize(data);
        }
        // The cast is unchecked, so a type mismatch shows up at the caller. For example, after
        // put("k", 5), get("k", 0L) returns an Integer, and assigning it to a Long throws
        // ClassCastException.
        return value != null ? (T) value : defaultValue;
    }

    /**
     * Stores a value; null removes the key
     *
     * @param key   Key of the value
     * @param value Boolean, String, Integer, Long or another Serializable object
     */
    public static void put(String key, Object value) {
        // Clearing both forms first means switching a key between an object and a String never
        // leaves an old copy that get could return.
        SharedPreferences.Editor editor = prefs().edit().remove(key).remove(OBJECT_PREFIX + key);
        // Types not listed, such as Double, take the serialised path: put("k", 2.5) is stored
        // under serialized.k.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof String)
            editor.putString(key, (String) value);
        else if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Long)
            editor.putLong(key, (Long) value);
        else if (value instanceof Serializable)
            editor.putString(OBJECT_PREFIX + key, serialize((Serializable) value));
        else if (value != null)
            throw new IllegalArgumentException("Value of " + key + " is not Serializable");
        // apply updates the in-memory values at once, so a following get sees the new value while
        // the file is written in the background.
        editor.apply();
    }

    /**
     * Removes a value
     *
     * @param key Key of the value
     */
    public static void remove(String key) {
        prefs().edit().remove(key).remove(OBJECT_PREFIX + key).apply();
    }

    private static String serialize(Serializable value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            // NO_WRAP keeps the text on one line; deserialize decodes it with the same flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            // A field that can not be serialised makes writeObject throw, and that surfaces here
            // as IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private static Object deserialize(String data) {
        // A value that no longer reads (for example after a class change) counts as absent.
        try {
            // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException,
            // which is caught together with the stream errors.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(data, Base64.NO_WRAP)));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }
}
