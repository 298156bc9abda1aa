package com.lorsatia.tbird.core.engine.persistentStore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lorsatia.tbird.core.common.entities.DataConsentState;
import com.lorsatia.tbird.core.engine.persistentStore.entities.App;
import com.lorsatia.tbird.core.engine.persistentStore.entities.AppVersion;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.entities.MobileSubscriber;
import com.lorsatia.tbird.core.engine.persistentStore.entities.PlanConfig;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ReporterCheckIn;
import com.lorsatia.tbird.core.engine.persistentStore.entities.ScreenSession;
import com.lorsatia.tbird.core.engine.persistentStore.entities.Usage;
import com.lorsatia.tbird.core.engine.persistentStore.entities.UsageCategory;
import com.lorsatia.tbird.core.engine.persistentStore.entities.WifiNetwork;
import com.lorsatia.tbird.core.engine.persistentStore.mapping.EntityMapper;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The process-wide store of the SDK on tb.db (PersistentStoreHelper). EntityMapper writes the plain
 * columns; the foreign keys, dates and enum columns are written here.
 */
public final class PersistentStoreManager implements DataStore {
    /**
     * The query in getLatestAttributionReason binds exactly three placeholders, so this array must
     * keep three entries.
     */
    private static final String[] ATTRIBUTION_REASONS = {
            "PhoenixAppStatsAttribution", "PrePhoenixAppStatsAttribution", "NetworkStatsAttribution"};
    private static PersistentStoreManager instance;
    private PersistentStoreHelper helper;
    private Context appContext;

    public static synchronized PersistentStoreManager getInstance() {
        if (instance == null) {
            instance = new PersistentStoreManager();
        }
        return instance;
    }

    /** Opens the store once per application context. */
    public synchronized void start(Context context, String dbName, int version) {
        // Contexts are compared by reference. Another application context gets a new helper; the
        // same one reuses the open helper.
        if (helper == null || appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            helper = new PersistentStoreHelper(appContext, dbName, version);
        }
    }

    public PersistentStoreHelper getDatabase() {
        return helper;
    }

    private SqlDatabase db() {
        // helper is null until start runs, so every query before that throws NullPointerException.
        return helper.getWritableDatabaseWrapper();
    }

    public boolean updateDataConsent(DataConsentState state) {
        // The state is stored in its toString form.
        return updateSetting("data_consent_local", state.toString());
    }

    // --- persistent_context

    @Override
    public String getString(String key, String defValue) {
        Cursor cursor = db().queryOrdered("persistent_context", new String[]{"value"}, "key = ?", new String[]{key}, null, null);
        try {
            // A NULL value counts as missing and gives defValue.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : defValue;
        } finally {
            cursor.close();
        }
    }

    @Override
    public int getInt(String key, int defValue) {
        try {
            // A stored value that is not a number, such as "abc", gives defValue.
            return Integer.parseInt(getString(key, String.valueOf(defValue)));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    @Override
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean hasKey(String key) {
        // A key whose value is NULL counts as absent.
        return getString(key, null) != null;
    }

    @Override
    public synchronized boolean updateSetting(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        SqlDatabase db = db();
        // Tries the update first and inserts only when no row had the key. Returns false only when
        // the insert also fails with -1.
        return db.update("persistent_context", values, "key = ?", new String[]{key}) > 0
                || db.insert("persistent_context", values) != -1;
    }

    // --- generic row helpers

    private <T> int insert(EntityMapper<T> mapper, String table, T entity, ContentValues extra) {
        ContentValues values = mapper.toContentValues(entity);
        // putAll replaces mapper columns of the same name, so the extras win.
        values.putAll(extra);
        // The row id is cast to int. A failed insert gives -1, and that becomes the entity's id.
        return (int) db().insert(table, values);
    }

    private <T> void update(EntityMapper<T> mapper, String table, T entity, int id, ContentValues extra) {
        ContentValues values = mapper.toContentValues(entity);
        values.putAll(extra);
        // When no row has the id, nothing is written and no error is raised.
        db().update(table, values, "id = ?", new String[]{String.valueOf(id)});
    }

    private <T> T findOne(EntityMapper<T> mapper, String table, T entity, String selection, String[] args) {
        // When several rows match, the lowest id wins.
        Cursor cursor = db().queryLimited(table, null, selection, args, null, "id", "1");
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Fills the entity that was passed in and returns it, so callers pass a new object
            // each time.
            mapper.readFromCursor(entity, cursor);
            return entity;
        } finally {
            cursor.close();
        }
    }

    private static void putId(ContentValues values, String column, Object entity, int id) {
        // A null entity writes NULL; otherwise the given id is written, even when it is 0.
        if (entity == null) {
            values.putNull(column);
        } else {
            values.put(column, id);
        }
    }

    private static void putDate(ContentValues values, String column, Date date) {
        if (date == null) {
            values.putNull(column);
        } else {
            // Dates are stored as epoch milliseconds.
            values.put(column, date.getTime());
        }
    }

    // --- check-ins

    private ContentValues checkInExtras(ReporterCheckIn checkIn) {
        ContentValues extra = new ContentValues();
        putDate(extra, "timestamp", checkIn.getTimestamp());
        putDate(extra, "response_timestamp", checkIn.getResponseTimestamp());
        MobileSubscriber subscriber = checkIn.getMobileSubscriber();
        // Writes 0, not NULL, when there is no subscriber. listPendingCheckIns then looks up id 0.
        extra.put("mobile_subscriber_id", subscriber == null ? 0 : subscriber.getId());
        return extra;
    }

    @Override
    public List<ReporterCheckIn> listPendingCheckIns() {
        List<ReporterCheckIn> result = new ArrayList<>();
        // Oldest first, by id.
        Cursor cursor = db().queryOrdered("reporter_check_in", null, "status = ?", new String[]{"Pending"}, null, "id");
        try {
            while (cursor.moveToNext()) {
                ReporterCheckIn checkIn = new ReporterCheckIn();
                helper.getReporterCheckInTable().readFromCursor(checkIn, cursor);
                // getLong reads a NULL timestamp as 0, so the check-in gets the epoch, not null.
                checkIn.setTimestamp(new Date(cursor.getLong(cursor.getColumnIndex("timestamp"))));
                // Costs one extra query per check-in.
                checkIn.setMobileSubscriber(findMobileSubscriberById(cursor.getInt(cursor.getColumnIndex("mobile_subscriber_id"))));
                result.add(checkIn);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    @Override
    public void saveCheckIn(ReporterCheckIn checkIn) {
        // An id of 0 means the check-in is not stored yet; the insert sets the id from the new
        // row.
        if (checkIn.getId() == 0) {
            checkIn.setId(insert(helper.getReporterCheckInTable(), "reporter_check_in", checkIn, checkInExtras(checkIn)));
        } else {
            update(helper.getReporterCheckInTable(), "reporter_check_in", checkIn, checkIn.getId(), checkInExtras(checkIn));
        }
    }

    @Override
    public void addCheckIn(MobileSubscriber subscriber, String reason) {
        ReporterCheckIn checkIn = new ReporterCheckIn();
        checkIn.setReason(reason);
        checkIn.setMobileSubscriber(subscriber);
        checkIn.setOsVersion(AndroidUtil.getOsVersion());
        saveCheckIn(checkIn);
    }

    @Override
    public void queueCheckIn(MobileSubscriber subscriber, String reason) {
        addCheckIn(subscriber, reason);
    }

    @Override
    public String getLatestAttributionReason() {
        Cursor cursor = db().queryLimited("reporter_check_in", new String[]{"reason"}, "reason in (?, ?, ?)",
                ATTRIBUTION_REASONS, null, "id desc", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // --- usage rows and the apps they belong to

    private ContentValues usageExtras(Usage usage) {
        ContentValues extra = new ContentValues();
        PlanConfig plan = usage.getPlanConfig();
        // Any plan config, app version or screen session that is not yet stored is written before
        // the usage row, so that its id can be used.
        putId(extra, "plan_config_id", plan, plan == null ? 0 : savePlanConfig(plan));
        AppVersion version = usage.getAppVersion();
        putId(extra, "app_version_id", version, version == null ? 0 : saveAppVersion(version));
        MobileNetwork network = usage.getMobileNetwork();
        // Networks are not saved here. A network without an id writes mobile_network_id 0.
        putId(extra, "mobile_network_id", network, network == null ? 0 : network.getId());
        WifiNetwork wifi = usage.getWifiNetwork();
        putId(extra, "wifi_network_id", wifi, wifi == null ? 0 : wifi.getId());
        ScreenSession session = usage.getScreenSession();
        // The screen session is written again on every usage save, even when it is already stored.
        putId(extra, "screen_session_id", session, session == null ? 0 : saveScreenSession(session));
        extra.put("radio_access_technology", usage.getRadioAccessTechnology() == null ? 0 : usage.getRadioAccessTechnology().getIndex());
        putDate(extra, "timestamp", usage.getTimestamp());
        // Stored by ordinal here but by name in plan_config. Reordering UsageCategory changes what
        // stored usage rows mean.
        extra.put("usage_category", usage.getUsageCategory() == null ? 0 : usage.getUsageCategory().ordinal());
        return extra;
    }

    @Override
    public void insertUsage(Usage usage) {
        usage.setId(insert(helper.getUsageTable(), "usage", usage, usageExtras(usage)));
    }

    @Override
    public void updateUsage(Usage usage) {
        update(helper.getUsageTable(), "usage", usage, usage.getId(), usageExtras(usage));
    }

    private int savePlanConfig(PlanConfig plan) {
        // Only a plan that is not yet stored is written. Later changes to a stored plan are not
        // saved here.
        if (plan.getId() == 0) {
            ContentValues extra = new ContentValues();
            MobileSubscriber subscriber = plan.getMobileSubscriber();
            extra.put("mobile_subscriber_id", subscriber == null ? 0 : subscriber.getId());
            extra.put("usage_category", plan.getUsageCategory() == null ? null : plan.getUsageCategory().name());
            plan.setId(insert(helper.getPlanConfigTable(), "plan_config", plan, extra));
        }
        return plan.getId();
    }

    /** The plan config of a subscriber for a plan mode ("Mobile", "Wifi", "Roaming") and roaming state; created when missing. */
    public synchronized PlanConfig findPlanConfig(MobileSubscriber subscriber, String planModeType, boolean roaming) {
        // A null subscriber matches plan rows with mobile_subscriber_id 0.
        int subscriberId = subscriber == null ? 0 : subscriber.getId();
        PlanConfig plan = findOne(helper.getPlanConfigTable(), "plan_config", new PlanConfig(),
                "mobile_subscriber_id = ? and plan_mode_type = ? and is_roaming = ?",
                new String[]{String.valueOf(subscriberId), planModeType, roaming ? "1" : "0"});
        if (plan == null) {
            plan = new PlanConfig();
            plan.setPlanModeType(planModeType);
            plan.setRoaming(roaming);
            plan.setUsageCategory(UsageCategory.Data);
        }
        // Set on found plans as well, so the returned plan always carries the subscriber that was
        // passed in.
        plan.setMobileSubscriber(subscriber);
        // Inserts only a new plan. Holding the lock keeps two callers from inserting the same plan
        // twice.
        savePlanConfig(plan);
        return plan;
    }

    private int saveAppVersion(AppVersion version) {
        if (version.getId() == 0) {
            App app = version.getApp();
            // The app is inserted first, so that its id can go into app_version.app_id.
            if (app != null && app.getId() == 0) {
                app.setId(insert(helper.getAppTable(), "app", app, new ContentValues()));
            }
            ContentValues extra = new ContentValues();
            extra.put("app_id", app == null ? 0 : app.getId());
            // The entity has no setter for its localized name: the app's display name stands in.
            extra.put("localized_display_name", app == null ? "" : app.getDisplayName());
            version.setId(insert(helper.getAppVersionTable(), "app_version", version, extra));
        }
        return version.getId();
    }

    private int saveScreenSession(ScreenSession session) {
        ContentValues extra = new ContentValues();
        // The dates are built once and used for both the insert and the update.
        putDate(extra, "start_time", session.getStartTime());
        putDate(extra, "end_time", session.getEndTime());
        if (session.getId() == 0) {
            session.setId(insert(helper.getScreenSessionTable(), "screen_session", session, extra));
        } else {
            update(helper.getScreenSessionTable(), "screen_session", session, session.getId(), extra);
        }
        return session.getId();
    }

    // --- mobile networks

    @Override
    public MobileNetwork findMobileNetwork(String mcc, String mnc) {
        return findOne(helper.getMobileNetworkTable(), "mobile_network", new MobileNetwork(),
                "mcc = ? and mnc = ?", new String[]{mcc, mnc});
    }

    @Override
    public void insertMobileNetwork(MobileNetwork network) {
        network.setId(insert(helper.getMobileNetworkTable(), "mobile_network", network, new ContentValues()));
    }

    @Override
    public void updateMobileNetwork(MobileNetwork network) {
        // Only the mapper's columns are written; networks have no foreign keys.
        update(helper.getMobileNetworkTable(), "mobile_network", network, network.getId(), new ContentValues());
    }

    // --- subscribers

    private ContentValues subscriberExtras(MobileSubscriber subscriber) {
        ContentValues extra = new ContentValues();
        MobileNetwork network = subscriber.getMobileNetwork();
        // The network must already be stored; otherwise mobile_network_id 0 is written.
        putId(extra, "mobile_network_id", network, network == null ? 0 : network.getId());
        return extra;
    }

    private MobileSubscriber findMobileSubscriberById(int id) {
        return findOne(helper.getMobileSubscriberTable(), "mobile_subscriber", new MobileSubscriber(),
                "id = ?", new String[]{String.valueOf(id)});
    }

    @Override
    public MobileSubscriber findMobileSubscriber(String hashedImsi) {
        return findOne(helper.getMobileSubscriberTable(), "mobile_subscriber", new MobileSubscriber(),
                "hashed_imsi = ?", new String[]{hashedImsi});
    }

    @Override
    public void updateMobileSubscriber(MobileSubscriber subscriber) {
        update(helper.getMobileSubscriberTable(), "mobile_subscriber", subscriber, subscriber.getId(), subscriberExtras(subscriber));
    }

    @Override
    public void saveMobileSubscriber(MobileSubscriber subscriber, boolean isNew) {
        // The caller decides. isNew always inserts, even when a row with this hashed IMSI already
        // exists.
        if (isNew) {
            subscriber.setId(insert(helper.getMobileSubscriberTable(), "mobile_subscriber", subscriber, subscriberExtras(subscriber)));
        } else {
            updateMobileSubscriber(subscriber);
        }
    }

    // --- Wi-Fi networks

    @Override
    public WifiNetwork findWifiNetwork(String bssid, String ssid) {
        return findOne(helper.getWifiNetworkTable(), "wifi_network", new WifiNetwork(),
                "bssid = ? and ssid = ?", new String[]{bssid, ssid});
    }

    @Override
    public WifiNetwork findPublicWifiNetwork(String ssid) {
        // Matches a public network by SSID alone, whatever its BSSID.
        return findOne(helper.getWifiNetworkTable(), "wifi_network", new WifiNetwork(),
                "ssid = ? and is_public = 1", new String[]{ssid});
    }

    @Override
    public void insertWifiNetwork(WifiNetwork network) {
        network.setId(insert(helper.getWifiNetworkTable(), "wifi_network", network, new ContentValues()));
    }

    @Override
    public void updateWifiNetwork(WifiNetwork network) {
        update(helper.getWifiNetworkTable(), "wifi_network", network, network.getId(), new ContentValues());
    }
}
