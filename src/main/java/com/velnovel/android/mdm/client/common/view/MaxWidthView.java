package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.beta_mdm.R;

/**
 * A view that has a maximum width. If the parent allows a larger width, the
 * maximum width is used instead; otherwise the parent's width is used.
 */
public class MaxWidthView extends View
{
    private final int maxWidth;

    public MaxWidthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        TypedArray typaarr = getContext().obtainStyledAttributes(attrs, R.styleable.MaxWidthView);
        // Without the attribute the limit is Integer.MAX_VALUE, which never caps the width.
        maxWidth = typaarr.getDimensionPixelSize(0, Integer.MAX_VALUE);
        typaarr.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // Keeps the parent's mode and only lowers the size, so a 600px limit in a 900px parent
        // measures as 600px.
        if (maxWidth > 0 && maxWidth < width)
        {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
