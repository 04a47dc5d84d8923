package com.mivorio.dev873048.app1064954;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network, asked of the connectivity service that a service hands in
 * through init(Context). Before init nothing counts as available.
 */
public final class NetworkState {
    private static ConnectivityManager connectivity;

    private NetworkState() {
    }

    public static void init(Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** True while a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** True when queued downloads may start: a network is connected. */
    public static boolean canDownload() {
        return isAvailable();
    }
}
