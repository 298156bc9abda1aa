/*
 * Generic error notice with a title, the generic error body and one centred OK button, with
 * checklist and subtitle hidden after the parent's setup.
 */
package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

/**
 * Generic error dialog with a single OK button.
 */
public final class ErrorGenericDialog extends OnBoardingDialogFragment {
    @Override
    public void setUpContent() {
        super.setUpContent();
        hideChecklist();
        setTitle(getString(R.string.Error));
        setSubtitle(null);
        setBodyText(getString(R.string.Error_Generic_Text));
        setCenterButtonText(getResources().getString(R.string.OK));
    }
}
