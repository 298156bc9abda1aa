/*
 * An edit text that takes its typeface from a font chosen in the layout attributes and loaded
 * through FontCache.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.Logger;

/**
 * Custom edit text class.
 * <br>
 */
public class CustomEditText
	extends EditText
{


	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyCustomFont(context, attrs);
	}


	/**
	 * Method to apply a custom font
	 * @param 	rContext	Context
	 * @param 	rAttrs		Attrs
	 */
	private void applyCustomFont(Context rContext, AttributeSet rAttrs) {

		TypedArray attrs = rContext.obtainStyledAttributes(rAttrs, R.styleable.CustomEditText);

		// Attribute index 0 is used as an ordinal into FontFace.values(); when it is unset it is
		// 0, the first FontFace.
		int iCustomFontAttr = attrs.getInt(0, 0);

		Typeface customFont;

		// When the cache returns null, a warning is logged and the default typeface stays.
		if ((customFont = FontCache.getTypeface(rContext, FontFace.values()[iCustomFontAttr])) == null) {
			Logger.logWarning("CustomEditText",  Logger.format("Unable to load custom font [%s]", iCustomFontAttr));
		}
		else {
			this.setTypeface(customFont);
		}

		// The TypedArray is recycled after the last read.
		attrs.recycle();

	}


}
