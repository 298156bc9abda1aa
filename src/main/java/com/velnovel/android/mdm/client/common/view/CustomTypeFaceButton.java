package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.Logger;

/**
 *	Extended {@link android.widget.Button} that automatically resizes text to fit perfectly within its
 *	bounds.
 *	<br>
 *	The maximum text size for this Button corresponds to the initial text size set in the layout parameters.
 */
public class CustomTypeFaceButton
	extends Button 
{		
			
	/** Maximum text size (pixels) for this Button. */
	private float		maxTextSize;
		
	/** Minimum text size (pixels) for this Button. */
	private float		minTextSize;	
	
	/** The text color(s) associated with this text view. */
	private ColorStateList textColors;
	
	/** Extra padding. */
	private int 		extraPadding;
			
	/**
	 * @param rContext	Context
	 * @param rAttrs	Attribute set
	 */
	public CustomTypeFaceButton(Context rContext, AttributeSet rAttrs) {
		super(rContext, rAttrs);
		
		// Initialise members
		extraPadding	= 0;
        // Reads the CustomTextView attributes, so buttons use the same font attribute as text
        // views.
        applyCustomFont(rContext, rAttrs);
        
		// Call method to initialise default button text data
		initTextDefaults();
	}	
	
	/* (non-Javadoc)
	 * @see android.view.View#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean enabled) {
		
		super.setEnabled(enabled);
		
		// Disabled buttons are drawn at half opacity, enabled ones fully opaque.
		if (enabled) {
			setAlpha(1f);
		}
		else {
			setAlpha(0.5f);
		}
	}
	
	/**
	 * Method to apply a custom font
	 * @param 	rContext	Context
	 * @param 	rAttrs		Attrs
	 */
	private void applyCustomFont(Context rContext, AttributeSet rAttrs) {
		
		TypedArray attrs = rContext.obtainStyledAttributes(rAttrs, R.styleable.CustomTextView);
		
		int iCustomFontAttr = attrs.getInt(0, 0);
		
		Typeface customFont;
		
		// The ordinal must index FontFace.values(), otherwise this throws; a null typeface only
		// logs a warning.
		if ((customFont = FontCache.getTypeface(rContext, FontFace.values()[iCustomFontAttr])) == null) {
			Logger.logWarning("CustomTypeFaceButton",  Logger.format("Unable to load custom font [%s]", iCustomFontAttr));
		}
		else {
			this.setTypeface(customFont);
		}
		
		attrs.recycle();
				
	}
		
	/**
	 * 	Method to initialise the default text configuration.
	 * 	<br>
	 * 	The following needs to be configured / extracted:
	 * 	<ul>
	 * 		<li>Number of text lines</li>
	 * 		<li>Gravity</li>
	 * 		<li>Maximum text size (as it was initially set in the View's attributes)</li>
	 * 	</ul>
	 */
	private void initTextDefaults() {		
		
		// This button will always show single line text
		setMaxLines(1);
		
		// This button will always have centered text (both horizontally and vertically)
		setGravity(Gravity.CENTER);
		
		// Extract the text size set within the layout parameters as the maximum text size for this button
		maxTextSize = getTextSize();
		
		// Extract the original text color
		textColors = getTextColors();
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {		
		// getWidth() is 0 before layout, so this does nothing until the button is sized.
		fitTextToWidth(text.toString(), getWidth());
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		// Only width changes trigger a refit.
		if (w != oldw) {
			fitTextToWidth(getText().toString(), w);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.widget.TextView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The spec size may be 0; fitting then does nothing because of the width > 0 check.
		fitTextToWidth(getText().toString(), width);
	}
		
	/**
	 *	Method to do the actual text fitting.
	 */
	private void fitTextToWidth(String sText, int width) {
		// If the Button width has actually been initialised with a positive value
		if (width > 0) {
			// extraPadding is only ever 0 here, so only the regular padding reduces the width.
			float textSizeableWidth;
			
			// Calculate the width available within the bounds of its content (excluding extra and regular padding)
			textSizeableWidth = width - extraPadding - getPaddingLeft() - getPaddingRight();		
			
			// Set the text size to its initial (maximum) value
			float fCurTextSize = maxTextSize;
			// Resets to the maximum first, so shorter text or a wider button lets the size grow
			// again; e.g. text measuring 150px at 30px in 120px available stops at 24px (120px).
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fCurTextSize);
			
			// While we haven't reached the minimum size for the text AND the text width is wider than the available width...
			while (fCurTextSize > minTextSize && getPaint().measureText(sText) > textSizeableWidth) {
				// Reduce the text size (by one pixel, for maximum accuracy)
				fCurTextSize -= 1;
				
				// If the text size has gone below the minimum, floor it up to that minimum
				if (fCurTextSize <= minTextSize) {
					fCurTextSize = minTextSize;
					// The break skips the in-loop setTextSize; the call after the loop applies the
					// floor.
					break;
				}
				
				// Otherwise apply it as the new text size and loop again
				setTextSize(TypedValue.COMPLEX_UNIT_PX, fCurTextSize);
			}
			
			// Finalise with the smallest text size we got up to and return
			setTextSize(TypedValue.COMPLEX_UNIT_PX, fCurTextSize);
		}
	}		
}
