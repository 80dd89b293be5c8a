/*
 * Tells whether the active network uses Wi-Fi, looking up the connectivity service through the
 * current application since callers pass no Context.
 */
package com.pelvemex.JWEs;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Network checks for downloads that start by themselves. The callers pass no Context, so the
 * application's is used.
 */
public class NetworkUtils {

    /** Queued episodes download on their own only over Wi-Fi. */
    public static boolean isDownloadAllowed() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        // False with no connectivity service, no capabilities for the active network, or a network
        // such as mobile data that has no Wi-Fi transport.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }
}
