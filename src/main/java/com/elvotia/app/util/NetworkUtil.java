/*
 * Reports whether the device has an active Wi-Fi or cellular connection. getConnectionType reads
 * the active network's transports on API 23 and later and the legacy NetworkInfo type below that,
 * and isNetworkAvailable runs it with the application context.
 */
package com.elvotia.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.elvotia.app.PSApplication;

/**
 * A class that abstracts some Network-related stuff.
 */
public class NetworkUtil {
    // Network status of this device
    public enum ConnectionStatus {
        TYPE_NOT_CONNECTED,
        TYPE_MOBILE,
        TYPE_WIFI,
    }

    public static boolean isNetworkAvailable() {
        ConnectionStatus status = getConnectionType(PSApplication.getAppContext());
        return status != ConnectionStatus.TYPE_NOT_CONNECTED;
    }

    /**
     * Get the device's current network connection information, to see whether
     * the device is actually connected.
     *
     * @param context An Android context.
     * @return The current network type.
     */
    public static ConnectionStatus getConnectionType(Context context) {
        ConnectionStatus status = ConnectionStatus.TYPE_NOT_CONNECTED;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Wi-Fi is checked first, so a network with both transports reports TYPE_WIFI; an active
        // network with neither, such as Ethernet, stays TYPE_NOT_CONNECTED and isNetworkAvailable
        // returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (connectivityManager != null) {
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        status = ConnectionStatus.TYPE_WIFI;
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        status = ConnectionStatus.TYPE_MOBILE;
                    }
                }
            }
        } else {
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    // Legacy types follow the same order; any other type leaves
                    // TYPE_NOT_CONNECTED.
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        status = ConnectionStatus.TYPE_WIFI;
                    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        status = ConnectionStatus.TYPE_MOBILE;
                    }
                }
            }
        }

        return status;
    }
}
