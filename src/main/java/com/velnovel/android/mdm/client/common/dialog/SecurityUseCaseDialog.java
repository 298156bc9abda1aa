package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Describes one use case of the VPN: its icon above the heading, the description and OK.
 */
public final class SecurityUseCaseDialog extends BaseTwoButtonDialog {

    public static SecurityUseCaseDialog newInstance(int iconRes, int titleRes, int descriptionRes) {
        // The cast holds only while create returns this class for
        // DialogType.SecurityUseCaseDialog.
        SecurityUseCaseDialog dialog = (SecurityUseCaseDialog) create(DialogType.SecurityUseCaseDialog);
        // Resource ids go in as ints and are resolved to strings and a drawable when the dialog is
        // built.
        dialog.getArguments().putInt("icon", iconRes);
        dialog.getArguments().putInt("title", titleRes);
        dialog.getArguments().putInt("description", descriptionRes);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = getDialogArguments();
        setHeading(resources.getString(args.getInt("title")));
        // The icon id goes in the top slot, which draws it above the heading text. A 0 leaves the
        // other sides empty.
        headingView.setCompoundDrawablesWithIntrinsicBounds(0, args.getInt("icon"), 0, 0);
        setDescription(resources.getString(args.getInt("description")));
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
