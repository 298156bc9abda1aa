package com.velnovel.android.mdm.client.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 
 * Animation class for changing the height of any view in a smooth animated way
 * 
 */
public final class ToggleHeightAnimation extends Animation {

    private static final int MODE_EXPAND = 0;

    private View view;
    private int startHeight;
    private ViewGroup.LayoutParams layoutParams;
    private int mode;

    /**
     * Initialize our toggle animation
     * 
     * @param view
     *            the view which should expand or collapse
     * @param mode
     *            0 to expand the view, any other value to collapse it
     */
    public ToggleHeightAnimation(View view, int mode) {
        this.view = view;
        // Captured before layout params change. If the view is not laid out yet this is 0, so
        // callers may need setStartHeight.
        startHeight = this.view.getHeight();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        this.layoutParams = layoutParams;
        this.mode = mode;
        setDuration(200L);
        // Expanding starts from height 0; collapsing starts from wrap_content. Either way the view
        // is made visible, so it can be seen for the whole animation.
        if (this.mode == MODE_EXPAND) {
            layoutParams.height = 0;
        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // Frames before the end scale startHeight linearly. With startHeight 200 at t=0.25, expand
        // gives 50 and collapse gives 150.
        if (interpolatedTime < 1.0f) {
            // interpolatedTime is a factor indicating how far along on the animation path we are. So using this
            // factor, we grow the height of the view when expanding and shrink it when collapsing.
            if (mode == MODE_EXPAND) {
                layoutParams.height = (int) (startHeight * interpolatedTime);
            } else {
                layoutParams.height = (int) (startHeight * (1 - interpolatedTime));
            }
            view.requestLayout();
        } else {
            // The transition has completed: an expanded view wraps its content, a collapsed view is hidden
            if (mode == MODE_EXPAND) {
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            } else {
                // The final collapse frame hides the view but leaves the height at its last
                // interpolated value.
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Overrides the height captured at construction. Call it before the animation starts.
     */
    public void setStartHeight(int startHeight) {
        this.startHeight = startHeight;
    }
}
