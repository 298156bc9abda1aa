/*
 * Builds a confirmation dialog that joins the cancelled-feedback message and the continue question
 * into one description, with No and Yes buttons in sentence case.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Asks the user to confirm continuing after a cancelled feedback request.
 */
public final class FeedbackCancelledDialog extends BaseTwoButtonDialog
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getString(R.string.Title_Feedback));
        setDescription(String.format("%s %s", getString(R.string.Feedback_RequestCancelled_Message),
                getString(R.string.AreYouSureContinue)));
        
        // No is button 1 (onDialogNegative) and Yes is button 2 (onDialogConfirmed).
        setButton1Text(getCapitalizedString(R.string.No_CAPS));
        setButton2Text(getCapitalizedString(R.string.Yes_CAPS));
        
        return dialog;
    }
    
    /**
     * Upper-cases the first character and lower-cases the rest, e.g. "YES" becomes "Yes". The
     * resource must not be empty, since substring(0, 1) throws on an empty string.
     */
    private final String getCapitalizedString(final int strRes)
    {
        final String tmp = getString(strRes);
        return tmp.substring(0, 1).toUpperCase() + tmp.substring(1).toLowerCase();
    }
}
