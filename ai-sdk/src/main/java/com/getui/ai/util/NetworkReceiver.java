/*
 * A base receiver that calls onNetworkAvailable when a connectivity-change broadcast arrives and
 * the active network is usable. Subclasses supply the reaction, and the appContext field is kept
 * for their use.
 */
package com.getui.ai.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public abstract class NetworkReceiver extends BroadcastReceiver {

    public final Context appContext;

    public NetworkReceiver(Context appContext) {
        this.appContext = appContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        
        // A different action, or a connectivity change while offline, only logs a warning.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && NetworkStates.isNetworkAvailable(context)) {

            try {
                // A failure in the subclass callback is logged, so it never propagates out of
                // onReceive.
                onNetworkAvailable();
            } catch (Throwable e) {
                AiLogger.logError("NetworkBroadcastReceiver", e);
            }

        } else {
            AiLogger.LoggerHolder.getInstance().logger.w("receiver network unavailable");
        }
    }

    /**
     * 网络恢复时，触发该方法
     * */
    protected abstract void onNetworkAvailable();
}
