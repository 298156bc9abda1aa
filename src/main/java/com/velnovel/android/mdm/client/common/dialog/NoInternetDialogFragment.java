/*
 * Shows a notice that there is no internet connection, with a single OK button. Passing null for
 * title and subtitle hides them, and the center button hides the side buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import com.velnovel.android.beta_mdm.R;

public final class NoInternetDialogFragment extends OnBoardingDialogFragment {

    @Override
    public void setUpContent() {
        super.setUpContent();
        hideChecklist();
        setTitle(null);
        setSubtitle(null);
        setBodyText(getResources().getString(R.string.NoInternetConnectionAlert_Message));
        setCenterButtonText(getResources().getString(R.string.OK));
    }
}
