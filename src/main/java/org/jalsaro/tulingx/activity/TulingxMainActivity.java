/*
 * Drives the main screen of a VPN client: a connect button that starts or stops a VPN service, a
 * left drawer menu with share, contact, about or update, and quit entries, and a right drawer that
 * hosts a country picker. Once the view fields are bound, initialize registers lifecycle callbacks
 * and a broadcast receiver, starts the color animations and launches ServerLoadTask. That task
 * loads the server list on a worker thread, applies the top server and sets connectionState.
 * connectionState then gates the connect button and both drawers, while refreshOnResume lets
 * onActivityResult skip the sync work of the resume that follows it.
 */
package org.jalsaro.tulingx.activity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.TulingxApp;
import org.jalsaro.tulingx.fragment.CountryWrapperFragment;
import org.jalsaro.tulingx.model.AccountService;
import org.jalsaro.tulingx.model.AppSettings;
import org.jalsaro.tulingx.model.ConnectionController;
import org.jalsaro.tulingx.model.CountryItem;
import org.jalsaro.tulingx.model.NavigationAdapter;
import org.jalsaro.tulingx.model.NavigationItem;
import org.jalsaro.tulingx.model.OnCountrySelectListener;
import org.jalsaro.tulingx.model.ShareDialog;
import org.jalsaro.tulingx.view.LoadingView;
import org.jalsaro.tulingx.view.ToastUtils;
import org.jalsaro.tulingx.vpn.Service;
import org.tulingx.mobilesdk.Tulingx;

public class TulingxMainActivity extends AppCompatActivity implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {
    /**
     * Parsed once per class load; the animators in startBackgroundAnimations and both transition
     * drawables fade between these two values.
     */
    private static final int colorGreen = Color.parseColor("#7cd273");
    private static final int colorWhite = Color.parseColor("#FFFFFF");
    /**
     * Only compared in onActivityResult. The VPN consent request uses the literal 7777 instead, so
     * the two request codes stay distinct.
     */
    private final int requestCodeMain = 8888;
    private Activity activity;
    /**
     * The three values of connectionState. ServerLoadTask moves it from failed to idle when it
     * starts, and from idle to connected or failed when it finishes.
     */
    private final int stateFailed = -1;
    private final int stateIdle = 0;
    private final int stateConnected = 1;

    /**
     * None of these view fields are assigned in this class's own code. They must be bound before
     * initialize runs, because showVersion, startBackgroundAnimations and buildNavigationMenu
     * dereference them.
     */
    View topBar;

    View bottomBar;

    DrawerLayout drawerLayout;

    ListView menuList;

    RelativeLayout drawerPane;

    ImageView serverIcon;

    TextView versionText;

    ImageView countryFlag;

    LoadingView loadingView;

    Button connectButton;

    TextView statusTitle;

    TextView statusHint;

    private ActionBarDrawerToggle drawerToggle;

    private AppSettings settings;
    /**
     * Built in startBackgroundAnimations with a 500 ms duration and kept here so the same
     * animators can be started again later.
     */
    private ObjectAnimator fadeToWhite;
    private ObjectAnimator fadeToGreen;

    // Set once the app has gone to the background
    private boolean inBackground = false;
    
    // When false, the next onResume() only resets this flag
    public boolean refreshOnResume = true;

    // The color-based background of Tulingx
    ColorDrawable[] colorsForward = {new ColorDrawable(colorWhite), new ColorDrawable(colorGreen)};
    /**
     * Mirror of colorsForward. Each TransitionDrawable cross-fades from its first layer to its
     * second when startTransition is called.
     */
    ColorDrawable[] colorsReverse = {new ColorDrawable(colorGreen), new ColorDrawable(colorWhite)};
    private TransitionDrawable forwardTransition = new TransitionDrawable(colorsForward);
    private TransitionDrawable reverseTransition = new TransitionDrawable(colorsReverse);

    private Context appContext;

    private BroadcastReceiver connectivityReceiver;

    /**
     * Replaced by a fresh instance in onCreate and afterwards only changed field by field through
     * applyServer, so any reference returned by getCurrentServer sees later updates.
     */
    private CountryItem currentServer = null;
    private ImageView currentFlagView = null;
    /**
     * Holds a server id rather than a display name: both loadFirstServer and promoteCurrentServer
     * pass server.getId() to setSelectedCountry.
     */
    private String selectedCountry = "";
    /**
     * Read by loadFirstServer on the AsyncTask worker thread and written on the main thread by the
     * task's pre and post callbacks, so volatile makes each write visible across threads. It
     * starts as failed, so the drawers and button report an error until a load succeeds.
     */
    volatile int connectionState = stateFailed;
    private ConnectionController connectionController;

    /**
     * Passed to AccountService.getServers in promoteCurrentServer. It has no effect on the initial
     * load, which always asks with false.
     */
    private boolean preferFastest = false;
    /**
     * Cached by loadFirstServer, so it stays null until a load returns a non-empty list.
     */
    private List<CountryItem> serverList = null;

    /**
     * Both stay empty until setVersions is called, and buildNavigationMenu adds the about or
     * update entry only when both are non-empty.
     */
    private String currentVersion = "";
    private String newVersion = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Putting null under the support library's saved-fragments key stops super.onCreate from
        // re-creating fragments such as the country picker, which is built with constructor
        // arguments. The key must be cleared before the super call because that call is where the
        // restore happens.
        if (savedInstanceState != null) {
            savedInstanceState.putParcelable("android:support:fragments", null);
        }

        super.onCreate(savedInstanceState);
        // The activity keeps this one instance for its whole life. applyServer copies fields into
        // it instead of replacing it.
        currentServer = new CountryItem();
    }
    
    /**
     * Must run after the view fields are bound and before buildNavigationMenu or onResume need
     * settings, activity or connectionController, all of which are first assigned here.
     */
    void initialize() {
        // Register Tulingx
        getApplication().registerActivityLifecycleCallbacks(this);

        // Allow network access on the UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // Hide the action bar
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }

        // Show the top notification bar
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Save some key objects
        appContext = this.getApplicationContext();
        // Takes the connection controller from TulingxApp. applyConnectionState and quitApp later
        // update it.
        connectionController = TulingxApp.getLocalStore();

        // When the VPN service is not running, the stored connection state is reset so it cannot
        // still claim a connection from an earlier run.
        if (!Service.isRunning(appContext)) {
            connectionController.resetConnection();
        }

        // Get connectivity notifications
        IntentFilter connFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        connFilter.addAction(Intent.ACTION_SHUTDOWN);
        connFilter.addAction(Intent.ACTION_USER_PRESENT);
        connFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        // The receiver is kept in a field so onDestroy can unregister it; it stays registered for
        // the whole life of the activity.
        connectivityReceiver= new ConnectivityReceiver();
        registerReceiver(connectivityReceiver, connFilter);

        // Show version
        showVersion();

        // Start the background animations
        startBackgroundAnimations();
        settings = new AppSettings();
        resetState();

        // Stored so that isReadyToConnect and onResume can pass it to AccountService.getUserId.
        // The server list load starts right after this, on an AsyncTask.
        activity = this;

        // Get list of servers, include the free ones
        new ServerLoadTask(this).execute();
    }

    private void resetState() {
    }

    private boolean canConnect() {
        resetState();
        return true;
    }

    /**
     * Returns true only when settings exist, the active flag is exactly "1" and the stored user id
     * is non-empty. For example, flag "1" with user id "" gives false. A null active flag also
     * gives false, because of the null check before equals.
     */
    public boolean isReadyToConnect() {
        return settings != null && settings.getActiveFlag() != null && settings.getActiveFlag().equals("1") && !AccountService.getUserId(activity).equals("");
    }

    @Override
    protected void onResume() {
        super.onResume();
        resetState();
        buildNavigationMenu();
        refreshSettings();

        // refreshOnResume is cleared only by onActivityResult. This branch turns it back on, so
        // exactly one resume is skipped.
        if (!refreshOnResume) {
            refreshOnResume = true;
        } else {
            // The purchase sync runs only when a user id is stored; the active flag and state
            // refresh run on every resume that is not skipped.
            if (!AccountService.getUserId(activity).equals("")) {
                TulingxApp.getSyncManager().syncPurchases();

            }

            AccountService.setActive(this, true);
            AccountService.refreshState(this);
        }
    }

    public void refreshSettings()
    {

    }

    public void startBackgroundAnimations() {
        // Initialize a fade animation for the white and green background
        fadeToWhite = ObjectAnimator.ofObject(drawerLayout, "backgroundColor", new ArgbEvaluator(), colorGreen, colorWhite);
        fadeToGreen = ObjectAnimator.ofObject(drawerLayout, "backgroundColor", new ArgbEvaluator(), colorWhite, colorGreen);
        fadeToWhite.setDuration(500);
        fadeToGreen.setDuration(500);
        // Each transition cross-fades its two ColorDrawable layers over 500 ms.
        reverseTransition.startTransition(500);
        forwardTransition.startTransition(500);

        getLayoutInflater();
    }

    /**
     * With connected true, the status hint shows the country of currentServer in the device's
     * language. For example, language "en" and code "DE" give "Germany". The flag drawable is
     * looked up by name: "DE" becomes "de_flag". Lowercasing with Locale.ENGLISH keeps the name
     * stable on devices whose default locale changes case mapping, such as Turkish, where "I"
     * would otherwise become a dotless i.
     */
    public void updateConnectionUi(boolean connected) {
        if (connected) {
            // Switch the button to disconnect state
            connectButton.setText(R.string.wait_disconnect);
            statusTitle.setText(R.string.wait_disconnect_top_hint);
            statusHint.setText(new Locale(getResources().getConfiguration().locale.getLanguage(), currentServer.getCountryCode()).getDisplayCountry());

            String resourceID = getCurrentServer().getCountryCode().toLowerCase(Locale.ENGLISH) + "_flag";
            countryFlag.setImageResource(AccountService.getDrawableId(this, resourceID));
        } else {
            // Do not show a country on the main screen
            countryFlag.setImageResource(R.drawable.icon_fast_servers);

            // Switch the button to connect state
            connectButton.setText(R.string.wait_connect);
            statusTitle.setText(R.string.wait_connect_top_hint);
            statusHint.setText(R.string.wait_connect_bottom_hint);
        }
    }

    public void showVersion() {
        // Set version info
        try {
            // Reads the running package's own version name. It depends on appContext, so it only
            // works once initialize has set that field.
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            String versionName = pInfo.versionName;
            Log.d("TulingxMainActivity", "Currently running Tulingx version: " + versionName);
            versionText.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TulingxMainActivity", "Could not find package: " + e.getMessage());
        }
    }

    /**
     * Stores both strings and rebuilds the menu at once, so the about or update entry appears
     * without waiting for the next resume.
     */
    public void setVersions(String newVersion, String currentVersion) {
        this.currentVersion = currentVersion;
        this.newVersion = newVersion;
        buildNavigationMenu();
    }

    /**
     * Builds the drawer entries in this order: share, contact, then about or update when versions
     * are known, then quit. A click is resolved as position to item to title to action, so the
     * list order and the action map keys must use the same title strings. Two entries with equal
     * titles would share one action.
     */
    public void buildNavigationMenu() {
        final TulingxMainActivity mainActivity = this;
        Resources res = getResources();

        // The prompt is shown whenever the prompt flag is "0", on every rebuild, and that includes
        // every resume and every setVersions call.
        if (settings.getPromptFlag() != null && settings.getPromptFlag().equals("0")) {
            AccountService.showPrompt(this);
        }

        // Initialize the menu with items that are always shown
        final ArrayList<NavigationItem> menuItems = new ArrayList<NavigationItem>()
        {{
            add(new NavigationItem(res.getString(R.string.share_option), R.drawable.ic_share));
            add(new NavigationItem(res.getString(R.string.contact_option), R.drawable.ic_contact));
        }};

        // Fill in the unique menu items
        NavigationAdapter adapter = new NavigationAdapter(this, menuItems);

        // Keyed by the localized title string, which onMenuItemSelected looks up from the clicked
        // item.
        final Map<String, MenuAction> menuActions = new HashMap<String, MenuAction>();

        // Show upgrade button if the app is out of date
        if (!currentVersion.equals("") && !newVersion.equals("")) {
            if (currentVersion.equals(newVersion)) {
                menuItems.add(new NavigationItem(res.getString(R.string.about_option), R.drawable.ic_feed));
            } else {
                menuItems.add(new NavigationItem(res.getString(R.string.new_version_menu_hint), R.drawable.ic_feed_new));
            }
        }

        // Add the quit control
        menuItems.add(new NavigationItem(res.getString(R.string.quit_option), R.drawable.ic_quit));

        // Build the main menu
        
        menuActions.put(res.getString(R.string.quit_option), new MenuAction() {
                @Override
                public void onSelected() { mainActivity.quitApp(); }
        });
        

        menuActions.put(res.getString(R.string.contact_option), new MenuAction() {
            @Override
            public void onSelected() { mainActivity.sendContactEmail(); }
        });

        if (!currentVersion.equals("") && !newVersion.equals("")) {
            if (currentVersion.equals(newVersion)) {
                menuActions.put(res.getString(R.string.about_option), new MenuAction() {
                    @Override
                    public void onSelected() { mainActivity.openAbout(newVersion, currentVersion); }
                });
            } else {
                menuActions.put(res.getString(R.string.new_version_menu_hint), new MenuAction() {
                    @Override
                    public void onSelected() {
                        mainActivity.openAbout(newVersion, currentVersion);
                    }
                });
            }
        }

        menuActions.put(res.getString(R.string.share_option), new MenuAction() {
            @Override
            public void onSelected() {
                // Opens the share dialog with an empty string argument each time the entry is
                // picked.
                new ShareDialog(mainActivity).show("");
            }
        });

        // Display the menu view
        menuList.setAdapter(adapter);
        // A null divider removes the separator lines between rows.
        menuList.setDivider(null);

        // Set what happens when an item in the menu is selected
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onMenuItemSelected(menuActions, menuItems, position);
            }
        });

        // App icon in the action bar clicks and toggles the menu drawer
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close)
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // invalidateOptionsMenu makes the system rebuild the options menu to match the
                // drawer state.
                TulingxMainActivity.this.invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                Log.d("TulingxMainActivity", "onDrawerClosed: " + TulingxMainActivity.this.getTitle());
                TulingxMainActivity.this.invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Open the menu item selected
     */
    void onMenuItemSelected(Map<String, MenuAction> menuActions, ArrayList<NavigationItem> items, int position)
    {
        // With four items, position 4 fails this check; it is logged and the drawer closes without
        // running anything. A valid position is also marked as checked in the list.
        if (position >= 0 && position < items.size()) {
            menuList.setItemChecked(position, true);
        } else {
            showError("Tried to access menu item outside index range");
            return;
        }

        NavigationItem item = items.get(position);

        if (item == null) {
            showError(String.format("Missing navigation item at position: %d", position));
            return;
        }

        String title = item.getTitle();

        if (title == null) {
            showError(String.format("Missing item title at position: %d", position));
            return;
        }

        // A title with no entry in the map runs nothing, but the drawer still closes below.
        MenuAction action = menuActions.get(title);

        if (action != null) {
            Log.d("TulingxMainActivity", "Menu option " + title + " selected");
            action.onSelected();
        }

        // Hide the drawer whether the user selected an item or not
        drawerLayout.closeDrawer(drawerPane);
    }

    /**
     * Log error messages from the navigation menu and close the drawer
     */
    void showError(String message)
    {
        // A null message is ignored completely, so in that case the drawer is also left open.
        if (message != null) {
            Log.e("TulingxMainActivity", message);
            drawerLayout.closeDrawer(drawerPane);
        }
    }

    /**
     * While the server list is loading (idle), taps are ignored. After a failed load a toast
     * warns, but the left drawer still opens.
     */
    void openMenuDrawer() {
        if (stateIdle != connectionState) {
            if (stateFailed == connectionState) {
                ToastUtils.show(
                          getApplicationContext()
                        , getResources().getString(R.string.vpn_not_connect_hint)
                );
            }

            drawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Uses the same gate as openMenuDrawer, and then shows the country picker in the right drawer.
     */
    void selectServerFromDrawer() {
        if (stateIdle != connectionState) {
            if (stateFailed == connectionState) {
                ToastUtils.show(
                          getApplicationContext()
                        , getResources().getString(R.string.vpn_not_connect_hint)
                );
            }

            resetState();
            openServerPicker();
        }
    }

    void closeDrawer() {
        drawerLayout.closeDrawer(drawerPane);
    }

    private void openServerPicker() {
        // The listener saves the picked server id. It updates the country name and flag only while
        // the button shows the disconnect label, meaning the screen is in its connected state.
        CountryWrapperFragment fragment = new CountryWrapperFragment(this, new OnCountrySelectListener()
        {
            @Override
            public void onCountrySelected(CountryItem server, int flagId)
            {
                AccountService.saveServerId( server.getId() );

                if( TulingxMainActivity.this.connectButton.getText().equals( TulingxMainActivity.this.getResources().getString(R.string.wait_disconnect) ) ) {
                    String resourceID = server.getCountryCode().toLowerCase(Locale.ENGLISH) + "_flag";
                    TulingxMainActivity.this.statusHint.setText(new Locale(getResources().getConfiguration().locale.getLanguage(), server.getCountryCode()).getDisplayCountry());

                    TulingxMainActivity.this.countryFlag.setImageResource(AccountService.getDrawableId(appContext, resourceID));
                }
            }
        });

        // replace swaps out any picker fragment already in the right pane, so repeated openings do
        // not stack fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.drawerPaneRight, fragment).commit();

        drawerLayout.openDrawer(Gravity.END);
    }

    public CountryItem getCurrentServer() {
        return currentServer;
    }

    /**
     * Copies only the country code and id into the shared currentServer. A null item leaves it
     * unchanged.
     */
    public void applyServer(CountryItem item) {
        if (item != null) {
            currentServer.setCountryCode(item.getCountryCode());
            currentServer.setId(item.getId());
        }
    }

    public ImageView getCurrentFlagView() {
        return currentFlagView;
    }

    public String getSelectedCountry() {
        return selectedCountry;
    }

    public void setSelectedCountry(String country) {
        selectedCountry = country;
    }

    /**
     * Keeps the on-screen state and the connection controller in step; both are always set from
     * the same flag.
     */
    private void applyConnectionState(boolean state) {
        updateConnectionUi(state);
        connectionController.setConnected(state);
    }

    public void setPreferFastest(boolean preferFastest) {
        this.preferFastest = preferFastest;
    }

    /**
     * Looks for the current server in a fresh list. If its signal value parses below 3 and it is
     * not already the list's top entry, the server is applied, recorded as the selected country
     * and saved. For example, current id "s2" with signal "1" while the top is "s1" gets
     * re-applied and saved; signal "3" or higher, or being the top entry, changes nothing. It
     * returns true for any non-empty list, whether or not a match was found.
     */
    private boolean promoteCurrentServer()
    {
        List<CountryItem> serverList = AccountService.getServers(preferFastest);

        if (serverList == null || serverList.size() == 0) {
            return false;
        }

        CountryItem topServer = serverList.get(0);
        String selectedId = getCurrentServer().getId();

        for( CountryItem server : serverList )
        {
            final String serverId = server.getId();
            if( serverId.equals( selectedId ) )
            {
                int load = Integer.parseInt(server.getSignal());

                if (load < 3) {
                    // Display the server if it's good
                    if (!selectedId.equals(topServer.getId())) {
                        applyServer(server);
                        setSelectedCountry(server.getId());
                        AccountService.saveServerId(server.getId());
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Runs on the ServerLoadTask worker thread. It returns null when the state is already
     * connected, when the list is empty, or when the top server has no id. Otherwise it caches the
     * list and applies and saves the top server. It then returns that server's country code unless
     * its signal is "0". For example, top {id "7", code "US", signal "2"} returns "US", while
     * signal "0" still applies server 7 but returns null.
     */
    public String loadFirstServer() {
        String topCountry = null;

        if (stateConnected == connectionState) {
            return topCountry;
        }

        List<CountryItem> serverList = AccountService.getServers(false);

        if (serverList == null || serverList.size() == 0) {
            return topCountry;
        }

        this.serverList = serverList;

        CountryItem topServer = serverList.get(0);
        String countryId = topServer.getId();
        String countryName = topServer.getCountryCode();
        String load = topServer.getSignal();

        if (countryId == null || countryId.length() == 0) {
            return topCountry;
        }

        applyServer(topServer);
        setSelectedCountry(countryId);
        AccountService.saveServerId(getCurrentServer().getId());

        if (!load.equals("0")) {
            topCountry = countryName;
        }

        return topCountry;
    }

    /**
     * The cached list holds every server, so premiumOnly gives null. Otherwise it is the list
     * cached by loadFirstServer, which is null until a load succeeds.
     */
    public List<CountryItem> getServerList(boolean premiumOnly) {
        return premiumOnly ? null : serverList;
    }

    /**
     * Backed by the volatile field, so callers on any thread read the latest value.
     */
    public int getConnectionState() {
        return connectionState;
    }

    /**
     * Toggle the VPN gateway connection
     */
    public void switchTulingx(View view) {
        // Nothing happens while idle, and a failed load only shows a toast. Otherwise the
        // direction comes from the button label: the connect label means connect, and any other
        // label means disconnect. Connecting first needs a network; without one, an alert is shown
        // and nothing else changes.
        Resources res = getResources();
        if (stateIdle == connectionState) {
            return;
        }

        if (stateFailed == connectionState) {
            ToastUtils.show(
                              getApplicationContext()
                            , getResources().getString(R.string.vpn_not_connect_hint)
            );
            return;
        }

        final Button button = (Button)view;

        // Should we connect or disconnect?
        boolean tryingToConnect = button.getText().equals(res.getString(R.string.wait_connect));

        // If we want to connect and we should not, return
        if (tryingToConnect && !canConnect()) {
            return;
        }

        if (tryingToConnect && !AccountService.isNetworkAvailable(getApplicationContext())) {
            AccountService.showAlert(this, "Tulingx", getResources().getString(R.string.no_internet_connection));

            return;
        }

        // Reset the state
        resetState();

        // Are we connect or disconnecting?
        if (tryingToConnect) {
            // Select the first found server
            promoteCurrentServer();

            try {
                connectButton.setText(R.string.wait_connecting);
                statusTitle.setText(R.string.wait_connecting_top_hint);

                Log.d("TulingxMainActivity", "Load VPN configuration");
                // VpnService.prepare returns an intent when the user still has to approve this app
                // as a VPN. That request goes to the system dialog with code 7777, and
                // onActivityResult finishes the connection. A null intent means approval already
                // exists, so the service starts at once.
                Intent vpnIntent = VpnService.prepare(getApplicationContext());
                if (vpnIntent != null) {
                    Log.w("TulingxMainActivity", "Requesting VPN connection");
                    refreshOnResume = true;
                    startActivityForResult(vpnIntent, 7777);
                } else {
                    Log.d("TulingxMainActivity", "VPN enabled, starting Tulingx...");
                    applyConnectionState(true);

                    // Initialize and start the service
                    Tulingx.start(getApplicationContext());
                    startVpnService();
                }

                // Reached on both the dialog path and the direct path, so the connect request is
                // recorded before the user has answered the dialog.
                AccountService.setConnectRequested(true);
            } catch (Exception e) {
                Log.e("TulingxMainActivity", "Could not establish VPN connection: " + e.getMessage());

                // Change the button texts accordingly
                connectButton.setText(R.string.wait_connect);
                statusTitle.setText(R.string.wait_connect_top_hint);
                statusHint.setText(R.string.wait_connect_bottom_hint);
            }
        } else {
            Log.d("TulingxMainActivity", "Shutdown VPN ");
            // keepRunning is a static flag on the service class; clearing it is the only stop
            // signal sent from here, since no stopService call is made.
            Service.keepRunning = false;
            applyConnectionState(false);

            // Change the button texts accordingly
            connectButton.setText(R.string.wait_connect);
            statusTitle.setText(R.string.wait_connect_top_hint);
            statusHint.setText(R.string.wait_connect_bottom_hint);

            AccountService.setConnectRequested(false);
        }

        // Re-enable the button after two seconds
        new Handler().postDelayed(
                  new Runnable() {
                    @Override
                    public void run() {
                        // A Handler created with no arguments posts to the current thread's
                        // looper, so the runnable runs on the main thread after 2000 ms.
                        connectButton.setEnabled(true);
                    }
                }
                , 2000);
    }
    
    /**
     * Handle back button presses
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        // Build.VERSION.SDK is the API level as a string; above 5 means API 6 or later. Only the
        // first back event is redirected, and auto-repeats with a count above zero fall through to
        // the default handling.
        if (Integer.parseInt(Build.VERSION.SDK) > 5
             && keyCode == KeyEvent.KEYCODE_BACK
             && event.getRepeatCount() == 0) {
            Log.d("TulingxMainActivity", "onKeyDown Called");
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Move Tulingx to the background when the user presses back
     * 
     */
    @Override
    public void onBackPressed() 
    {
        // super is not called, so the activity is not finished. Launching the home screen in a new
        // task puts the app behind it while the VPN state stays as it was.
        Log.d("TulingxMainActivity", "onBackPressed Called");
        
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
    }

    /**
     * Unregister the lifecycle callbacks and the broadcast receiver
     */
    @Override
    protected void onDestroy()
    {
        // unregisterReceiver throws if the receiver is not registered. The null check covers the
        // case where initialize never ran, and the catch ignores any other failure.
        super.onDestroy();

        // Unregister Tulingx
        getApplication().unregisterActivityLifecycleCallbacks(this);

        try {
            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Quit Tulingx without asking
     */
    public void quitApp() {
        // Close Tulingx
        try {
            Log.d("TulingxMainActivity", "About to exit Tulingx...");

            // The connection is marked off and the service flag cleared before the 200 ms sleep,
            // which blocks the main thread, and only then is the activity finished and its task
            // moved to the back.
            connectionController.setConnected(false);

            // Stop the VPN service
            Service.keepRunning = false;

            Thread.sleep(200);
            finish();
            moveTaskToBack(true);
        } catch (Exception e) {
            Log.e("TulingxMainActivity", "Got an exception when quitting Tulingx " + e.getMessage());
        }
    }

    /**
     * Send an email to the contact address
     */
    private void sendContactEmail() {
        // Uses ACTION_SEND with the address, subject and body from string resources. The chooser
        // is opened with an empty title.
        String address = getResources().getString(R.string.contact_email);

        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("plain/text");
        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intentEmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.contact_subject));
        intentEmail.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.contact_message));

        startActivity(Intent.createChooser(intentEmail, ""));
    }

    private void openAbout(String newVersion, String currentVersion) {
        // Both version strings are passed to the about screen as extras named newVersion and
        // currentVersion.
        Intent intent = new Intent(this, AboutActivity_.class);
        intent.putExtra("newVersion", newVersion);
        intent.putExtra("currentVersion", currentVersion);
        startActivity(intent);
    }

    /**
     * Catch the result of the VPN connection approval dialog
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers this result before the activity's next onResume. For code 7777,
        // RESULT_OK marks the app connected and starts the service, while any other result returns
        // the UI to the disconnected state. In both cases refreshOnResume is cleared, so the sync
        // in the following onResume is skipped.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7777) {
            boolean connected = resultCode == RESULT_OK;
            applyConnectionState(connected);

            // Try to start Tulingx
            if (connected) {
                // Initialize and start the service
                Tulingx.start(getApplicationContext());
                startVpnService();
            }

            refreshOnResume = false;
        } else if (requestCode == requestCodeMain) {
            // Either result from request 8888, RESULT_OK or RESULT_FIRST_USER, skips the next
            // resume work.
            if (RESULT_OK == resultCode
                || RESULT_FIRST_USER == resultCode) {
                refreshOnResume = false;
            }
        }
    }

    /**
     * Start the VPN service
     */
    private void startVpnService() {
        // startService is sent every time a connection is made, both on the direct path and after
        // the consent dialog.
        Intent vpnService = new Intent(this, Service.class);
        startService(vpnService);

    }

    /**
     * Sync the toggle state after onRestoreInstanceState has occurred.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // drawerToggle stays null until buildNavigationMenu has run, so the toggle is only synced
        // when it already exists.
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Log when the app comes back to the foreground
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Registered through the application, so a resume of any activity in the app, not only
        // this one, clears the background flag.
        if (inBackground) {
            Log.d("TulingxMainActivity", "App in foreground");
            inBackground = false;
        }
    }

    /**
     * Link the main menu buttons to actions
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to the drawer toggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Reached when the drawer toggle did not consume the item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The remaining lifecycle callbacks are required by the interface and have no work to do.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle state) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Note when the UI is hidden and the app went to the background
     */
    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN arrives when all of the app's UI is hidden.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            Log.d("TulingxMainActivity", "App went to background");
            // The flag stays true until onActivityResumed sees the next activity resume.
            inBackground = true;
        }
    }

    /**
     * Menu actions are attached to this interface
     */
    interface MenuAction {
        void onSelected();
    }

    /**
     * This worker task loads the server list in the background
     */
    class ServerLoadTask extends AsyncTask<Void, Void, Boolean> {
        private final TulingxMainActivity owner;
        private String firstCountryName = null;

        ServerLoadTask(TulingxMainActivity owner)
        {
            this.owner = owner;
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown and the state set to idle before the work starts, so the button
            // and both drawers ignore taps during the load.
            TulingxMainActivity.this.loadingView.setVisibility(View.VISIBLE);
            connectionState = stateIdle;
        }

        @Override
        protected Boolean doInBackground(Void... voids) 
        {
            firstCountryName = TulingxMainActivity.this.loadFirstServer();
            // Succeeds only for a non-null, non-empty country code, which loadFirstServer returns
            // only when the top server has a non-"0" signal.
            return firstCountryName != null && !firstCountryName.equals("");
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
            // The spinner is hidden whatever the result, and a failed result also shows a warning
            // toast.
            TulingxMainActivity.this.loadingView.setVisibility(View.GONE);
            if( result )
            {
                connectionState = stateConnected;
            }
            else
            {
                connectionState = stateFailed;

                ToastUtils.show(
                              getApplicationContext()
                              , getResources().getString(R.string.vpn_connecting_failed_warning)
                );
            }
        }
    }

    // Handles shutdown and connectivity broadcasts
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore sticky broadcasts replayed on registration
            if (isInitialStickyBroadcast()) {
                return;
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                // On device shutdown, AccountService.onShutdown is called with the receiver's
                // context.
                AccountService.onShutdown(context);
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // EXTRA_NETWORK_INFO holds the NetworkInfo of the network whose state changed;
                // only Wi-Fi changes are inspected further.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (!networkInfo.isConnected()) {
                        if (connectionController.isConnected()) {
                        }
                    }
                }
            }
        }
    }
}
