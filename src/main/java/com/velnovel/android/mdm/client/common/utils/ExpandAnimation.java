package com.velnovel.android.mdm.client.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 
 * Animation class for change the height of any view in a smooth animated way
 * 
 */
public final class ExpandAnimation extends Animation {

    private View view;
    private int startHeight;

    /**
     * Initialize our expand animation
     * 
     * @param view
     *            the view which should expand
     */
    public ExpandAnimation(View view) {
        this.view = view;
        // The constants are passed as raw measure specs, not built with
        // MeasureSpec.makeMeasureSpec; the measured height becomes the target.
        view.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        startHeight = view.getMeasuredHeight();
        // Height 1 rather than 0 keeps the view in layout while it is invisible-small at the
        // start.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        setDuration(200L);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // interpolatedTime is a factor indicating how far along on the animation path we are. So using this factor, we grow
        // the height of the view over time until it wraps its content at the end.
        view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (startHeight
                * interpolatedTime);
        view.requestLayout();
    }

}
