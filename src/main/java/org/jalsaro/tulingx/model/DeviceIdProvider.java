/*
 * Once an id is stored, every call returns that same random UUID string. The method is
 * synchronized so that two first calls at the same time cannot create two ids.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences.
 */
public class DeviceIdProvider {
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = prefs.getString("device_id", null);
        if (id == null) {
            // The id lives only in preferences, so clearing app data creates a new one.
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }
}
