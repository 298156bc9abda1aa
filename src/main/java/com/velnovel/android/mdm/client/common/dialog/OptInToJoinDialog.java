package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.AccountType;

/**
 * Dialog fragment to notify an user their new SIM status signifies they could join a Shared Plan type.
 * 
 */
public final class OptInToJoinDialog extends OnBoardingDialogFragment
{
	private AccountType sharedPlanType;

	/**
	 * Call this method to create an instance of the dialog using the factory class
	 * 
	 * @param sharedPlanType Indicates, which shared plan type using opt in to join.
	 */    
    public static OptInToJoinDialog newInstance(AccountType sharedPlanType)
    {
    	OptInToJoinDialog fragment;
		fragment = (OptInToJoinDialog)BaseDialog.create(DialogType.SharedPlanOptInToJoinDialog);

        Bundle b = fragment.getArguments();
		// Stored as the enum name so it can be rebuilt with valueOf; a null sharedPlanType throws
		// here.
		b.putString("SharedPlanType", sharedPlanType.name());
		fragment.setArguments(b);
		
        return fragment;
    }

    public OptInToJoinDialog()
    {
    	// Default until onCreateDialog reads the type from the saved state or the arguments.
    	sharedPlanType = AccountType.Unknown;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

        if(savedInstanceState == null || !savedInstanceState.containsKey("SharedPlanType"))
		{
			savedInstanceState = getArguments(); 
		}
	    
		// valueOf throws if the key is missing or holds a name that is not an AccountType
		// constant.
		this.sharedPlanType = AccountType.valueOf(savedInstanceState.getString("SharedPlanType"));
		
		return dialog;
    }

    @Override
	public void setUpContent()
    {
    	super.setUpContent();
    	hideChecklist();
	    setTitle(getResources().getString(R.string.SharePlan_Notification_OptInToJoin_Title));
	    setSubtitle((CharSequence) null);
		setBodyText(getResources().getString(R.string.SharePlan_Notification_OptInToJoin_Message));
		setLeftButtonText(getResources().getString(R.string.Cancel));
		setRightButtonText(getResources().getString(R.string.OK));
	}

    /**
	 * Returns the shared plan type this dialog was created for.
	 */
    public AccountType getSharedPlanType()
    {
    	return sharedPlanType;
    }
}
