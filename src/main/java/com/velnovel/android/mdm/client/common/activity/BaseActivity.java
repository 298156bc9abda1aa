/*
 * Base activity that, on creation, opens the "mdm_preferences" shared preferences with an editor,
 * caches the context and resources, and records whether this activity is the root of its task.
 * Subclasses use its helpers for fragment transactions in the content frame, network and Play
 * Services checks, theme attribute lookup, remote config initialization and toolbar setup.
 * setToolbarTitle and the insets padding take effect only after setupToolbar has found the toolbar
 * views. Instance state is neither saved nor restored here.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Set to this activity in onCreate.
     */
    protected Context context;

    protected SharedPreferences preferences;

    /**
     * Obtained once in onCreate; edits are stored only once apply or commit is called on it.
     */
    protected SharedPreferences.Editor prefsEditor;

    protected Resources resources;

    protected Resources.Theme theme;

    /**
     * Reused for every lookup in resolveThemeAttribute, so each result overwrites the last.
     */
    protected TypedValue themeValue;

    private ConnectivityManager connectivityManager;

    protected boolean drawerEnabled = false;

    /**
     * True when this is the only non-launcher activity in its task and is on top; computed once in
     * onCreate.
     */
    protected boolean isRootInTask = false;

    protected Toolbar toolbar;

    protected ViewGroup toolbarContainer;

    /**
     * Created lazily and shared by every call to getInsetsListener.
     */
    private OnApplyWindowInsetsListener insetsListener;

    private TextView toolbarTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both handles point at the same private "mdm_preferences" file.
        prefsEditor = this.getSharedPreferences("mdm_preferences", MODE_PRIVATE).edit();

        preferences = this.getSharedPreferences("mdm_preferences", MODE_PRIVATE);

        context = this;

        resources = this.getResources();

        checkIsRootInTask();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean result = false;
        int action = event.getAction();
        // A menu key release is consumed without reaching the framework; every other event,
        // including the menu key press, goes to super.
        result = (keyCode == KeyEvent.KEYCODE_MENU && action == KeyEvent.ACTION_UP) || super.dispatchKeyEvent(event);
        return result;
    }

    /**
     * Neither override calls super, so the framework's default saving and restoring of view and
     * fragment state does not happen for subclasses.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes onCreateOptionsMenu run again on every resume, which AppsActivity uses to reapply
        // its toggle.
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public final MyDataManagerApplication getMyApplication() {
        return (MyDataManagerApplication) getApplication();
    }

    // The two transaction calls behind these names are swapped: AppsActivity's callers show with
    // hideFragment and hide with showFragment (its list/pie toggle and the first hide of both pages).
    protected final void hideFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().show(fragment).commit();
    }

    protected final void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().hide(fragment).commit();
    }

    protected final void addFragment(Fragment fragment) {
        // Fragments go into content_frame, which the subclass layout must contain.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
    }

    protected final ConnectivityManager getConnectivityManager() {
        // Looked up once and then cached.
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager;
    }

    protected final boolean isNetworkDisconnected() {
        NetworkInfo networkInfo = getConnectivityManager().getActiveNetworkInfo();
        // A null active network counts as disconnected.
        return ((networkInfo == null) || !networkInfo.isConnected());
    }

    protected final NetworkInfo getMobileNetworkInfo() {
        NetworkInfo mobileInfo = null;
        Network[] networks = getConnectivityManager().getAllNetworks();
        for (Network network : networks) {
            // Returns the first mobile network found, or null when there is none.
            mobileInfo = getConnectivityManager().getNetworkInfo(network);

            if (mobileInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                return mobileInfo;
        }
        return null;
    }

    protected static boolean isConnected(NetworkInfo networkInfo) {
        // Checks only for null, so a NetworkInfo that exists but is not connected still counts as
        // connected.
        return networkInfo != null;
    }

    protected static boolean isRoaming(NetworkInfo networkInfo) {
        // false for null.
        return ((networkInfo != null) && networkInfo.isRoaming());
    }

    protected final boolean isPlayServicesAvailable() {
        int resultCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);
        // 0 is the library's success code.
        return resultCode == 0;
    }

    public final void showPlayServicesErrorDialog() {

        // The status is queried again so the dialog matches the current error; when no dialog is
        // returned, nothing is shown.
        int errorCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this);

        Dialog googlePlayServicesErrorDialog = GoogleApiAvailability.getInstance()
                .getErrorDialog(this, errorCode, 0);

        if (googlePlayServicesErrorDialog != null) {
            googlePlayServicesErrorDialog.show();
        }

    }

    public final int resolveThemeAttribute(int styleAttr) {
        // The theme and the TypedValue are created on first use only.
        if (theme == null) {
            theme = this.getTheme();
            themeValue = new TypedValue();
        }

        // References are resolved to their final value; the raw data field is returned for the
        // caller to interpret.
        theme.resolveAttribute(styleAttr, themeValue, true);

        return themeValue.data;
    }

    protected final void trackEvent(boolean isUpdate, int selectedMcc, boolean showConsent, boolean allowPersonalizedAds, String eventName) {
        // Runs only while RemoteConfigManager reports not enabled; the metadata and event name go
        // to its initialize call.
        if (!RemoteConfigManager.isEnabled()) {
            Map<String, Object> eventMetadata = new HashMap<String, Object>();

            // Stored as the inverse of isUpdate.
            eventMetadata.put("First Time User", !isUpdate);
            eventMetadata.put("mcc", selectedMcc);
            eventMetadata.put("Requires App Usage Permission", AppPermissionUtil.isRunningAppsOk(this));
            eventMetadata.put("app.consent.state", showConsent);
            eventMetadata.put("intel.consent.state", allowPersonalizedAds);
            eventMetadata.put("Available Device Storage", String.valueOf(CommonUtils.getAvailableStorage()));
            RemoteConfigManager.initialize(getApplication(), eventMetadata, eventName);
        }
    }

    // Marks this activity as the only one in its task, not counting launcher-based tasks
    private void checkIsRootInTask() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return;
        // Looks at up to 10 tasks and takes the first as the current one.
        List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(10);
        int numActivities = taskList.get(0).numActivities;
        for (ActivityManager.RunningTaskInfo task : taskList) {
            // Each listed task whose base activity is LauncherActivity lowers the count by one.
            // Example: a first task of 2 activities plus one launcher-based task gives 1, so the
            // flag is true when this class is on top.
            if ((task.baseActivity.getClassName().compareTo(LauncherActivity.class.getName()) == 0)) numActivities--;
        }
        isRootInTask = (numActivities == 1) && taskList.get(0).topActivity.getClassName().equals(this.getClass().getName());
    }

    /**
     * Subclasses can override this; returning 0 makes setupToolbar do nothing.
     */
    protected int getToolbarLayoutRes() {
        return R.layout.toolbar;
    }

    protected final OnApplyWindowInsetsListener getInsetsListener() {
        if (insetsListener == null) {
            insetsListener = new OnApplyWindowInsetsListener() {
                @Override
                public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                    // Pads only the top, by the system window inset, when it is positive; left,
                    // right and bottom padding become 0, and the insets are returned unconsumed.
                    if (insets.getSystemWindowInsetTop() > 0) {
                        view.setPadding(0, insets.getSystemWindowInsetTop(), 0, 0);
                    }
                    return insets;
                }
            };
        }
        return insetsListener;
    }

    protected void onNavigationClicked(boolean isDrawerEnabled) {
        // The default ignores the flag and goes back; subclasses override it to act on the flag.
        this.onBackPressed();
    }

    protected final void setToolbarTitle(String title) {
        // Checks toolbar but writes toolbarTitle; setupToolbar sets both together, so before it
        // runs this does nothing.
        if (toolbar != null)
            toolbarTitle.setText(title);
    }

    protected void setupToolbar(boolean useDrawer) {
        int toolbarId = getToolbarLayoutRes();
        if (toolbarId == 0) return;

        // The content view must already contain toolbar_container, so this runs after
        // setContentView.
        toolbarContainer = (ViewGroup) findViewById(R.id.toolbar_container);
        toolbarContainer.addView(getLayoutInflater().inflate(getToolbarLayoutRes(), null));
        toolbar = (Toolbar) toolbarContainer.findViewById(R.id.toolbar);

        ViewGroup iconContainer = (ViewGroup) toolbarContainer.findViewById(R.id.drawer_icon_container);
        iconContainer.setClickable(true);
        iconContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // The flag captured at setup time is passed on every click.
                onNavigationClicked(useDrawer);
            }
        });

        TextView toolbarIcon = (TextView) toolbarContainer.findViewById(R.id.drawer_icon);
        toolbarTitle = (TextView) toolbarContainer.findViewById(R.id.toolbar_title);
        // The icon is a text glyph: a menu icon when the drawer is used, a back arrow otherwise.
        toolbarIcon.setText(getString(useDrawer ? R.string.ic_android_menu : R.string.ic_android_arrow_back));

        setSupportActionBar(toolbar);
        // Applies the top padding from getInsetsListener to the toolbar container.
        ViewCompat.setOnApplyWindowInsetsListener(toolbarContainer, getInsetsListener());
    }
}
