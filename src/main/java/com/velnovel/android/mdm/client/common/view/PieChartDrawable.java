package com.velnovel.android.mdm.client.common.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a pie chart.
 */
public final class PieChartDrawable extends Drawable
{
	/**
	 * Holds one entry of the chart. Its index is the position of the value that opened it, which
	 * is also the index of its color in the colors list.
	 */
	private final class Slice
	{
		// The level of usage for this slice. This value, when compared to
		// others in the chart, will determine how much space this slice
		// consumes in the chart
		private double mValue;

		// The color of the slice
		private int mColor;

		// the index of this item in the dataset
		private int mIndex;

		public double getValue()
		{
			return mValue;
		}

		public void setValue(double mValue)
		{
			this.mValue = mValue;
		}

		public int getColor()
		{
			return mColor;
		}

		public void setColor(int mColor)
		{
			this.mColor = mColor;
		}

		/**
		 * Get the item's index in relation to the dataset
		 * @return
		 */
		public int getIndex()
		{
			return this.mIndex;
		}

		/**
		 * Set the item's index in realtion for the dataset
		 * @param index
		 */
		public void setIndex(int index)
		{
			this.mIndex = index;
		}
	}

	// Paint object used to draw the ring and circle
	private Paint arcPaint;

	// Collection of slices representing the data sets. The values of these
	// slices are combined, divided by the total value of the entire set, to
	// determine the relative rotation of the current slice in relation to
	// the entire chart
	private List<Slice> slices;

	// A collection of harmonious colors to be used for the slices
	private List<Integer> colors;

	// combines the value of all of the slices in order to aid in
	// determination of exact position
	private double total;

	// The rotational offset for the entire chart
	private float startAngle = 0;

	// A flag indicating whether or not a highlight animation should occur
	private boolean highlighted;

	// The color currently being drawn for the highlighted slice
	private int currentColor;

	// The target color of the highlighted slice when it is animating
	private int targetColor;

	// the color of the circles outlining the ring
	private int centerColor;

	// horizontal padding
	private float horizontalPadding;

	// vertical padding
	private float verticalPadding;

	// the current index of the highlighted slice
	private int currentIndex;

	// keeps track of the animation step
	private int animationStep;

	// the index of the highlighted slice on the previous update
	private int previousIndex;

	// the width of the ring's stroke
	private float strokeWidth;

	// whether the chart is active
	private boolean active;

	// Gets the paint object to use for drawing
	private Paint getArcPaint()
	{
		// The paint is created lazily with the stroke width at that moment; drawSlices sets the
		// width again on every draw, so later setStrokeWidth calls still take effect.
		if (this.arcPaint == null)
		{
			this.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			this.arcPaint.setStrokeWidth(strokeWidth);
			this.arcPaint.setStyle(Paint.Style.STROKE);
		}

		return this.arcPaint;
	}

	private List<Slice> getSlices()
	{
		if(this.slices == null)
		{
			this.slices = new ArrayList<Slice>();
		}

		return this.slices;
	}

	/**
	 * Sets the list of colors to be used by each slice
	 * @param colors List of colors for each slice based on value index.
	 */
	public void setColors(List<Integer> colors)
	{
		this.colors = colors;
	}

	/**
	 * Sets the target color of the highlighted piece of the slice
	 * @param color the color to be used to highlight slices
	 *
	 * highlighting is enabled if color is not -1, and both the current and
	 * target color are set to color
	 */
	public void setTargetColor(int color)
	{
		// Passing -1 turns highlighting off and keeps the previous target color. As an ARGB int,
		// -1 is opaque white, so that color can never be chosen as a highlight.
		if(color != -1)
		{
			this.targetColor = color;
			this.currentColor = this.targetColor;
			this.highlighted = true;
		}
		else
		{
			this.highlighted = false;
		}
	}

	public void setCenterColor(int color)
	{
		this.centerColor = color;
	}

	/**
	 * Sets the horizontal and vertical padding
	 * @param horizontal horizontal padding
	 * @param vertical vertical padding
	 */
	public void setPadding(float horizontal, float vertical)
	{
		this.horizontalPadding = horizontal;
		this.verticalPadding = vertical;
	}

	public void setStrokeWidth(float width)
	{
		// A negative width is clamped to 0, which also gives a zero-width ring in isPointInRing.
		this.strokeWidth = Math.max(0, width);
	}

	/**
	 * Sets the values to be drawn in the pie chart
	 * @param values a list of values to be rendered
	 *
	 * when the values are first passed to the chart, we need to reset values such as the current index
	 * and the slices. This is because the number of values can change between calls to this method.
	 * Values beyond the number of colors are added to the last slice.
	 */
	public void setValues(List<Double> values)
	{
		// currentIndex goes back to -1, so the next getRotationToIndex(0) takes the
		// first-alignment branch.
		this.currentIndex = -1;
		this.slices = null;
		this.total = 0;

		// With no colors set, the slices stay empty and the total stays 0, so draw paints nothing.
		// Every value is dropped, including those from earlier calls.
		if(this.colors != null && this.colors.size() > 0)
		{
			//Initialize things
			Slice slice = null;
			int numColors = this.colors.size();
			int index = 0;

			//for each value
			for(Double value : values)
			{
				//If there is still a color left for a new slice
				if(index < numColors)
				{
					//create a new slice
					slice = createSlice(index, value);

					//add it to the slice list
					getSlices().add(slice);
					// Once index reaches the number of colors, every remaining value is added to
					// the last slice. For example, with three colors and values 1, 2, 3, 4, the
					// slices hold 1, 2 and 7.
					index++;
				}
				else
				{
					//Just add the value to the current slice
					addValue(slice, value);
				}

				//update total
				this.total+= value;
			}

			invalidateSelf();
		}
	}

	public void startHighlightAnimation()
	{
		// on the UI thread
		final Handler h = new Handler();

		// on the worker thread, with 50 pause time
		Thread t = new Thread()
		{
			private final int TOTAL_ALPHA_STEPS = 20;

			@Override
			public void run()
			{
				// The channels are read once when the thread starts, so a setTargetColor call made
				// during the animation only takes effect through the final post.
				final int alpha = (targetColor >> 24) & 0xFF;
				final int red = (targetColor >> 16) & 0xFF;
				final int green = (targetColor >> 8) & 0xFF;
				final int blue = (targetColor >> 0) & 0xFF;

				// since were starting at 0 alpha, currentcolor has same rgb values as target
				for (animationStep = 0; animationStep < TOTAL_ALPHA_STEPS; animationStep++)
				{
					h.post(new Runnable()
					{
						@Override
						public void run()
						{
							// The posted runnable reads the shared animationStep field when it
							// runs, not when it was posted. Steps can therefore be skipped or
							// repeated if the UI thread falls behind the 50 ms loop.
							currentColor = Color.argb(alpha * animationStep / TOTAL_ALPHA_STEPS, red, green, blue);
							invalidateSelf();
						}
					});

					try
					{
						sleep(50);
					}
					catch (InterruptedException e)
					{
						// doesnt matter
					}
				}

				// make sure pie is painted full alpha in our target color. 
				h.post(new Runnable()
				{
					@Override
					public void run()
					{
						// make sure current color is same as target
						currentColor = targetColor;
						invalidateSelf();
					}
				});

			}
		};

		// One run lasts about 20 × 50 ms = 1 s. Each call starts a new thread, and overlapping
		// runs write to the same fields.
		t.start();
	}

	/**
	 * Determines how much to rotate the chart to allow the slice correspond to the provided
	 * index to appear at the top
	 * @param index the index of the slice to align to the top center
	 * @return the rotation to apply to the chart
	 */
	public double getRotationToIndex(int index)
	{

		List<Slice> slices = getSlices();

		double rotation = 0;

		//The sign of the rotation depends on the direction of travel between the two slices
		boolean clockwise = false;

		// A request for the current index, or an index out of range, returns 0 and leaves
		// currentIndex unchanged.
		if (this.currentIndex != index && index >= 0 && index < slices.size())
		{
			int lastIndex = slices.size() - 1;

			if(this.currentIndex == -1)
			{
				// This is the first alignment from the reset state. For example, a first slice of
				// 60° gives 90 − 30 = 60.
				rotation = 90 - getSliceMidAngle(index);
			}
			else if(this.currentIndex == 0 && index == lastIndex || this.currentIndex == lastIndex && index == 0)
			{
				// Moving between the first and last slice wraps across the seam. Only the two
				// half-slices are summed, instead of everything in between.
				rotation = (getSliceAngle(slices.get(lastIndex))/2) + (getSliceAngle(slices.get(0))/2);
				clockwise = index == 0;
			}
			else
			{
				// This sums from the middle of the lower slice to the middle of the higher one.
				// For slices of 60, 90 and 210 moving from 0 to 2, that is 30 + 90 + 105 = 225,
				// which normalizes to 225 − 360 = −135.
				int left = Math.min(currentIndex, index);
				double adjacentAngle = (getSliceAngle(slices.get(left)) / 2);
				int limit = Math.max(currentIndex, index);

				while(left + 1 < limit)
				{
					adjacentAngle += getSliceAngle(slices.get(left+1));
					left = left+1;
				}

				rotation = adjacentAngle + (getSliceAngle(slices.get(limit))/2);
				clockwise = currentIndex < index;
			}

			this.currentIndex = index;
		}

		//Adjust for clock wise/counter clockwise rotation
		if (clockwise)
		{
			rotation = -rotation;
		}

		//we adjust rotation to fit in -180 to 180 range
		while (rotation < -180.0) rotation+=360;
		while (rotation > 180.0) rotation-=360;

		return rotation;
	}

	/**
	 * Determines which slice of the chart slice is intersected by the given angle
	 * @param angle the angle of rotation of the chart
	 * @return the index of the item located at the provided angle. -1 is returned if there are no slices
	 */
	public int getIndexAtAngle(double angle)
	{
		//Parameter to indicate our current position in the chart
    	double chartAngle = 0;

    	//Set the default index to -1
    	int index = -1;

    	//For each slice
    	for(Slice slice : getSlices())
    	{
    		//Add its corresponding angle to the current chart angle
    		chartAngle+= this.getSliceAngle(slice);
    		// The index advances before the test, so an angle past the total (or total 0 with
    		// slices) returns the last index.
    		index+=1;

    		//If the angle lies within the current chart angle
    		if (angle <= chartAngle)
    		{
    			//keep this slice's index
    			break;
    		}
    	}

    	//return the index
    	return index;
	}

	/**
	 * Gets the angle located at the center of the slice specified by the given index
	 * @param index the index of the slice to check
	 * @return the angle of the center of the matching slice
	 */
	public double getSliceMidAngle(int index)
	{
		double angle = 0;
    	int currentIndex = 0;

    	//For each slice
    	for(Slice slice : getSlices())
    	{
    		//If the desired index matches the current index
    		if(index == currentIndex)
    		{
    			//add half the slice angle
    			angle+= getSliceAngle(slice) / 2;
    			break;
    		}
    		else
    		{
    			//add the full angle of this slice as it is prior to the desired slice
    			angle+= getSliceAngle(slice);
    			currentIndex += 1;
    		}
    	}

    	return angle;
	}

	/**
	 * The hit test is done in the drawable's own coordinates: copyBounds() gives width and height
	 * only, and the ring is placed as if the bounds started at (0, 0).
	 */
	public boolean isPointInRing(float x, float y)
	{
		//fetch the bounds of the ring itself, not the usable region as we want to deal only
		//with the chart itself not any available padding
		RectF ringBounds = getRingBounds(copyBounds().width(), copyBounds().height());

		//determine the center of the circle
		float centerX = ringBounds.centerX();
		float centerY = ringBounds.centerY();

		//determine the outside circle's radius
		float outerRadius = (ringBounds.width() * 0.5f) + (0.5f * strokeWidth);

		//Calculate the inside radius
		float innerRadius = outerRadius - strokeWidth;

		//Get the squared results for both radiuses
		float outerRadiusSquare = outerRadius * outerRadius;
		float innerRadiusSquare = innerRadius * innerRadius;

		//Default the result to false
		boolean result = false;

		//An empty ring contains no points
		if (outerRadiusSquare != 0)
		{
			//If the distance squared from the center is less or equal to the outter circle's radius
			//and greater than the inner circle's radius
			float distanceSquare = (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY);

			//return true if m is between oR and iR
			result = distanceSquare <= outerRadiusSquare && distanceSquare > innerRadiusSquare;
		}

		//return the result
		return result;
	}

	/**
	 * Forces the current start angle to -90.0f, which starts drawing at the top of the chart
	 */
	public void resetStartAngle()
	{
		this.startAngle = -90.0f;
	}

	public void setActive(boolean active)
	{
		// Deactivating always saves currentIndex, even if the chart is already inactive.
		// Activating saves it only on a change. drawSlices highlights the slice at previousIndex.
		if(this.active != active || !active) {
			this.previousIndex = this.currentIndex;
			this.active = active;
		}
	}

	public PieChartDrawable()
	{
	}

	////////////////////
	// Implementation //
	////////////////////

	@Override
	public void draw(Canvas canvas)
	{
		//Only draw if we have slices
		if (getSlices().size() > 0)
		{
			Rect bounds = copyBounds();
			drawSlices(canvas, bounds.width(), bounds.height());
		}
	}

	@Override
	public void setAlpha(int alpha)
	{
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}

	///////////////////
	// Class Methods //
	///////////////////

	private void drawSlices(Canvas canvas, float width, float height)
	{
		//Get the ring and paint bounds
		RectF boxOval = getRingBounds(width, height);
		Paint drawPaint = this.getArcPaint();
		drawPaint.setStrokeWidth(strokeWidth);

		//Set the current angle to the start angle as we start drawing from there
		float currentAngle = startAngle;

		for(Slice slice : getSlices())
		{
			//Set the appropriate paint color
			drawPaint.setColor(slice.getColor());

			//Draw the arc corresponding to this slice, we draw "backwards" making multiple calls
			//to prevent artifacts from being introduced
			canvas.drawArc(boxOval, currentAngle, startAngle + 360.f - currentAngle, false, drawPaint);

			//Should we be highlighting this slice
			if(slice.getIndex() == previousIndex && highlighted)
			{
				drawPaint.setColor(currentColor);

				//Draw the arc corresponding to this slice, we draw "backwards" making multiple calls
				//to prevent artifacts from being introduced
				canvas.drawArc(boxOval, currentAngle, startAngle + 360.f - currentAngle, false, drawPaint);
			}

			//update the angle
			currentAngle += getSliceAngle(slice);
		}

		//draw the circles outlining the ring
		drawCenterDot(canvas);
	}

	private Slice createSlice(int index, double value)
	{
		Slice result = new Slice();
		result.setColor(this.colors.get(index));
		result.setValue(value);
		result.setIndex(index);

		return result;
	}

	private static void addValue(Slice slice, double value)
	{
		slice.setValue(slice.getValue() + value);
	}

	/**
	 * Calculates the sweep angle of the given slice
	 * @param slice the slice to check
	 * @return the angle of the slice
	 */
	private double getSliceAngle (Slice slice)
	{
		double angle = 0;
    	// When the total is 0, every slice has an angle of 0, so the slices overlap and no
    	// division by zero occurs.
    	if(total > 0)
    	{
    		angle = (slice.getValue() / total) * 360;
    	}

    	return angle;
	}

	private RectF getRingBounds(float width, float height)
	{
		//Calculate the usable area by taking into account, the view's supplied bounds, the current stroke width,
		//and the horizontal and vertical padding
		float usableWidth= width - (horizontalPadding * 2.0f);
		// The stroke is subtracted from both dimensions, so the whole stroke fits inside the
		// padding.
		float usableHeight = height - (verticalPadding * 2.0f) - strokeWidth;

		//minimum dimension
		float min = Math.min(usableHeight, usableWidth - strokeWidth);

		//center the square of the minimum dimension
		float left = (width - min) / 2;
			final float top = (height - min) / 2;

			RectF result = new RectF(left, top, left + min, top + min);
			return result;
	}

	private void drawCenterDot(Canvas canvas)
	{
		//Get the ring and paint bounds
		RectF boxOval = getRingBounds(copyBounds().width(), copyBounds().height());

		//determine cente of circle
		float centerX = boxOval.centerX();
		float centerY = boxOval.centerY();

		//determine the radius
		float radius = (boxOval.width() * 0.5f) + (0.5f * strokeWidth);

		//Get the paint
		Paint drawPaint = this.getArcPaint();

		//Set the stroke width
		drawPaint.setStrokeWidth(4.0f);
		drawPaint.setColor(centerColor);

		//Draw the outer and inner edge of the ring
		canvas.drawCircle(centerX, centerY, radius, drawPaint);
		canvas.drawCircle(centerX, centerY, radius - strokeWidth, drawPaint);
	}
}
