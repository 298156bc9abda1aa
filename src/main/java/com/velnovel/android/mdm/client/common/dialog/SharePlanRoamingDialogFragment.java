/*
 * Asks a yes-or-no question about the shared plan while the device is roaming, with button 2
 * reading yes and button 1 reading no. Heading and message come from string resources.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class SharePlanRoamingDialogFragment extends BaseTwoButtonDialog {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = super.onCreateDialog(savedInstanceState);
    setHeading(getString(R.string.Notification_SharePlanCurrentlyRoamingHeader));
    setDescription(getString(R.string.Notification_SharePlanCurrentlyRoamingMessage));
    setButton2Text(getString(R.string.Yes_CAPS));
    setButton1Text(getString(R.string.No_CAPS));
    return dialog;
  }
}
