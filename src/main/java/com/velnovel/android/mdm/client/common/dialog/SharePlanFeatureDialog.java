package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Create a 'two button' dialog to education the user on the new data sharing 
 * feature and allow them to navigate to the plans page.
 */
public final class SharePlanFeatureDialog extends BaseTwoButtonDialog
{

    // Static member to keep track of whether the dialog is currently showing
    private static boolean                  isShowing        = false;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        
        setHeading(resources.getString(R.string.Notification_SharePlanFeatureTitle));
        // Joins the feature message and the description with a period and a space, e.g. "A" and
        // "B" give "A. B".
        setDescription(String.format("%s. %s", 
                                     resources.getString(R.string.Notification_SharePlanFeatureMessage),
                                     resources.getString(R.string.WelcomeFlow_Caption_SharePlanBetaSharePlanDescription)));
        setButton1Text(resources.getString(R.string.Notification_ThemeLater));
        setButton2Text(resources.getString(R.string.Notification_SharePlanButtonGoToPlans));
        
        // Set in onCreateDialog, so it becomes true again when the dialog is recreated.
        isShowing = true;
        
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        isShowing = false;
    }

}
