/*
 * Draws one circle per page in a horizontal row, filling the current page's circle and outlining
 * the others. It registers itself as a page change listener on a bound ViewPager. It tracks the
 * current page from scroll callbacks as position modulo the page count, and forwards scroll events
 * to an optional outside listener.
 */
package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.velnovel.android.beta_mdm.R;

public class MdmCircleViewPagerIndicator extends View implements PagerListener {

    private final float circleSpacing;
    private final float circleRadius;
    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    private final float centerY;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private int pageCount;
    private int currentPage;

    public MdmCircleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        int fill, stroke;

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IndicatorViewFlipper, 0, 0);
        try {
            circleSpacing = a.getDimension(3, 4.0f);
            circleRadius = a.getDimension(4, 4.0f);
            centerY = a.getDimension(0, 0.0f);
            fill = a.getColor(1, Color.BLACK);
            stroke = a.getColor(2, Color.BLACK);
        } finally {
            a.recycle();
        }

        fillPaint.setColor(fill);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setColor(stroke);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The first centre is half the width minus half the row length, where the row is pageCount
        // diameters plus the gaps between them. Example: width 100, 3 pages, radius 4 and spacing
        // 4 give a row of 3*(8+4)-4 = 32, so the centres fall at 34, 46 and 58.
        float leftX = (getWidth()/2) - ((pageCount * ((circleRadius * 2.0f) + circleSpacing)) - circleSpacing)/2.0f;

        canvas.save();

        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(leftX, centerY, circleRadius, (i == getCurrentItem()) ? fillPaint : strokePaint);
            leftX += (circleRadius * 2.0f) + circleSpacing;
        }

        canvas.restore();
    }

    public void setViewPager(ViewPager viewPager) {
        // Rebinding the same pager returns early, so this listener is not added to it twice.
        if (this.viewPager == viewPager) {
            return;
        }

        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }

        // A pager without an adapter is refused with an IllegalStateException.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);

        invalidate();
    }

    public void setUniquePages(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * Stores the item as given, not reduced modulo pageCount; the next scroll callback replaces it
     * with the reduced value.
     */
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    // PagerListener
    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // setUniquePages must have set a non-zero count before this runs, because the modulo
        // divides by it. With 3 pages, raw position 30001 becomes 1.
        currentPage = position % pageCount;
        invalidate();
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Selection is ignored; the current page changes only through onPageScrolled and
     * setCurrentItem.
     */
    @Override
    public final void onPageSelected(int position) {
    }

    public int getCurrentItem() {
        return currentPage;
    }
}
