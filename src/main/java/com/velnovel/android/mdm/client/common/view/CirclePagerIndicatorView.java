package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.beta_mdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws numberOfPages filled dots in a row, centred horizontally; dot 0 is drawn at full alpha and
 * the others at 100/255.
 */
public class CirclePagerIndicatorView
	extends View
{

	/** Current item. */
	private int		currentItem;

	/** View width. */
	private int		viewWidth;

	/** X position. */
	private float	dotX;

	/** Y position. */
	private float	dotY;

	/** List of paint. */
	private List<Paint>		dotPaints;

	/** Alpha for unselected page. */
	private final int		unselectedAlpha;

	/** Selected alpha. */
	private final int		selectedAlpha;

	/** Indicates the animation duration. */
	private int		animationDuration;

	/** Number of pages. */
	private int		numberOfPages;

	/** White space that should appear between each indicator. */
	private final float			spacing;

	/** Indicator radius. */
	private final float			radius;

	/** Y position. */
	private final float			centerY;

	/** Color of the indicators. */
	private final int			dotColor;

	/** Color of the unselected indicator. */
	private final int			unselectedColor;

	public CirclePagerIndicatorView(Context context, AttributeSet rAttrs) {
		super(context, rAttrs);

		// Initialise members
		unselectedAlpha 	= 100;
		selectedAlpha		= 255;
		animationDuration 	= 700;
		numberOfPages		= 3;

		// Indices: 0 centre Y, 1 dot colour, 2 unselected colour, 3 spacing, 4 radius. Dimensions
		// come back in pixels, defaulting to 4px spacing and 4px radius.
		TypedArray attrs = context.getTheme().obtainStyledAttributes(rAttrs, R.styleable.IndicatorViewFlipper, 0, 0);
		try {
			spacing				        = attrs.getDimension(3, 4);
			radius				        = attrs.getDimension(4, 4);
			centerY				        = attrs.getDimension(0, 0);
			dotColor			        = attrs.getColor(1, Color.BLACK);
			unselectedColor		=	attrs.getColor(2, Color.BLACK);
		} finally {
			attrs.recycle();
		}

		// Set up the paint objects
		createPaints();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Call super method
		super.onDraw(canvas);

		// Calculate the dotX starting position
		dotX = (viewWidth / 2) - ( ( ( (radius * 2) + spacing) * numberOfPages) - spacing) / 2f + radius;

		// y position is the configured center Y
		dotY = centerY;

		canvas.save();

		// dotX starts at the centre of the first dot: width 200, radius 4, spacing 4 and 3 pages
		// span 3*12-4 = 32px, giving centres 88, 100, 112.
		for(int i = 0; i < numberOfPages; i++) {

			// dotPaints needs at least numberOfPages entries; setNumberOfPages rebuilds the list
			// to match.
			canvas.drawCircle(dotX, dotY, radius, dotPaints.get(i));

			// Increase the x position according to the spacing and radius
			dotX += spacing + (radius * 2);
		}

		canvas.restore();
	}

	/* (non-Javadoc)
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// viewWidth stays 0 until the first size change, so earlier draws centre the row on x = 0.
		viewWidth = getWidth();
	}

	/**
	 * Creates one paint per page, the first one marked as selected.
	 */
	private void createPaints() {

		dotPaints = new ArrayList<Paint>();

		for(int i=0; i<numberOfPages; i++) {

			Paint emptyPaint = new Paint();

			if(i == 0) {
				// Initially shows that the paint is selected
				emptyPaint.setColor(dotColor);
				// Alpha is set after the colour because setColor also replaces the alpha.
				emptyPaint.setAlpha(selectedAlpha);
				emptyPaint.setStyle(Paint.Style.FILL);
			}
			else {

				emptyPaint.setColor(dotColor);
				emptyPaint.setAlpha(unselectedAlpha);
				emptyPaint.setStyle(Paint.Style.FILL);
			}

			dotPaints.add(emptyPaint);
		}
	}

	/**
	 * @param selected	Item
	 */
	private void setCurrentItem(int selected) {

		currentItem = selected;
	}

	/**
	 * @param pageCount		Number of pages
	 */
	public void setNumberOfPages(int pageCount) {

		// The paints are rebuilt to the new count, so page 0 becomes the selected one again.
		numberOfPages = pageCount;
		// Re-initialise the paints
		createPaints();
	}

	/**
	 * @param duration	Duration
	 */
	public void setAnimationDuration(int duration) {

		animationDuration = duration;
	}

	/**
	 * @return currentItem
	 */
	public int getCurrentItem() {

		return currentItem;
	}
}
