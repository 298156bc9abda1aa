/*
 * A button whose typeface comes from a FontFace ordinal in its layout attributes, loaded through
 * FontCache at construction.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Custom button class.
 * <br>
 */
public class CustomTypefaceToggleButton
	extends Button
{

	public CustomTypefaceToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Apply custom font to the button
		applyCustomFont(context, attrs);
	}

	/**
	 * Method to apply a custom font
	 * @param 	rContext	Context
	 * @param 	rAttrs		Attrs
	 */
	private void applyCustomFont(Context rContext, AttributeSet rAttrs) {

		// The ordinal is read from index 0 of the CustomEditText styleable and defaults to 0, the
		// first FontFace.
		TypedArray attrs = rContext.obtainStyledAttributes(rAttrs, R.styleable.CustomEditText);

		int iCustomFontAttr = attrs.getInt(0, 0);

		Typeface customFont;

		// If no typeface is returned, a warning is logged and the button keeps its default
		// typeface.
		if ((customFont = FontCache.getTypeface(rContext, FontFace.values()[iCustomFontAttr])) == null) {
			Logger.logWarning("CustomTypefaceToggleButton",  Logger.format("Unable to load custom font [%s]", iCustomFontAttr));
		}
		else {
			this.setTypeface(customFont);
		}

		attrs.recycle();

	}

}
