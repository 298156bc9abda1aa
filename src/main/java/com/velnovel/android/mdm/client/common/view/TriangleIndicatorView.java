/*
 * Draws a filled, anti-aliased triangle with its base along the bottom edge and its apex at the
 * top centre. Its colour comes from XML, with red as the default, and setColor can change it
 * later.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.velnovel.android.beta_mdm.R;

/**
 * Draws a filled triangle pointing up, spanning the view's bounds.
 */
public class TriangleIndicatorView extends View{

    private Paint fillPaint;
    private Path trianglePath;

    public TriangleIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        int colour = Color.RED;
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TriangleIndicatorView);
            colour = a.getColor(0, Color.RED);
            a.recycle();
        }

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(colour);

        trianglePath = new Path();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        // width/2 is integer division before rounding, so a 41-pixel-wide view puts the apex at x
        // 20.
        int widthOfTriangle = Math.round(width/2);
        // The same path is reused on every draw, so it must be cleared or earlier triangles would
        // stay in it.
        trianglePath.reset();
        trianglePath.moveTo(0, height);
        trianglePath.lineTo(widthOfTriangle, 0);
        trianglePath.lineTo(width, height);
        trianglePath.lineTo(0, height);
        trianglePath.close();

        canvas.drawPath(trianglePath, fillPaint);
    }

    public void setColor(int color){
        // Takes effect on the redraw that invalidate requests.
        fillPaint.setColor(color);
        invalidate();
    }
}
