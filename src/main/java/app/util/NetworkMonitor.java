/*
 * Answers whether the device has a connected network, through the ConnectivityManager of
 * AppConfig's Context, which must be set first.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.AppConfig;

public class NetworkMonitor {
    private static final NetworkMonitor instance = new NetworkMonitor();

    public static NetworkMonitor getInstance() {
        return instance;
    }

    /** Whether the device has a connected network. */
    public boolean isAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppConfig.get().context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No manager, or no active network, both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
