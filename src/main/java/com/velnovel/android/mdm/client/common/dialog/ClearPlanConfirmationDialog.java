/*
 * Confirms clearing a plan with only a title and Cancel/OK buttons; after the parent's setup the
 * subtitle and body are set to null and the checklist is hidden.
 */
package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

public final class ClearPlanConfirmationDialog extends OnBoardingDialogFragment {

    @Override
    public void setUpContent() {
        super.setUpContent();
        hideChecklist();
        setTitle(getResources().getString(R.string.PlanConfigScreen_Message_ClearPlanAlert));
        setSubtitle(null);
        setBodyText(null);
        setLeftButtonText(getResources().getString(R.string.Cancel));
        setRightButtonText(getResources().getString(R.string.OK));
    }

}
