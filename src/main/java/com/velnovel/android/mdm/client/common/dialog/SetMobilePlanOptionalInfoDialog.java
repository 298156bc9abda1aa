package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

/**
 * Explains the optional details of a mobile plan: body text and a centre OK button.
 */
public final class SetMobilePlanOptionalInfoDialog extends OnBoardingDialogFragment {

    @Override
    protected void setUpContent() {
        // The base content is set first and then overridden.
        super.setUpContent();
        hideChecklist();
        setTitle(getResources().getString(R.string.Dialog_OptionalInfo_Title));
        // A null subtitle clears the onboarding subtitle.
        setSubtitle(null);
        setBodyText(getResources().getString(R.string.Dialog_OptionalInfo_Message));
        setCenterButton(getResources().getString(R.string.OK), true);
    }
}
