package com.velnovel.android.mdm.client.common.activity;

import androidx.fragment.app.Fragment;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.BasePeriod;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.fragments.HistoricalDataStorageFragment;
import com.velnovel.android.mdm.client.common.fragments.PrivacyEmotionalFragment;
import com.velnovel.android.mdm.client.common.fragments.PrivacyExplicitFragment;
import com.velnovel.android.mdm.client.common.fragments.PrivacyFunctionalFragment;
import com.velnovel.android.mdm.client.common.fragments.WifiAlignmentFragment;
import com.velnovel.android.mdm.client.common.interfaces.IHistoricalUsageStore;
import com.velnovel.android.mdm.client.common.utils.RemoteConfigManager;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.util.JsonPreferenceUtil;

/**
 * The drawer's Settings screen: hosts the storage-limit, Wi-Fi alignment and privacy fragments and
 * keeps their choices as engine preferences (IHistoricalUsageStore is their callback).
 * A shorter storage limit removes older data, so it is stored only after the confirm dialog.
 */
public class SettingsActivity extends DrawerActivity implements IHistoricalUsageStore {
    /**
     * Keys of the stored engine preferences; renaming one leaves values saved under the old key
     * unread.
     */
    static final String DATA_LIMIT = "historical_usage_data_limit";
    static final String HOURLY_LIMIT = "hourly_usage_data_limit";
    static final String HOURLY_LIMIT_FROM_REMOTE_CONFIG = "HOURLY_USAGE_DATA_LIMIT_FROM_REMOTE_CONFIG";
    static final String WIFI_ALIGNMENT = "wifi_alignment";

    private HistoricalDataStorageFragment storageFragment;
    private WifiAlignmentFragment wifiAlignmentFragment;

    private HistoricalUsageInterval pendingInterval;
    private String pendingIntervalText;

    public SettingsActivity() {
        super(R.string.Title_Settings_Camel, true, true, R.layout.phone_layout_empty, true);
    }

    @Override
    protected final void fetchData() {
        if (checkEngineConnection()) {
            // The fragments are added once. Later calls only refresh them. commitNow makes them
            // exist before the two calls below.
            if (storageFragment == null) {
                storageFragment = HistoricalDataStorageFragment.newInstance();
                wifiAlignmentFragment = new WifiAlignmentFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_frame, storageFragment)
                        .add(R.id.content_frame, wifiAlignmentFragment)
                        .add(R.id.content_frame, createPrivacyFragment())
                        .commitNow();
            }
            storageFragment.refresh();
            wifiAlignmentFragment.restoreSelection();
        }
        // Runs with or without an engine connection.
        setActiveState(false);
    }

    /** The privacy screen variant of the remote config (4 = explicit consent, which PrivacyExplicitFragment reads itself). */
    private static Fragment createPrivacyFragment() {
        // Any variant other than 1 or 2, including 4 and unknown ones, gives the explicit screen.
        switch (RemoteConfigManager.getCachedRemoteConfig().getPrivacyScreenVariant()) {
            case 1:
                return new PrivacyEmotionalFragment();
            case 2:
                return new PrivacyFunctionalFragment();
            default:
                return new PrivacyExplicitFragment();
        }
    }

    @Override
    protected final boolean onComplete() {
        return false;
    }

    @Override
    protected final BasePeriod updateLastActivityFlag() {
        return null;
    }

    private HistoricalUsageInterval readInterval(String key, HistoricalUsageInterval fallback) {
        HistoricalUsageInterval interval = JsonPreferenceUtil.readPreference(key, HistoricalUsageInterval.class, getSyncService());
        // A missing or unreadable preference gives the fallback.
        return interval != null ? interval : fallback;
    }

    // IHistoricalUsageStore: the members the hosted fragments call

    /** The hourly limit that the remote config set, shown as an extra choice when it is not a listed one. */
    @Override
    public HistoricalUsageInterval getLatestInterval() {
        // No fallback: null when the remote config set no hourly limit.
        return readInterval(HOURLY_LIMIT_FROM_REMOTE_CONFIG, null);
    }

    /** The stored data (daily usage) limit. */
    @Override
    public HistoricalUsageInterval getPreviousInterval(HistoricalUsageInterval fallback) {
        return readInterval(DATA_LIMIT, fallback);
    }

    /** The stored hourly usage limit. */
    @Override
    public HistoricalUsageInterval getNextInterval(HistoricalUsageInterval fallback) {
        return readInterval(HOURLY_LIMIT, fallback);
    }

    /** A new data limit was picked: confirm before older data goes. */
    @Override
    public void setIntervalLabel(HistoricalUsageInterval interval, String label) {
        // Both confirm dialogs share these pending fields; a newer pick overwrites an unconfirmed
        // one.
        pendingInterval = interval;
        pendingIntervalText = label;
        showDialog(DialogType.RemoveHistoricalDataDialog);
    }

    /** A new hourly limit was picked: confirm before older hourly data goes. */
    @Override
    public void setIntervalNote(HistoricalUsageInterval interval, String note) {
        pendingInterval = interval;
        pendingIntervalText = note;
        showDialog(DialogType.RemoveHourlyDataDialog);
    }

    /** Wi-Fi usage aligned to the plan cycle ("mobile") or to the calendar month. */
    @Override
    public boolean isHistoryStale() {
        // Any other value, including an unset "", counts as calendar.
        return syncFetchPreference(WIFI_ALIGNMENT, "").equals("mobile");
    }

    @Override
    public void setHistoryDirty(boolean alignToPlanCycle) {
        syncUpdatePreference(WIFI_ALIGNMENT, alignToPlanCycle ? "mobile" : "calendar");
    }

    @Override
    public void onDialogConfirmed(BaseDialog dialog) {
        super.onDialogConfirmed(dialog);
        if (dialog.getDialogType() == DialogType.RemoveHistoricalDataDialog) {
            // The limit is written only on confirm. Cancelling leaves the stored limit, and the
            // pending values stay until the next pick.
            JsonPreferenceUtil.writePreference(DATA_LIMIT, pendingInterval, HistoricalUsageInterval.class, getSyncService());
            storageFragment.setDataLimitText(pendingIntervalText);
            storageFragment.refresh();
        } else if (dialog.getDialogType() == DialogType.RemoveHourlyDataDialog) {
            JsonPreferenceUtil.writePreference(HOURLY_LIMIT, pendingInterval, HistoricalUsageInterval.class, getSyncService());
            storageFragment.setHourlyLimitText(pendingIntervalText);
            storageFragment.refresh();
        }
    }

    // IHistoricalUsageStore members that the hosted fragments do not call

    @Override
    public boolean isHistoryLoaded() {
        return getSyncService() != null;
    }

    @Override
    public boolean isHistoryEmpty() {
        // Empty means no data limit stored.
        return getPreviousInterval(null) == null;
    }

    @Override
    public boolean isHistorySyncing() {
        return false;
    }

    @Override
    public boolean isHistoryAvailable() {
        return isHistoryLoaded();
    }

    @Override
    public void setModeEnabled(PlanModeTypeEnum mode, boolean enabled) {
    }

    @Override
    public boolean isModeEnabled(PlanModeTypeEnum mode) {
        return true;
    }

    @Override
    public void setHistoryVisible(boolean enabled) {
    }

    @Override
    public void setHistoryCached(boolean b) {
    }

    @Override
    public void setHistoryLocked(boolean b) {
    }

    @Override
    public boolean isHistoryComplete() {
        return isHistoryLoaded();
    }
}
