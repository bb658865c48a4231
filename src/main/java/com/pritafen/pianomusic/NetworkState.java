/*
 * Answers whether the device has a usable network by asking the ConnectivityManager for the active
 * network on every query. init must run first; until it does, every query returns false.
 */
package com.pritafen.pianomusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network state. The application hands it its context at start.
 */
public final class NetworkState {
    private static Context context;

    static void init(Context appContext) {
        // Keeps the application context, so no activity is held after it is gone.
        context = appContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network is connected or connecting. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        // Needs a connected network of the Wi-Fi type, so a Wi-Fi network that is still connecting
        // gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
