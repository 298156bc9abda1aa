/*
 * Shows the numbered shared-PIN setup steps as the description, with one OK button and no heading.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment for displaying Shared PIN instructions to the user.
 * 
 */
public final class SharedPinInstructionsDialog extends BaseTwoButtonDialog {
    /**
     * The platform line separator, used between the steps.
     */
    private static final String newline = System.getProperty("line.separator");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setDescription(buildInstructions());
        // Only button 2 is set, so OK reports onDialogConfirmed.
        setButton2Text(getString(R.string.OK));
        // No heading text is set, so the heading view is hidden to drop it from the layout.
        headingView.setVisibility(View.GONE);
        return dialog;
    }

    /**
     * Joins three numbered steps, each on its own line, then a blank line and the PIN expiry note.
     */
    private String buildInstructions() {
        StringBuilder instructions = new StringBuilder();

        instructions.append(String.format("1. %s", getString(R.string.OnBoarding_Shared_Bullet_DownloadToOtherDevices)));
        instructions.append(newline);
    
        instructions.append(String.format("2. %s", getString(R.string.OnBoarding_Shared_Bullet_SelectJoinSharedPlan)));
        instructions.append(newline);

        instructions.append(String.format("3. %s", getString(R.string.OnBoarding_Shared_Bullet_EnterPinAbove)));
        instructions.append(newline);
        instructions.append(newline);

        instructions.append(resources.getString(R.string.OnBoarding_Shared_Note_PinWillExpire));
        
        return instructions.toString();
    }
}
