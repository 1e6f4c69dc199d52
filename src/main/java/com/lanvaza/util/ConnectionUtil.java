/*
 * Checks network reachability through the system ConnectivityManager. A missing manager or no
 * active network counts as offline.
 */
package com.lanvaza.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtil {

    private ConnectionUtil() {
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isConnect(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
