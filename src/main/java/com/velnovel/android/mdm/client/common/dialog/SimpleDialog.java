package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment showing a subtitle and body text with an OK button.
 * 
 */
public final class SimpleDialog extends OnBoardingDialogFragment {

    /**
     * Call this method to create an instance of the dialog using the factory class
     * @param rowType Simple row type ( subtitle ).
     */
    private static SimpleDialog createWithType(String rowType)
    {
        // The cast holds only while DialogType.Simple creates this class.
        SimpleDialog fragment = (SimpleDialog)BaseDialog.create(DialogType.Simple);
        Bundle b = fragment.getArguments();
        b.putString("ARG_ROW_TYPE", rowType);
        fragment.setArguments(b);
        return fragment;
    }

    public static SimpleDialog newInstance(String rowType)
    {
        return createWithType(rowType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = super.onCreateDialog(savedInstanceState);
        String rowType = getDialogArguments().getString("ARG_ROW_TYPE");
        // Only createWithType sets arguments here and it never stores ARG_BODY, so bodyText is
        // null unless something else adds that key.
        String bodyText = getDialogArguments().getString("ARG_BODY");
        // The row type is shown as the subtitle; the title is cleared in setUpContent.
        setSubtitle((CharSequence) rowType);
        setBodyText(bodyText);
        return dialog;
    }

    @Override
    protected void setUpContent()
    {
        super.setUpContent();
        hideChecklist();
        setTitle((CharSequence) null);
        setCenterButtonText(getResources().getString(R.string.OK));

    }
}
