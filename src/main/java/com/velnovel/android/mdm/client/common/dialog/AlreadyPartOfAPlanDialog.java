/*
 * Shows a yes/no prompt about a shared plan the device already belongs to, with the plan pin
 * formatted into the body text. newInstance builds the fragment through the BaseDialog factory and
 * adds the pin to the bundle that factory already filled. onCreateDialog reads the pin back after
 * the parent has built the dialog, and setUpContent sets No/Yes buttons and hides the checklist
 * and subtitle.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class AlreadyPartOfAPlanDialog extends OnBoardingDialogFragment {

    //Static Constructor
    public static AlreadyPartOfAPlanDialog newInstance(final String sharedPlanPin) {
        // The cast holds because the factory maps DialogType.AlreadyPartOfAPlanDialog to this
        // class, and the arguments are never null here since the factory always attaches a bundle
        // holding the type and orientation.
        AlreadyPartOfAPlanDialog alreadyPartOfAPlanDialog = (AlreadyPartOfAPlanDialog) create(DialogType.AlreadyPartOfAPlanDialog);
        Bundle args = alreadyPartOfAPlanDialog.getArguments();
        args.putString("ARG_SHARED_PLAN_PIN", sharedPlanPin);
        alreadyPartOfAPlanDialog.setArguments(args);
        return alreadyPartOfAPlanDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Reads through getDialogArguments, so after recreation a saved state bundle is used
        // instead only when it holds the dialog type.
        final String pin = getDialogArguments().getString("ARG_SHARED_PLAN_PIN");

        setTitle(null);
        enableLinkMovement();

        setBodyText(String.format(getResources().getString(R.string.AlreadyPartOfSharedPlanPin_Format), pin));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void setUpContent() {
        super.setUpContent();
        hideChecklist();
        setSubtitle(null);
        setLeftButtonText(getResources().getString(R.string.No_CAPS));
        setRightButtonText(getResources().getString(R.string.Yes_CAPS));
    }
}
