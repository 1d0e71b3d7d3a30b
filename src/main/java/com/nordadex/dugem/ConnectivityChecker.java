package com.nordadex.dugem;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device's active network is connected. isConnected() takes no Context, so the
 * application context is kept here once init has been called with any Context of the app.
 */
public final class ConnectivityChecker {

    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void init(Context context) {
        // Only the application context is kept, so the static field never holds an Activity.
        appContext = context.getApplicationContext();
    }

    /**
     * False until init has been called.
     */
    public static boolean isConnected() {
        final Context context = appContext;
        if (context == null) {
            return false;
        }
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        final NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
