package com.dortaro.moca.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Network state of the device, read from the ConnectivityManager of the MOCA application.
 * Needs ACCESS_NETWORK_STATE; without it (or before init) no connection is reported.
 */
public final class NetworkUtils {

    /**
     * Kind of the active network. Its name goes as "connectivity" into events and the profile.
     */
    public enum Connectivity {
        None,
        Wifi,
        Mobile,
        Ethernet,
        Other
    }

    // prevent instantiations
    private NetworkUtils() {
    }

    private static NetworkInfo getActiveNetworkInfo() {
        try {
            Context context = MOCA.getApplication();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (Exception e) {
            MLog.w("Cannot read network state: " + e.getMessage());
            return null;
        }
    }

    public static Connectivity getCurrentConnectivity() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return Connectivity.None;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return Connectivity.Wifi;
            case ConnectivityManager.TYPE_ETHERNET:
                return Connectivity.Ethernet;
            case ConnectivityManager.TYPE_MOBILE:
                return Connectivity.Mobile;
            default:
                return Connectivity.Other;
        }
    }

    public static boolean hasInternetConnection() {
        return getCurrentConnectivity() != Connectivity.None;
    }

    public static boolean isConnectedToInternetViaWifiOrEthernet() {
        Connectivity connectivity = getCurrentConnectivity();
        return connectivity == Connectivity.Wifi || connectivity == Connectivity.Ethernet;
    }
}
