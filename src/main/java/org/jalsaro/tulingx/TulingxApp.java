/*
 * Initialises crash reporting, Realm and the app's shared services once per process in onCreate,
 * then exposes two of those services through static getters.
 */
package org.jalsaro.tulingx;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.BillingManager;
import org.jalsaro.tulingx.model.ConnectionController;

public class TulingxApp extends Application
{
    /**
     * Both static fields stay null until onCreate has run, so the getters return null before then.
     */
    private static ConnectionController localStore;
    private static BillingManager syncManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Initialize Crashlytics
        Fabric.with(this, new Crashlytics());

        // Initialize Realm
        Realm.init(this);
        // Runs right after Realm.init(this) and before ConnectionController and AccountService are set
        // up.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().build());

        // Initialize the local store
        localStore = new ConnectionController(getApplicationContext());

        // AccountService is initialised before the BillingManager is created; AccountFragment's
        // SyncTask later reaches that manager through getSyncManager.
        AccountService.init(this);
        initSyncManager();
    }

    private void initSyncManager()
    {
        // Initialize Sync Manager
        syncManager = new BillingManager(this,true);
    }

    public static BillingManager getSyncManager()
    {
        return syncManager;
    }

    public static ConnectionController getLocalStore()
    {
        return localStore;
    }
}
