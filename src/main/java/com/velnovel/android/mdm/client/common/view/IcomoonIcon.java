/*
 * A text view that always draws with the Icomoon FontFace from FontCache, whichever constructor is
 * used; no attributes are read.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;

public class IcomoonIcon
	extends TextView
{

	public IcomoonIcon(Context context) {
		super(context);

		applyIconFont(context);
	}

	public IcomoonIcon(Context context, AttributeSet attrs) {
		super(context, attrs);

		applyIconFont(context);
	}

	/**
	 * Applies a font to the icon text view.
	 * @param	context		Application context
	 */
	public final void applyIconFont(Context context) {

		TextPaint iconTextPaint = this.getPaint();

		Typeface customFont = FontCache.getTypeface(context, FontFace.Icomoon);
		// A null typeface leaves the default one in place; linear and subpixel text are enabled
		// either way.
		if (customFont != null) {
			this.setTypeface(customFont);
		}

		iconTextPaint.setLinearText(true);
		iconTextPaint.setSubpixelText(true);
	}
}
