package com.lorsatia.tbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreHelper;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreManager;
import com.lorsatia.tbird.core.engine.persistentStore.SqlDatabase;
import com.lorsatia.tbird.core.engine.persistentStore.trimming.UsageTableTrimmer;
import com.lorsatia.tbird.core.engine.platform.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StoreUpgradeAndTrimTest {

    private static long count(SqlDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        long n = c.getLong(0);
        c.close();
        return n;
    }

    @Test
    public void upgradeFrom6000RunsTheLaterStepsAndKeepsTheAppDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase appDb = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("mdm.db"), null);
        appDb.close();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tb_6000.db"), null);
        old.execSQL("CREATE TABLE persistent_context (key VARCHAR NOT NULL, value VARCHAR NOT NULL)");
        old.execSQL("INSERT INTO persistent_context VALUES ('imei', 'x'), ('terms_of_use_accepted', '5.9.5-1')");
        old.setVersion(6000);
        old.close();

        // A helper of its own: the SDK that the application starts holds the store's tb.db.
        SqlDatabase db = new PersistentStoreHelper(app, "tb_6000.db", EngineConstants.storeVersion).getWritableDatabaseWrapper();

        assertEquals(EngineConstants.storeVersion, db.getVersion());
        assertEquals(1, count(db, "select count(*) from sqlite_master where name = 'location'"));
        assertEquals(1, count(db, "select count(*) from sqlite_master where name = 'persistent_context_key_index'"));
        assertEquals(0, count(db, "select count(*) from persistent_context where key = 'imei'"));
        assertEquals(1, count(db, "select count(*) from persistent_context where key = 'reporter_enabled' and value = '1'"));
        assertTrue("the app's own database is left alone", new File(app.getDatabasePath("mdm.db").getPath()).exists());
    }

    @Test
    public void anOldStoreHoldingOnlyItsSettingsIsUpgradedWithTheUsageTables() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tb_590.db"), null);
        old.execSQL("CREATE TABLE persistent_context (key VARCHAR NOT NULL, value VARCHAR NOT NULL)");
        old.execSQL("INSERT INTO persistent_context VALUES ('guid', 'device-1')");
        old.setVersion(590);
        old.close();

        SqlDatabase db = new PersistentStoreHelper(app, "tb_590.db", EngineConstants.storeVersion).getWritableDatabaseWrapper();

        assertEquals(EngineConstants.storeVersion, db.getVersion());
        assertEquals(1, count(db, "select count(*) from sqlite_master where name = 'usage'"));
        assertEquals(0, count(db, "select count(*) from usage"));
        assertEquals(1, count(db, "select count(*) from persistent_context where key = 'guid' and value = 'device-1'"));
    }

    @Test
    public void trimmingKeepsTheLastSevenDays() {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.start(app, "tb.db", EngineConstants.storeVersion);
        SqlDatabase db = store.getDatabase().getWritableDatabaseWrapper();
        long day = 86400000L;
        long now = System.currentTimeMillis();
        db.execSql("insert into plan_config (id, mobile_subscriber_id, plan_mode_type, usage_category, is_roaming) values (5, 0, 'Mobile', 'Data', 0)");
        for (long age : new long[]{30 * day, 10 * day, 2 * day}) {
            ContentValues row = new ContentValues();
            row.put("timestamp", now - age);
            row.put("usage_category", 0);
            row.put("plan_config_id", 5);
            row.put("radio_access_technology", 0);
            row.put("time_zone_offset", 0);
            row.put("ingress_usage", 1);
            row.put("egress_usage", 1);
            row.put("flags", 0);
            row.put("backfill_period", 0);
            db.insert("usage", row);
        }
        // no report yet: the last 7 days stay
        assertTrue(UsageTableTrimmer.trimTables(store, () -> false));
        assertEquals(1, count(db, "select count(*) from usage"));

        assertTrue("an interrupted trim reports failure", !UsageTableTrimmer.trimTables(store, () -> true));
        assertTrue("no transaction is left open", !db.inTransaction());
    }

    @Test
    public void trimmingKeepsUsageNotYetReported() {
        Application app = RuntimeEnvironment.getApplication();
        PersistentStoreManager store = PersistentStoreManager.getInstance();
        store.start(app, "tb.db", EngineConstants.storeVersion);
        SqlDatabase db = store.getDatabase().getWritableDatabaseWrapper();
        long day = 86400000L;
        long now = System.currentTimeMillis();
        store.updateSetting("last_usage_report_time", DateUtils.formatUtc(new Date(now - 20 * day)));
        db.execSql("insert into plan_config (id, mobile_subscriber_id, plan_mode_type, usage_category, is_roaming) values (5, 0, 'Mobile', 'Data', 0)");
        for (long age : new long[]{30 * day, 10 * day, 5 * day}) {
            db.execSql("insert into usage (timestamp, usage_category, plan_config_id, radio_access_technology, time_zone_offset, ingress_usage, egress_usage, flags, backfill_period)"
                    + " values (" + (now - age) + ", 0, 5, 0, 0, 1, 1, 0, 0)");
        }

        assertTrue(UsageTableTrimmer.trimTables(store, () -> false));
        assertEquals("only the reported row older than 7 days goes", 2, count(db, "select count(*) from usage"));
    }
}
