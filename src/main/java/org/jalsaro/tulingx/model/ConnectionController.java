/*
 * Wraps one boolean in the "connection" preferences file. Every instance reads and writes the same
 * file, so a value set through one instance is seen by all.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the VPN connection is up, in the app's preferences.
 */
public class ConnectionController {
    private final SharedPreferences prefs;

    public ConnectionController(Context context) {
        prefs = context.getSharedPreferences("connection", Context.MODE_PRIVATE);
    }

    public void resetConnection() {
        setConnected(false);
    }

    public void setConnected(boolean connected) {
        prefs.edit().putBoolean("connected", connected).apply();
    }

    public boolean isConnected() {
        // Reads false before anything is stored, for example on first install.
        return prefs.getBoolean("connected", false);
    }
}
