package com.apple.fashion.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Type of network we are connected over.
 */
public enum NetworkType {
    /**
     * The string given here is what toString() returns, so WIFI prints "wifi" while name() still
     * gives "WIFI".
     */
    UNKNOWN("unknown"), MOBILE("mobile"), WIFI("wifi");

    String _jsName;

    private NetworkType(String jsName) {
        _jsName = jsName;
    }

    /**
     * Returns the name of this network type.
     */
    @Override
    public String toString() {
        return _jsName;
    }

    /**
     * Retrieves a NetworkType based on the ConnectionType from an Android network connection.
     *
     * @param activeNetwork The active network connection
     * @return The NetworkType of <code>activeNetwork</code>
     */
    public static NetworkType getNetworkType(NetworkInfo activeNetwork) {
        NetworkType networkType;

        if (activeNetwork == null) {
            // Default to unknown if there is no passed in NetworkInfo.
            networkType = UNKNOWN;
        } else {

            // Every mobile subtype maps to MOBILE, and WiMAX is grouped with WIFI. Any other type,
            // such as ethernet or bluetooth, falls to UNKNOWN.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    networkType = MOBILE;
                    break;

                case ConnectivityManager.TYPE_WIFI:
                case ConnectivityManager.TYPE_WIMAX:
                    networkType = WIFI;
                    break;

                default:
                    networkType = UNKNOWN;
            }
        }

        return networkType;
    }
}
