package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Create a 'two button' dialog to alert the user they need to re-add the home 
 * screen widget.
 */
public final class WidgetReaddDialog extends BaseTwoButtonDialog {

    // Static member to keep track of whether the dialog is currently showing
    private static boolean                  isShowing        = false;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(resources.getString(R.string.Popup_readdWidget_Title));
        setDescription(resources.getString(R.string.Popup_readdWidget_Body));
        
        // Single OK button; button 2 is left in its layout default state.
        setButton1Text(resources.getString(R.string.OK));
        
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
