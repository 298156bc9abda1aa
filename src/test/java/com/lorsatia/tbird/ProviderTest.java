package com.lorsatia.tbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.lorsatia.tbird.core.engine.persistentStore.provider.ProviderUtil;
import com.lorsatia.tbird.sdk.contentprovider.TweetyBirdContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MyDataManagerApplication is not in the build yet
public class ProviderTest {

    private static String read(Application app, String key) {
        Cursor c = app.getContentResolver().query(Uri.withAppendedPath(ProviderUtil.baseUri(app), key), null, null, null, null);
        if (c == null || !c.moveToFirst()) {
            return null;
        }
        String value = c.getString(c.getColumnIndex("value"));
        c.close();
        return value;
    }

    @Test
    public void providerServesGuidConfigAndConsentFromTbDb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TweetyBirdContentProvider.class, app.getPackageName() + ".tb.provider");
        String guid = null;
        for (int i = 0; i < 100 && guid == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            guid = read(app, "guid");
        }
        assertNotNull(guid);
        assertEquals(36, guid.length());
        assertTrue(read(app, "engine_config").contains("reports.tbird.example"));
        assertEquals("no consent given yet", "1:0:0:-1", read(app, "data_consent_local"));

        ContentValues values = new ContentValues();
        values.put("data_consent_local", "1:2:2:-1");
        assertEquals(1, app.getContentResolver().update(Uri.withAppendedPath(ProviderUtil.baseUri(app), "data_consent_local"), values, null, null));
        assertEquals("1:2:2:-1", read(app, "data_consent_local"));
    }
}
