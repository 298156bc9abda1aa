/*
 * A LinearLayout whose onMeasure only passes both measure specs unchanged to the superclass, so it
 * measures exactly as LinearLayout does.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearLayoutWithMaxWidth extends LinearLayout
{
    public LinearLayoutWithMaxWidth(Context context, AttributeSet attrs)
    {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
