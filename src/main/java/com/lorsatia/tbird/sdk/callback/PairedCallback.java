/*
 * Declares a callback pair notified when something starts and stops.
 */
package com.lorsatia.tbird.sdk.callback;

public interface PairedCallback {
  void onStart();

  void onStop();
}
