package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.UsageSummary;
import com.velnovel.android.mdm.client.common.interfaces.IKeyedValueHolder;
import com.velnovel.android.mdm.client.common.utils.PageScrollState;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;
import com.velnovel.android.mdm.common.util.BinaryUnit;

/**
 * A drawable that will handle drawing custom text in a pie chart legend.
 */
public final class PieLegendDrawable extends Drawable
{
    /**
     * Period is not referenced anywhere in this class.
     */
    private enum Period {
        Previous,
        Current,
        Next
    }

    // The context used to unpack resources
    private Context context;

    // the page index of this legend
    private int position;

    // the data currently shown
    private UsageSummary currentData;

    // the data of the previous page
    private UsageSummary previousData;

    // the data of the next page
    private UsageSummary nextData;

    // the text paint
    private Paint textPaint;

    // The color for the text
    private int color;

    // padding
    private float padding;
    private float leftPadding;
    private float rightPadding;
    private float topPadding;
    private float bottomPadding;

    //default text size
    private float appNameTextSize;
    private float usageTextSize;

    // a reference to the viewpager's data provider
    private IKeyedValueHolder dataProvider;

    public PieLegendDrawable(Context context, IKeyedValueHolder dataProvider)
    {
        this.context = context;
        this.dataProvider = dataProvider;
        // Resource sizes are read once here. Later configuration changes need a new instance.
        initDimensions();
    }

    /**
     * Gets the paint object
     *
     * @return the paint object to use for drawing the pie legend
     */
    private Paint getTextPaint()
    {
        if (textPaint == null)
        {
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        }

        return textPaint;
    }

    /**
     * Clears the current data
     */
    private void clearCurrentData()
    {
        this.currentData = null;
    }

    ////////////////////
    // Implementation //
    ////////////////////

    @Override
    public void draw(Canvas canvas)
    {
        // only draw if we have some valid data:
        if (currentData != null)
        {
            Rect bounds = copyBounds();
            drawLegend(canvas, bounds.width(), bounds.height());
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

    /**
     * Sets the previous, current, and next data
     *
     * @param current
     * @param previous
     * @param next
     */
    public void setData(UsageSummary current, UsageSummary previous, UsageSummary next)
    {
        this.currentData = current;
        this.previousData = previous;
        this.nextData = next;

        //invalidate ourselves
        invalidateSelf();
    }

    /**
     * Sets the page position of this legend, used to align it with the pager's scroll position
     *
     * @param position the page position of this legend
     */
    public void setPosition(int position)
    {
        //set the position
        this.position = position;
    }

    /**
     * Sets the base color of the text (full alpha)
     *
     * @param color the base color of the text
     */
    public void setColor(int color)
    {
        //set the color of the text
        this.color = color;
    }

    private void initDimensions()
    {
        final Resources res = context.getResources();

        padding = res.getDimensionPixelSize(R.dimen.pie_legend_padding);
        topPadding = res.getDimensionPixelSize(R.dimen.pie_legend_default_top_padding);
        bottomPadding = res.getDimensionPixelSize(R.dimen.pie_legend_default_bottom_padding);
        leftPadding = res.getDimensionPixelSize(R.dimen.pie_legend_default_left_padding);
        rightPadding = res.getDimensionPixelSize(R.dimen.pie_legend_default_right_padding);
        appNameTextSize = res.getDimensionPixelSize(R.dimen.pie_legend_app_name_text_size);
        usageTextSize = res.getDimensionPixelSize(R.dimen.pie_legend_usage_text_size);

        clearCurrentData();
    }

    /**
     * Draws the app name and usage amount in the center of the pie chart
     *
     * @param canvas the canvas to draw in
     * @param width  the total width available
     * @param height the total height available
     */
    private void drawLegend(Canvas canvas, float width, float height)
    {
        Paint paint = getTextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        float textSize = fitTitleTextSize(width, height);

        // get the current scroll state of the pager:
        PageScrollState scrollState = this.dataProvider.getValue();

        // figure out which page we are relative to the scroll position:
        int relativeIndex = scrollState.position - this.position;

        // figure out which x coordinate we are:
        float legendXCoorindate = (scrollState.offset + (width * relativeIndex));

        // start and end colors:
        int startColor = this.currentData.getEventCount();
        int endColor = this.color;

        // red
        int validStartRed = (startColor >> 16) & 0xFF;
        int validEndRed = (endColor >> 16) & 0xFF;
        // The shade moves linearly from endColor at offset 0 to startColor at a full page width
        // away. It goes past startColor beyond one width, and Color.argb does not clamp channel
        // values.
        int red = (int) (validEndRed - Math.abs((legendXCoorindate / width)) * (validEndRed - validStartRed));

        // green
        int validStartGrn = (startColor >> 8) & 0xFF;
        int validEndGrn = (endColor >> 8) & 0xFF;
        int grn = (int) (validEndGrn - Math.abs((legendXCoorindate / width)) * (validEndGrn - validStartGrn));

        // blue
        int validStartBlu = (startColor >> 0) & 0xFF;
        int validEndBlu = (endColor >> 0) & 0xFF;
        int blu = (int) (validEndBlu - Math.abs((legendXCoorindate / width)) * (validEndBlu - validStartBlu));

        // new color:
        int newColor = Color.argb(255, red, grn, blu);
        // Both sizes shrink by up to 30% at one page width away. For example, 20 px at half a page
        // becomes 17 px.
        float newTextSize = textSize - (Math.abs(legendXCoorindate / width) * 0.3f * textSize);
        float newNameSize = usageTextSize - (Math.abs(legendXCoorindate / width) * 0.3f * usageTextSize);

        final RectF usableSpace = getLegendRect(getUsableWidth(width), getUsableHeight(height));
        final UsageSummary data = this.currentData;
        String text1;
        String text2;
        float xStart;
        float yStart;

        paint.setColor(newColor);

        if (data != null)
        {
            text1 = formatUsage(data);
            text2 = formatValue(this.currentData);

            //Center the text horizontally
            xStart = usableSpace.left + ((usableSpace.right - usableSpace.left) / 2);

            //Find the starting vertical coordinate
            yStart = usableSpace.top + appNameTextSize;

            paint.setTextSize(newNameSize);
            paint.setTypeface(FontCache.getTypeface(this.context, FontFace.SemiBold));

            canvas.drawText(text1, 0, text1.length(), xStart, yStart, paint);

            yStart += (padding + appNameTextSize);

            paint.setTextSize(newTextSize);
            paint.setTypeface(FontCache.getTypeface(this.context, FontFace.Regular));

            canvas.drawText(text2, 0, text2.length(), xStart, yStart, paint);
        }
    }

    /**
     * Reduces the title text size until it fits the current bounds of our region
     *
     * @param width  the total width available
     * @param height the total height available
     * @return the text size on success
     */
    private float fitTitleTextSize(float width, float height)
    {
        //Set the initial text size to the maximum value
        float textSize = appNameTextSize;
        Paint paint = getTextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);

        if (this.currentData != null)
        {
            //Determine the usage and value text
            String usage = formatUsage(this.currentData);
            String value = formatValue(this.currentData);

            //Determine which text is longer for measurement purposes
            String measurementText = usage.length() > value.length() ? usage : value;

            //we use the semi bold font for measurement if we are using it for rendering
            paint.setTypeface(FontCache.getTypeface(this.context, measurementText.equals(usage) ? FontFace.SemiBold : FontFace.Regular));

            //Get the usable rectangle
            RectF usableSpace = this.getLegendRect(getUsableWidth(width), getUsableHeight(height));

            //Get the width in pixels of the usable rectangle
            float maxWidth = usableSpace.width();
            float textWidth;

            //While the text is still too wide
            do
            {
                //update the text width
                textWidth = paint.measureText(measurementText);

                if (textWidth > maxWidth)
                {
                    //decrement the text size before measurement
                    textSize -= 1.0f;
                    paint.setTextSize(textSize);
                }
            }
            while (textWidth > usableSpace.width() && textSize > 0);
        }

        return textSize;
    }

    /**
     * Gets the usable width based on the supplied width minus any desired x padding
     *
     * @param width
     * @return
     */
    private float getUsableWidth(float width)
    {
        //Return the supplied width minus the x padding
        return width - leftPadding - rightPadding;
    }

    /**
     * Gets the usable height based on the supplied height minus any desired y padding
     *
     * @param height
     * @return
     */
    private float getUsableHeight(float height)
    {
        //Subtract any y padding from the supplied height
        return height - topPadding - bottomPadding;
    }

    private RectF getLegendRect(float width, float height)
    {
        //Initialize the result
        RectF result = new RectF();

        //Adjust the horizontal origin by the width
        result.right = result.left + width;

        //Adjust the vertical offset by top padding
        result.top = topPadding;
        result.bottom = result.top + height;

        //Try not to shoot off the edges if possible
        result.left = Math.max(0, result.left);
        // This clamp has no effect, since right already equals width.
        result.right = Math.min(width, result.right);

        //Return the result
        return result;
    }

    /**
     * Formats the average rate to the string format displayed in the legend
     *
     * @param data the data to format
     * @return the formated string
     */
    private static String formatValue(UsageSummary data)
    {
        if (data.getAverageRate() != 0)
        {
            // Any non-zero rate below 1, including negatives, shows as "< 1". The rate is
            // truncated, not rounded.
            return String.format("%1$s (%2$s%%)", data.getLabel(), ((int) data.getAverageRate()) > 0 ? Integer.toString((int) data.getAverageRate()) : "< 1");
        }
        else
        {
            return data.getLabel();
        }
    }

    /**
     * Formats the usage value to the string format displayed in the legend
     *
     * @param data the data to format
     * @return the formatted string
     */
    private String formatUsage(UsageSummary data)
    {
        long bytes = data.getTotalBytes();
        String result = "";

        //If there are any bytes to format
        if (bytes > 0)
        {
            //Switch on the current usage restriction type
            switch (data.getCategory())
            {
                case Data:
                    result = BinaryUnit.formatBytes(context, bytes);
                    break;
                default:
                    break;
            }
        }

        return result;
    }
}
