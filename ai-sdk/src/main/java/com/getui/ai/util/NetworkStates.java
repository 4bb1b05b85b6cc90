/*
 * Answers connectivity questions from ConnectivityManager's active network. Each check catches any
 * Throwable, logs it and falls back to a fixed answer instead of throwing.
 */
package com.getui.ai.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStates {

    /**
     * When the lookup throws, for example with a SecurityException because ACCESS_NETWORK_STATE is
     * missing, this returns true, so callers assume they are online. AiHttpClient relies on this
     * result to choose CONNECT_ERROR over ERROR_NETWORK.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isAvailable();
        } catch (Throwable e) {
            AiLogger.logWarning(e);
            return true;
        }
    }

    /**
     * Unlike isNetworkAvailable, this check returns false on error. It is true only for an
     * available mobile-type active network.
     */
    public static boolean isMobileConnected(Context context) {
        try {
            NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && networkInfo.isAvailable();
        } catch (Throwable e) {
            AiLogger.logWarning(e);
            return false;
        }
    }

    /**
     * Returns true only when the active network is an available Wi-Fi network, and false on any
     * error.
     */
    public static boolean isWifi(Context context) {
        try {
            NetworkInfo networkInfo = getConnectivityManager(context).getActiveNetworkInfo();
            return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && networkInfo.isAvailable();
        } catch (Throwable e) {
            AiLogger.logWarning(e);
            return false;
        }
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
