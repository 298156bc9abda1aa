/*
 * Extends the base provider with one extra URI, persistent_context, which returns that table's
 * rows in order; every other URI falls through to the base query.
 */
package com.lorsatia.tbird.sdk.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import com.lorsatia.tbird.core.engine.platform.util.DebugLog;
import com.lorsatia.tbird.core.engine.persistentStore.provider.BaseTbContentProvider;

public class TweetyBirdContentProvider extends BaseTbContentProvider {

  @Override
  public boolean onCreate() {
    super.onCreate();
    // Match code 3 is the value query switches on to recognise this path.
    uriMatcher.addURI(authority, "persistent_context", 3);
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    DebugLog.debug("TbContentProvider", String.format("--> query(Uri: %s)", uri.toString()));
    // Before initialisation the query returns null rather than touching the store.
    if (!initialised) {
      DebugLog.warn("TbContentProvider", "BaseTbContentProvider is not initialised. Did you call TweetyBird.init()?");
      return null;
    }
    switch (uriMatcher.match(uri)) {
      case 3:
        return store.getReadableDatabaseWrapper().queryOrdered("persistent_context", null, null, null, null, null);
    }

    return super.query(uri, projection, selection, selectionArgs, sortOrder);
  }
}
