/*
 * Holds the library's settings: tuning values as statics, and the app's Context, ids and server
 * address on the one shared instance that get returns.
 */
package app.core;

import android.content.Context;

/** The library's settings, set by its caller before EventUploader.init. */
public class AppConfig {
    /** The stored event count that starts a send. */
    public static int sendThreshold = 50;
    /** How long events are kept, in milliseconds. */
    public static long retention = 7L * 24 * 60 * 60 * 1000;
    /** When not zero, used in place of retention, in milliseconds. */
    public static long defaultRetention = 0;
    /** Seconds between periodic sends; must be positive. */
    public static int sendInterval = 60;

    private static final AppConfig config = new AppConfig();

    /** The app's Context, for the preferences and the network state. */
    public Context context;
    /**
     * Also the last path part of each URL that NetworkClient.buildUrl makes.
     */
    public String appId;
    /**
     * Follows the app id's last six characters in the id prefix, as in "123456#play#".
     */
    public String appChannel;
    /** The collector's base URL, such as "http://127.0.0.1:8080". */
    public String serverUrl;

    public static AppConfig get() {
        return config;
    }
}
