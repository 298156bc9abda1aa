package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 *	Extended {@link android.widget.TextView} that automatically resizes text to fit perfectly within its
 *	bounds.
 *	<br>
 *	The maximum text size for this TextView corresponds to the initial text size set in the layout parameters.
 */
public class AutoSizeTextView
	extends CustomTextView
{

	/** Maximum text size (pixels) for this TextView. */
	private float		maxTextSize;

	/** Minimum text size (pixels) for this TextView. */
	private float		minTextSize;

	public AutoSizeTextView(Context context) {
		super(context);
		// Single line, so measureText() of the whole string is the width that has to fit.
		setSingleLine();
		// The layout's initial text size is the ceiling the fitting shrinks from.
		maxTextSize = getTextSize();
	}

	public AutoSizeTextView(Context context, AttributeSet rAttrs) {
		super(context, rAttrs);
		setSingleLine();
		maxTextSize = getTextSize();
	}

	/**
	 *	Shrinks the text size until {@code sText} fits within {@code width}.
	 */
	private void fitTextToWidth(String sText, int width) {
		// If the TextView width has actually been initialised with a positive value
		if (width > 0) {
			// Steps down 1px at a time; e.g. max 40px, text measuring 120px at 40px, 100px
			// available: 34px gives 102px, so it settles at 33px (99px).
			float textSizeableWidth;

			// Calculate the width available within the bounds of its content (excluding padding)
			textSizeableWidth = width - getPaddingLeft() - getPaddingRight();

			// Set the text size to its initial (maximum) value
			float fCurTextSize = maxTextSize;
			// Starts again from the maximum each time, so shorter text or a wider view lets the
			// size grow back.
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

	/* (non-Javadoc)
	 * @see android.widget.TextView#onTextChanged(java.lang.CharSequence, int, int, int)
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		// getWidth() is 0 before the first layout, so this does nothing until the view has a size.
		fitTextToWidth(text.toString(), getWidth());
	}

	/* (non-Javadoc)
	 * @see android.widget.TextView#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		// Only a width change affects the fit; height-only changes are ignored.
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
		// The spec size can be 0, for example when unspecified; fitting then does nothing because
		// of the width > 0 check.
		fitTextToWidth(getText().toString(), width);
	}
}
