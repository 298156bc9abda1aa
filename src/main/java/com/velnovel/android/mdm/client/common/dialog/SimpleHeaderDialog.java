package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

/**
 * Dialog fragment showing a title and optional body text with an OK button.
 * 
 */
public final class SimpleHeaderDialog extends OnBoardingDialogFragment {

    /**
     * Call this method to create an instance of the dialog using the factory class.
     * @param rowType Simple row type ( title ).
     * @param bodyText Body copy to show below the title ( optional ).
     */
    public static SimpleHeaderDialog newInstance(String rowType, String bodyText)
    {
        // The cast holds only while DialogType.SimpleHeader creates this class.
        SimpleHeaderDialog fragment = (SimpleHeaderDialog)BaseDialog.create(DialogType.SimpleHeader);
        Bundle b = fragment.getArguments();
        b.putString("ARG_ROW_TYPE", rowType);
        // The body is optional; when absent, ARG_BODY reads back as null.
        if (bodyText != null) {
            b.putString("ARG_BODY", bodyText);
        }
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = super.onCreateDialog(savedInstanceState);
        String rowType = getDialogArguments().getString("ARG_ROW_TYPE");
        String bodyText = getDialogArguments().getString("ARG_BODY");
        // The row type becomes the title here, unlike SimpleDialog where it is the subtitle.
        setTitle(rowType);
        setBodyText(bodyText);
        return dialog;
    }

    @Override
    protected void setUpContent()
    {
        super.setUpContent();
        hideChecklist();
        setSubtitle((CharSequence) null);
        setCenterButtonText(getResources().getString(R.string.OK));

    }
}
