package com.velnovel.android.mdm.client.common.view;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Custom typeface span class.
 * <br>
 */
public class CustomTypefaceSpan
	extends TypefaceSpan
{

	private final Typeface		typeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);

		this.typeface = typeface;
	}

	/* (non-Javadoc)
	 * @see android.text.style.CharacterStyle#updateDrawState(android.text.TextPaint)
	 */
	@Override
	public void updateDrawState(TextPaint ds) {
		// Drawing and measuring use the same typeface, so measured widths match the drawn text.
		applyTypeface(ds, typeface);
	}

	/* (non-Javadoc)
	 * @see android.text.style.MetricAffectingSpan#updateMeasureState(android.text.TextPaint)
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		applyTypeface(paint, typeface);
	}

	/**
	 * Applies the specified new typeface to the target paint. Preserves the
	 * style of the original typeface such as bold or italic by applying a
	 * fake style to the new typeface.
	 */
	private static void applyTypeface(Paint paint, Typeface tf) {
		// A paint without a typeface counts as style 0, normal.
		int old = (paint.getTypeface() == null) ? 0 : paint.getTypeface().getStyle();
		// Styles the old face had but the new one lacks; e.g. old BOLD_ITALIC, new NORMAL: both
		// are faked.
		int fake = old & ~tf.getStyle();

		if ((fake & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}

		if ((fake & Typeface.ITALIC) != 0) {
			// A negative skew slants glyphs to the right to imitate italic.
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}

}
