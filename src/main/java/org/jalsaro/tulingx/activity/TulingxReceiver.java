/*
 * Listens for broadcasts and acts on device shutdown by calling AppUtils.handleShutdown. For
 * connectivity changes it reads the NetworkInfo extra and checks for a connected Wi-Fi network.
 */
package org.jalsaro.tulingx.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import base.client.app.util.AppUtils;

public class TulingxReceiver extends BroadcastReceiver {
    public TulingxReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Registering for a sticky broadcast redelivers its last value at once, and this check
        // ignores that replay so only new events are handled.
        if (isInitialStickyBroadcast())
            return;

        if (action.equals(Intent.ACTION_SHUTDOWN)) {
            AppUtils.handleShutdown(context);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected()) {
                }
            }

        }
    }
}
