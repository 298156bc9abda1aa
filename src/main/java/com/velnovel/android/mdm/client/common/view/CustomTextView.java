/*
 * A text view that sets its typeface from a FontFace ordinal, either from the layout attributes
 * when inflated or later through applyFont. The constructor that takes only a context applies no
 * font.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.Logger;

/**
 *	Custom TextView class with various utility methods
 */
public class CustomTextView
	extends TextView
{

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFontFromAttributes(context, attrs);
	}

	/**
	 * Applies the font configured in the view attributes.
	 */
	private void applyFontFromAttributes(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
		// The ordinal comes from attribute index 0 and is 0 when unset; the TypedArray is recycled
		// once it has been read.
		applyFont(context, attributes.getInt(0, 0));
		attributes.recycle();
	}

	/**
	 * Applies a font to this text view.
	 * @param	context
	 * @param	fontFaceOrdinal
	 */
	public final void applyFont(Context context, int fontFaceOrdinal) {

		TextPaint titleTextPaint = this.getPaint();
		Typeface customFont;

		// A null typeface logs a warning and leaves the current typeface in place.
		if ((customFont = FontCache.getTypeface(context, FontFace.values()[fontFaceOrdinal])) == null) {
			Logger.logWarning("CustomTextView",  Logger.format("Unable to load custom font [%s]", fontFaceOrdinal));
		}
		else {
			this.setTypeface(customFont);
		}

		// Linear and subpixel text are turned on whether or not the font loaded.
		titleTextPaint.setLinearText(true);
		titleTextPaint.setSubpixelText(true);
	}


}
