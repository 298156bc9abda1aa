package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;

/**
 * Dialog fragment for displaying information about server error. 
 * 
 */
public final class ServerErrorDialog extends OnBoardingDialogFragment
{

    /**
	 * Call this method to create an instance of the dialog using the factory class
	 * @param rowType Text shown as the body of the dialog.
     * @param requestType Type of the request sent to the server.
     * @param response Server response for the server request.
	 */    
    public static ServerErrorDialog newInstance(String rowType, SharedPlanRequestTypeEnum requestType,
            SharedPlanResponse response)
    {
        ServerErrorDialog fragment;
		fragment = (ServerErrorDialog)BaseDialog.create(DialogType.SharedPlanServerErrorDialog);

        Bundle b = fragment.getArguments();
		b.putString("ARG_ROW_TYPE", rowType);
		// The request type and response are stored with the arguments but not read in
		// onCreateDialog.
		b.putParcelable("ARG_REQUEST_TYPE", requestType);
        b.putParcelable("ARG_RESPONSE", response);
		fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        dialog = super.onCreateDialog(savedInstanceState);

        // Reads from getDialogArguments, not the saved state, so the text always comes from
        // newInstance.
        String rowType = getDialogArguments().getString("ARG_ROW_TYPE");
        // The row type string is shown as the body, not the subtitle.
        setBodyText(rowType);
        return dialog;
    }

    @Override
    public void setUpContent()
    {
        super.setUpContent();
        hideChecklist();
        setSubtitle((CharSequence) null);
        // Title and subtitle are cleared so only the body and the OK button remain.
        setTitle((CharSequence) null);
        setCenterButtonText(getResources().getString(R.string.OK));
    }
    
}
