/*
 * Declares a single callback that signals an operation has completed.
 */
package com.lorsatia.tbird.sdk.callback;

public interface SimpleCallback {
  void onComplete();
}
