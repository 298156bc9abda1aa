/*
 * Declares a single callback that accepts an Android Intent.
 */
package com.velnovel.android.mdm.service.engine.common.interfaces;

import android.content.Intent;

public interface IntentReceiver
{
  void onIntent(Intent intent);
}
