/*
 * Shows a caller-supplied error message as the description, with OK on the second button.
 * newInstance creates it through the ZendeskErrorDialog type, which the BaseDialog factory maps to
 * this class, and stores the message under error_message.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog showing the error message passed in its arguments.
 */
public final class ErrorMessageDialog extends BaseTwoButtonDialog {
    //Static Constructor
    public static ErrorMessageDialog newInstance(final String errorMessage) {
        ErrorMessageDialog errorMessageDialog = (ErrorMessageDialog) BaseDialog.create(DialogType.ZendeskErrorDialog);
        Bundle args = errorMessageDialog.getArguments();
        args.putString("error_message", errorMessage);
        errorMessageDialog.setArguments(args);
        return errorMessageDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A missing bundle or key leaves the description empty; a key stored with a null message
        // passes null on.
        String message = (getArguments() != null && getArguments().containsKey("error_message")) ? getArguments().getString("error_message") : "";
        setDescription(message);
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
