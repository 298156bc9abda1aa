/*
 * Waits for three conditions: a non-null map, a first layout pass of the map fragment's view, and
 * an explicit setReady call. It calls the listener's onReady once all three hold. Each entry point
 * retries attaching the one-shot layout listener, because the fragment's view may not exist yet
 * when the tracker is built. notifyIfReady runs after every change, so later setMap or setReady
 * calls made while ready fire onReady again.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

public final class MapReadyTracker {

    private boolean listenerAttached = false;
    private boolean mapSet = false;
    private boolean layoutReady = false;
    private boolean ready = false;
    private SupportMapFragment mapFragment;
    private ReadyListener listener;

    public MapReadyTracker(SupportMapFragment mapFragment, ReadyListener listener) {
        this.mapFragment = mapFragment;
        this.listener = listener;
        attachLayoutListener();
    }

    public void setMap(com.google.android.gms.maps.GoogleMap map) {
        // Passing null clears mapSet, which withdraws readiness.
        mapSet = (map != null);
        attachLayoutListener();
        notifyIfReady();
    }

    public void setReady() {
        ready = true;
        attachLayoutListener();
        notifyIfReady();
    }

    public boolean isReady() {
        return mapSet && layoutReady && ready;
    }

    private void attachLayoutListener() {
        if (!listenerAttached) {
            final View v = mapFragment.getView();
            if (v != null) {
                v.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                               int oldRight, int oldBottom) {
                        layoutReady = true;
                        notifyIfReady();
                        // The listener removes itself after the first layout change, so
                        // layoutReady is set once and never reset.
                        v.removeOnLayoutChangeListener(this);
                    }
                });
                listenerAttached = true;
            }
        }
    }

    private void notifyIfReady() {
        if (isReady()) {
            listener.onReady();
        }
    }

    public interface ReadyListener {

        void onReady();
    }
}
