/*
 * Builds a borderless two-button dialog fragment from one of two layouts, with setters that fill
 * its heading, description and button views. onCreate caches the resources and reads an optional
 * button orientation from the arguments. onCreateDialog then sets the matching layout, sizes the
 * window and binds the views. Subclasses must call super.onCreateDialog before any setter, since
 * the views are null until then. Button 1 reports onDialogNegative and button 2 reports
 * onDialogConfirmed to the inherited listener, and both buttons then dismiss the dialog.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;

/**
 * Base for dialog fragments. Provides a reusable implementation of the 
 * 'two button' dialog. Subclasses set the copy through the setters.
 *
 */
public abstract class BaseTwoButtonDialog extends BaseDialog 
{
	/**
	 * Protected so that subclasses can hide the heading directly.
	 */
	protected TextView			headingView;
	private TextView			footerTextView;
    private TextView            headingTwoView;
    private TextView            descriptionView;
	private TextView            descriptionTwoView;
	private TextView            button1View;
	private TextView            button2View;
    /**
     * Defaults to 1, the horizontal layout, unless the arguments carry button_orientation.
     */
    private int buttonOrientation = 1;
	protected Resources 		resources;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		resources = getResources();
		setStyle(STYLE_NORMAL, R.style.Theme_Mdm);
        // Read here because getLayoutResId runs inside onCreateDialog, which the fragment
        // lifecycle calls after onCreate.
        if ( getArguments() != null && getArguments().containsKey ( "button_orientation" ) )
            this.buttonOrientation = getArguments().getInt("button_orientation");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        // Stored in the inherited dialog field, which the button listeners use to dismiss.
        dialog = super.onCreateDialog(savedInstanceState);
	    // The no-title feature has to be requested before setContentView.
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //hides the title
	    dialog.setContentView(getLayoutResId());
	    
	    Window window = dialog.getWindow();
	    // Fills the screen width, wraps the content height and centres the dialog vertically.
	    if (window != null) {
	      window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	          WindowManager.LayoutParams.FLAG_FULLSCREEN);
	      window.setGravity(Gravity.CENTER_VERTICAL);
	      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
	          WindowManager.LayoutParams.WRAP_CONTENT);
      }
	    // Touches outside the dialog do not cancel it; whether back cancels it is still governed
	    // by setCancelable.
	    dialog.setCanceledOnTouchOutside(false);
	    
	    // A view that the chosen layout lacks comes back null, and its setter then throws when
	    // given non-null text.
	    descriptionView = (TextView) dialog.findViewById(R.id.description);
	    headingView = (TextView) dialog.findViewById(R.id.heading);
	    descriptionTwoView = (TextView) dialog.findViewById(R.id.description_two);
	    headingTwoView = (TextView) dialog.findViewById(R.id.heading_two);
	    footerTextView = (TextView) dialog.findViewById(R.id.footer_text_view);
	    button1View = (TextView) dialog.findViewById(R.id.btn1);
	    button2View = (TextView) dialog.findViewById(R.id.btn2);
	    
	    return dialog;		
	}
	
	@Override
	public void onAttach(Context activity)
	{
	    super.onAttach(activity);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog)
	{
	    super.onDismiss(dialog);
	}

	/**
	 * Any value other than 1, e.g. 0 or 2, selects the vertical layout.
	 */
	protected int getLayoutResId()
	{
	    // orientation 1 selects the horizontal button layout
	    if ( buttonOrientation == 1 )
	        return R.layout.dialog_two_buttons;
	    else
	        return R.layout.dialog_two_buttons_vertical;
	}

	/**
     * Sets button 1 text and click listener.
     * @param btn1Text if null, button remains unchanged.
     */
    public final void setButton1Text(String btn1Text)
    {
        // Null text leaves the button's visibility and any earlier listener as the layout or a
        // previous call left them.
        if(btn1Text != null)
        {
            button1View.setVisibility(View.VISIBLE);
            button1View.setText(btn1Text);
            // Captured because this, inside the anonymous listener, would refer to the listener
            // itself.
            final BaseDialog self = this;
            button1View.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(final View viewClicked) 
    			{
    				// With no listener, a click only dismisses the dialog.
    				if (listener != null) 
    				{
    					listener.onDialogNegative(self);
    				}
    				dialog.dismiss();
                }
            });
        }
    }

    /**
     * Sets button 2 text and click listener.
     * @param btn2Text if null, button remains unchanged.
     */
    public final void setButton2Text(String btn2Text)
    {
        if(btn2Text != null)
        {
            button2View.setVisibility(View.VISIBLE);
            button2View.setText(btn2Text);
            final BaseDialog self = this;
            button2View.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(final View viewClicked) 
    			{
    				if (listener != null) 
    				{
    					listener.onDialogConfirmed(self);
    				}
    				dialog.dismiss();
                }
            });
        }
    }

    /**
     * Sets the heading text.
     * @param heading if null, view remains unchanged.
     */
    public final void setHeading(String heading)
    {
        // Null leaves the heading as inflated, so a subclass that wants it gone must hide it
        // itself.
        if (heading != null) 
        {
        	headingView.setVisibility(View.VISIBLE);
            headingView.setText(heading);
        }
    }
    
    public final void setHeadingTwo(String headingTwo)
    {
        if (headingTwo != null) 
        {
            headingTwoView.setVisibility(View.VISIBLE);
            headingTwoView.setText(headingTwo);
        }
    }

    public final void setDescription(String description) 
    {
        if (description != null) 
        {
        	descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(description);
        }
    }
    
    public final void setDescriptionTwo(String description2) 
    {
        if (description2 != null) 
        {
        	descriptionTwoView.setVisibility(View.VISIBLE);
            descriptionTwoView.setText(description2);
        }
    }
    
}
