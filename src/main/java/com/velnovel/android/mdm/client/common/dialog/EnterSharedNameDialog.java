package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IStringSink;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;

/**
 * Dialog fragment for setting a shared plan user name.
 * 
 */
public final class EnterSharedNameDialog extends BaseDialog
{
	public static String USER_NAME_KEY = "USER_NAME_INPUT";
	
	private CustomTypeFaceButton	leftButton;
	private CustomTypeFaceButton	rightButton;
	private IStringSink				subtitleSink;
	private String					userName;
	private TextView				headerTextView;
	private TextView				headerSubtextTextView;
	private LinearLayout			contentContainer;

	
	/**
	 * Create and return a new instance of the EnterSharedNameDialog.
	 * 
	 * @return a new instance of the EnterSharedNameDialog
	 */
	public  static EnterSharedNameDialog newInstance(String inputName)
	{
		EnterSharedNameDialog fragment;
		// BaseDialog.create picks the concrete class from the DialogType, so the cast holds only
		// while SharedPlanEnterNameDialog maps to this class.
		fragment = (EnterSharedNameDialog)BaseDialog.create(DialogType.SharedPlanEnterNameDialog);

		Bundle b = fragment.getArguments();
		// The name is stored only when create already supplied an arguments bundle; otherwise it
		// is silently dropped and the header shows no name.
		if(b != null)
		{
			b.putString(USER_NAME_KEY, inputName);
			fragment.setArguments(b);
		}
		return fragment;

	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //hides the title
		dialog.setContentView(R.layout.onboarding_shared_name_set);
		
		Window window = dialog.getWindow();
	    if (window != null) {
	      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	          WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      window.setGravity(Gravity.CENTER_VERTICAL);
	      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
	          WindowManager.LayoutParams.WRAP_CONTENT);
	    }
	    dialog.setCanceledOnTouchOutside(false);
		
		// When there is no saved state, or it holds no name, the factory arguments are read instead;
		// either source uses USER_NAME_KEY.
		if(savedInstanceState == null || !savedInstanceState.containsKey(EnterSharedNameDialog.USER_NAME_KEY))
		{
			savedInstanceState = getArguments(); 
		}
	    
		if(savedInstanceState != null)
		{
			this.userName = savedInstanceState.getString(EnterSharedNameDialog.USER_NAME_KEY);
		}
		
		// Order matters: listeners and text need the views bound first, and populateViews needs
		// userName already read.
		bindViews();
	    setButtonListeners();
	    populateViews();
		return dialog;		
	}
	
	@Override
	public void onAttach(Context activity)
	{
	  super.onAttach(activity);
	  try
	  {
	    // A host that does not implement IStringSink leaves subtitleSink null, and the right button
	    // then throws when tapped.
	    subtitleSink = (IStringSink) activity;
	  }
	  catch (Exception ignore)
	  {
	  }
	}
	
	/**
	 * Set the listeners for the different click events for this dialog.
	 */
	private void setButtonListeners()
	{
		// On click event for the left button 
		leftButton.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	dialog.dismiss();
	        }
	    });

		// On click event for the right button
		rightButton.setOnClickListener(new View.OnClickListener() 
		{
	        @Override
	        public void onClick(View v) 
	        {
	        	dialog.dismiss();
	        	// Passes the name given to newInstance back to the host activity as its subtitle.
	        	subtitleSink.setSubtitle(userName);
	        }
	    });
	}	
	
	/**
	 * Bind the view attributes from the layout file.
	 */
	private void bindViews()
	{
		leftButton = (CustomTypeFaceButton) dialog.findViewById(R.id.left_button);
		rightButton = (CustomTypeFaceButton) dialog.findViewById(R.id.right_button);
		headerTextView = (TextView) dialog.findViewById(R.id.header_text_view);
		headerSubtextTextView = (TextView) dialog.findViewById(R.id.header_subtext_text_view);
		contentContainer = (LinearLayout) dialog.findViewById(R.id.content_container);
	}

	/**
	 * Populate the views with the correct data.
	 */
	private void populateViews()
	{
		if (getActivity() != null)
		{
		    contentContainer.setBackgroundColor(RowViewFactory.resolveThemeInt(getActivity(), R.attr.color_warning));
		}
		// The format string takes userName as its single argument; a null name is rendered by
		// String.format as the text "null".
		headerTextView.setText(String.format(getResources().getString( R.string.OnBoarding_Shared_Alert_UserNameIs), userName));
		headerSubtextTextView.setText(getResources().getString(R.string.OnBoarding_Shared_Alert_UserNameIsSubtitle));
	}
}
