package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment to notify an user they are leaving a Shared Plan type.
 * 
 */
public final class LeaveSharedPlanDialog extends OnBoardingDialogFragment
{

	@Override
    public void setUpContent()
    {
		// The base content is set up first so the overrides below replace its defaults.
		super.setUpContent();
		hideChecklist();
	    setTitle(getResources().getString(R.string.SharePlan_Notification_LeaveToOptOut_Title));
	    // A null subtitle clears the base default rather than leaving it in place.
	    setSubtitle((CharSequence) null);
		setBodyText(getResources().getString(R.string.SharePlan_Notification_LeaveToOptOut_Message));
		setCenterButtonText(getResources().getString(R.string.OK));
    }	
}
