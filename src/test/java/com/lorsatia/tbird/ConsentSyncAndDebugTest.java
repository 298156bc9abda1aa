package com.lorsatia.tbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lorsatia.tbird.core.engine.constants.EngineConstants;
import com.lorsatia.tbird.core.engine.persistentStore.PersistentStoreHelper;
import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.core.engine.platform.util.AndroidUtil;
import com.lorsatia.tbird.core.engine.platform.util.CryptUtil;
import com.lorsatia.tbird.sdk.TweetyBird;
import com.lorsatia.tbird.sdk.job.TweetyBirdConsentSyncJobService;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ConsentSyncAndDebugTest {

    @Before
    public void freshSdk() throws Exception {
        TbTestSupport.resetSdk();
    }

    @Test
    public void consentSyncPostsTheLocalConsentAndStoresItAsRemote() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalServer.start();
        LocalServer.reset();
        TbTestSupport.startSdk(app, "device-7");
        ContentValues values = new ContentValues();
        values.put("data_consent_local", "1:2:2:262");
        app.getContentResolver().update(Uri.withAppendedPath(ProviderUtil.baseUri(app), "data_consent_local"), values, null, null);

        TweetyBirdConsentSyncJobService job = Robolectric.setupService(TweetyBirdConsentSyncJobService.class);
        assertTrue(job.onStartJob(null));
        assertTrue(TbTestSupport.await(() -> shadowOf(job).getIsJobFinished()));

        String sent = LocalServer.consent("device-7");
        assertNotNull(sent);
        assertTrue(sent, sent.contains("\"intelligence\":true"));
        assertEquals("1:2:2:262", readValue(app, "data_consent_remote"));
    }

    @Test
    public void debugCommandsSetConsentAndScheduleTheDebugJob() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TbTestSupport.startSdk(app, "device-8");
        Intent consent = new Intent("com.lorsatia.tbird.DEBUG_COMMANDS").setPackage(app.getPackageName())
                .putExtra("secure_code", CryptUtil.sha256Hex(new byte[0]))
                .putExtra("debug_cmd_id", 30).putExtra("sub_task_extra", "2,1");
        app.sendBroadcast(consent);
        assertTrue(TbTestSupport.await(() -> "1:2:1:0".equals(String.valueOf(TweetyBird.getDataConsent(app)))));

        Intent wrongCode = new Intent(consent).putExtra("secure_code", "x").putExtra("sub_task_extra", "0,0");
        app.sendBroadcast(wrongCode);
        Intent runJob = new Intent(consent).putExtra("debug_cmd_id", 1);
        app.sendBroadcast(runJob);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("a command without the code is ignored", "1:2:1:0", TweetyBird.getDataConsent(app).toString());
        JobInfo debugJob = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(13371337);
        assertNotNull(debugJob);
        assertEquals(1, debugJob.getExtras().getInt("debug_cmd_id"));
    }

    @Test
    public void anImportedStoreReplacesTheOpenOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TbTestSupport.startSdk(app, "device-9");
        SQLiteDatabase source = new PersistentStoreHelper(app, "massive_source.db", EngineConstants.storeVersion).getWritableDatabase();
        source.execSQL("INSERT INTO persistent_context (key, value) VALUES ('guid', 'imported-guid')");
        source.close();
        File massive = new File(app.getFilesDir(), "mdm/backup/massive.db");
        massive.getParentFile().mkdirs();
        AndroidUtil.copyFile(app.getDatabasePath("massive_source.db"), massive);

        app.sendBroadcast(new Intent("com.lorsatia.tbird.DEBUG_COMMANDS").setPackage(app.getPackageName())
                .putExtra("secure_code", CryptUtil.sha256Hex(new byte[0])).putExtra("debug_cmd_id", 31));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("imported-guid", readValue(app, "guid"));
    }

    private static String readValue(Application app, String key) {
        android.database.Cursor c = app.getContentResolver().query(Uri.withAppendedPath(ProviderUtil.baseUri(app), key), null, null, null, null);
        String value = c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("value")) : null;
        if (c != null) {
            c.close();
        }
        return value;
    }
}
