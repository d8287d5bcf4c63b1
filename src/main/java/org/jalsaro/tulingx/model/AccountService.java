/*
 * Static front over ServerApi and the "account" preferences file. The account, plan, server and
 * purchase calls build a JSON body, post it, and read the answer through successOf. A failed or
 * non-"200" answer therefore becomes null, false, an empty list or unchanged state. The class also
 * keeps local flags (server, country, connect request, active, shutdown time) in the same file
 * where ServerApi stores the user id and token, and passes server app state to AppSettings. Calls
 * that use appContext throw NullPointerException until init has run.
 */
package org.jalsaro.tulingx.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import go.tulingx.Tulingx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.TulingxApp;
import org.jalsaro.tulingx.activity.SigninActivity;
import org.jalsaro.tulingx.activity.TulingxMainActivity;
import org.jalsaro.tulingx.activity.UpdaterActivity;
import org.jalsaro.tulingx.vpn.Service;

/**
 * The app's account, server list, plans and app state. init must run first: it keeps the
 * application context that the calls without a Context use.
 */
public class AccountService {
    /**
     * Holds the application context, not an Activity, so keeping it static holds no screen alive.
     * It is null until init runs.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    static SharedPreferences prefs() {
        // One shared file. ServerApi's signIn, logout and saveEmail use it too, so new keys must
        // not clash with user_id, token, email, server_id, country_code, connect_requested, active
        // or shutdown_time.
        return appContext.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static String getEmail(Context context) {
        return ServerApi.getEmail(context);
    }

    public static String getUserId(Context context) {
        // The context argument is not used; the value comes from the file set up by init. Returns
        // "" before sign-in and after logout.
        return prefs().getString("user_id", "");
    }

    public static String getUserToken(Context context) {
        return prefs().getString("token", "");
    }

    public static String getSessionToken(Context context) {
        // Returns the same value as the user token; no separate session token is stored.
        return getUserToken(context);
    }

    public static void signOut(Context context) {
        ServerApi.logout(context);
    }

    /**
     * Fills planInfo from the signed-in account; it keeps its defaults when that fails.
     */
    public static void loadPlanInfo(Context context, PlanInfo planInfo) {
        // On failure planInfo keeps whatever it held, for example "0", "0" and "" for a new
        // PlanInfo.
        JSONObject response = ServerApi.successOf(ServerApi.post("account", ServerApi.json("token", getUserToken(context))));
        if (response != null) {
            JSONObject info = response.optJSONObject("info");
            // Missing keys fall back one by one: planType and expireDate to "0", and data to "",
            // which is optString's default.
            planInfo.setPlanType(info.optString("planType", "0"));
            planInfo.setExpireDate(info.optString("expireDate", "0"));
            planInfo.setData(info.optString("data"));
        }
    }

    public static Tulingx.PostResult fetchPlans() {
        return ServerApi.post("plans", ServerApi.json("token", getUserToken(appContext)));
    }

    public static Tulingx.PostResult fetchPlanInfo() {
        // Sends no token; the body is an empty JSON object.
        return ServerApi.post("plan_prices", ServerApi.json());
    }

    public static Tulingx.PostResult postFeedback(String content) {
        return ServerApi.post("feedback", ServerApi.json("content", content));
    }

    /**
     * Asks the server whether the store's purchase is genuine; a verified one makes the signed-in
     * account premium.
     */
    public static boolean verifyPurchase(String sku, String purchaseToken, String packageName) {
        // Any failure, including no network or a non-"200" status, counts as not verified, so
        // isPurchaseInvalid then returns true.
        return ServerApi.successOf(ServerApi.post("verify_purchase", ServerApi.json("token", getUserToken(appContext),
                "sku", sku, "purchaseToken", purchaseToken, "packageName", packageName))) != null;
    }

    public static boolean isPurchaseInvalid(String sku, String purchaseToken, String packageName) {
        return !verifyPurchase(sku, purchaseToken, packageName);
    }

    /**
     * The servers in the server's order, only those whose premium mark equals premium when it is
     * given, or null when the list can't be had.
     */
    private static List<CountryItem> loadServers(Boolean premium) {
        JSONObject response = ServerApi.successOf(ServerApi.post("servers", ServerApi.json()));
        if (response == null) {
            return null;
        }
        JSONArray array = response.optJSONArray("info");
        List<CountryItem> servers = new ArrayList<>();
        // A missing info array gives an empty list, not null. Only a failed call gives null.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject server = array.optJSONObject(i);
            // premium is unboxed here. A server without a premium key reads as false, so it counts
            // as free.
            if (premium == null || server.optBoolean("premium") == premium) {
                // signal defaults to "0" so that the sort in getServers has a number to parse.
                servers.add(new CountryItem(server.optString("countryCode"), server.optString("id"), server.optString("signal", "0")));
            }
        }
        return servers;
    }

    /**
     * All servers, or null when the list can't be had. preferFastest puts the strongest signal
     * first.
     */
    public static List<CountryItem> getServers(boolean preferFastest) {
        List<CountryItem> servers = loadServers(null);
        if (servers != null && preferFastest) {
            Collections.sort(servers, new Comparator<CountryItem>() {
                @Override
                public int compare(CountryItem a, CountryItem b) {
                    // Sorts by signal, highest first: with a = 3 and b = 7 this returns 4, so 7
                    // comes before 3. Collections.sort is stable, so servers with equal signals
                    // keep the server's order.
                    return Integer.parseInt(b.getSignal()) - Integer.parseInt(a.getSignal());
                }
            });
        }
        return servers;
    }

    /**
     * The premium servers, or the free ones; an empty list when the list can't be had.
     */
    public static List<CountryItem> getCountries(boolean premiumOnly) {
        List<CountryItem> countries = loadServers(premiumOnly);
        // Callers can loop without a null check. An empty list can mean no servers or a failed
        // call.
        return countries == null ? new ArrayList<CountryItem>() : countries;
    }

    public static HashMap<String, CountryFlag> loadCountryFlags(boolean premiumOnly) {
        HashMap<String, CountryFlag> flags = new HashMap<>();
        // If a country code appears twice, the later server's entry replaces the earlier one, so
        // the map holds one flag per code.
        for (CountryItem item : getCountries(premiumOnly)) {
            String code = item.getCountryCode();
            // Lowercases with Locale.ENGLISH so that the device locale cannot change letters: "IT"
            // always becomes "it_flag". A code with no matching drawable gets id 0.
            flags.put(code, new CountryFlag(code, getDrawableId(appContext, code.toLowerCase(Locale.ENGLISH) + "_flag")));
        }
        return flags;
    }

    /**
     * The id of the drawable with this name, or 0 when there is none.
     */
    public static int getDrawableId(Context context, String name) {
        // Looks the name up at run time. A returned 0 is never a valid resource id.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getResourceByName(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static void saveServerId(String serverId) {
        // apply writes to disk in the background and returns at once. A read right after it still
        // sees the new value in memory.
        prefs().edit().putString("server_id", serverId).apply();
    }

    public static void saveServerId(Context context, String serverId) {
        // The context is ignored; the value goes to the same file as saveServerId(String).
        saveServerId(serverId);
    }

    public static void setCountryCode(String countryCode) {
        prefs().edit().putString("country_code", countryCode).apply();
    }

    public static void setConnectRequested(boolean requested) {
        prefs().edit().putBoolean("connect_requested", requested).apply();
    }

    public static void setActive(Context context, boolean active) {
        prefs().edit().putBoolean("active", active).apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public static void showAlert(Activity activity, String title, String message) {
        // A null listener on the OK button just closes the dialog.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Asks the server for the app state: it fills AppSettings and hands the newest and the
     * installed version to the main screen. Nothing changes when the server can't be reached.
     */
    public static void refreshState(TulingxMainActivity activity) {
        String installed;
        try {
            // If the package cannot be found, the refresh stops before any network call.
            installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        // Sends the installed version and the stored device id, so DeviceIdProvider creates the id
        // on the first refresh if none exists yet.
        JSONObject response = ServerApi.successOf(ServerApi.post("app_state", ServerApi.json("version", installed, "deviceId", DeviceIdProvider.getDeviceId(activity))));
        if (response == null) {
            return;
        }
        JSONObject info = response.optJSONObject("info");
        // All four values are replaced together. Keys missing from info become "".
        AppSettings.update(info.optString("activeFlag"), info.optString("promptFlag"), info.optString("updateUrl"), info.optString("checksum"));
        activity.setVersions(info.optString("newVersion"), installed);
    }

    /**
     * Opens the update prompt for the main screen's request 8888. The pending prompt is then
     * taken as shown.
     */
    public static void showPrompt(Activity activity) {
        // The getters read static fields, so this new instance sees the values that refreshState
        // stored.
        AppSettings settings = new AppSettings();
        Intent intent = new Intent(activity, UpdaterActivity.class);
        intent.putExtra("com.UpdaterActivity.UpdateUrl", settings.getUpdateUrl());
        intent.putExtra("com.UpdaterActivity.Checksum", settings.getChecksum());
        // Writes the prompt flag before the updater opens and keeps the other three values. The
        // prompt stays marked as shown even if the user leaves the updater at once.
        AppSettings.update(settings.getActiveFlag(), "1", settings.getUpdateUrl(), settings.getChecksum());
        // The result comes back to the activity's onActivityResult with request code 8888.
        activity.startActivityForResult(intent, 8888);
    }

    public static void openAccount(Activity activity) {
        activity.startActivity(new Intent(activity, SigninActivity.class));
    }

    /**
     * The device is shutting down: the tunnel stops and the shutdown is recorded.
     */
    public static void onShutdown(Context context) {
        // Clears both connection records, the app's local store and this file's connect request,
        // so after a restart both read as not connected and not requested.
        Service.keepRunning = false;
        TulingxApp.getLocalStore().setConnected(false);
        setConnectRequested(false);
        // Stored as milliseconds since the epoch, in wall-clock time.
        prefs().edit().putLong("shutdown_time", System.currentTimeMillis()).apply();
    }
}
