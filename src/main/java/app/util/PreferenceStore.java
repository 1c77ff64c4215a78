/*
 * Reads and writes the library's values by key. It fetches the SharedPreferences file from
 * AppConfig's Context on every call, so that Context must be set before first use.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.AppConfig;

/** The library's values, in one SharedPreferences file of the app given in AppConfig. */
public class PreferenceStore {
    private static final String FILE = "event_uploader";
    private static final PreferenceStore instance = new PreferenceStore();

    public static PreferenceStore getInstance() {
        return instance;
    }

    private SharedPreferences preferences() {
        return AppConfig.get().context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** The value, or null when absent. */
    public String getString(String key) {
        return preferences().getString(key, null);
    }

    public void putString(String key, String value) {
        // apply updates memory at once and writes to disk later, so a read right after this sees
        // the new value.
        preferences().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        // defaultValue comes back when the key is absent.
        return preferences().getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
