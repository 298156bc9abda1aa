/*
 * Fires its listener at most once. On the first change it unregisters itself from the resolver,
 * passes the URI to the listener and drops the listener, so any change already dispatched after
 * that calls nothing.
 */
package com.lorsatia.tbird.core.engine.persistentStore.provider;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class UriChangeObserver extends ContentObserver {
    private UriChangeListener listener;
    private ContentResolver resolver;

    UriChangeObserver(Handler handler, ContentResolver resolver, UriChangeListener listener) {
        super(handler);
        this.listener = listener;
        this.resolver = resolver;
    }

    @Override
    public final void onChange(boolean selfChange) {
        // This overload carries no URI, so the listener receives null.
        this.onChange(selfChange, null);
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        this.resolver.unregisterContentObserver(this);
        if (listener != null) {
            listener.onUriChanged(uri);
        }
        listener = null;
    }

    public interface UriChangeListener {
        void onUriChanged(Uri uri);
    }
}
