/*
 * Onboarding-layout dialog that hides the checklist and shows a description of setting up the
 * mobile plan as its body.
 */
package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

public final class SettingMobilePlanDialogFragment extends OnBoardingDialogFragment {

  @Override
  protected void setUpContent() {
    super.setUpContent();
    hideChecklist();
    setBodyMessage(getResources().getString(R.string.OnBoarding_SettingMobilePlan_Description));
  }
}
