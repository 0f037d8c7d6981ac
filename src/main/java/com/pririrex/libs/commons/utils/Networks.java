/*
 * Two small network helpers: one reports whether the active network is connected, treating no
 * active network as offline, and one opens an HTTP connection to a URL string.
 */
package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Networks {

    public static boolean isInternetAvailable(Context context) {
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static HttpURLConnection openHttpConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

}
