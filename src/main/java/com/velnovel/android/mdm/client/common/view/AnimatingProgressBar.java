/*
 * Makes a ProgressBar glide between values instead of jumping. Each call to setProgress or
 * setSecondaryProgress runs a ValueAnimator from the value now shown to the new one, and each
 * frame writes the value through the ProgressBar setter. The primary and secondary values have
 * separate animators, each created on first use and then reused. Turning animation off with
 * setAnimate makes both setters apply values at once, and detaching the view cancels both
 * animators.
 */
package com.velnovel.android.mdm.client.common.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;

/**
 * Custom view for animating progress bar
 * updates.
 */
public class AnimatingProgressBar extends ProgressBar {

    /**
     * One accelerate-decelerate interpolator is shared by every instance, so each change eases in
     * and then out.
     */
    private static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    private ValueAnimator progressAnimator;

    private ValueAnimator secondaryProgressAnimator;

    private boolean animate = true;

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public AnimatingProgressBar (final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public synchronized void setProgress(int progress) {

        if (!animate) {
            super.setProgress(progress);
            return;
        }

        // Cancelling a running animation leaves the bar at its intermediate value, so the next
        // animation starts from what is shown: at 50 on the way from 30 to 80, setProgress(20)
        // animates from 50 to 20.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofInt(this.getProgress(), progress);
            progressAnimator.setInterpolator(interpolator);
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    // Frames go to the superclass setter, because calling the overridden
                    // setProgress here would start a new animation on every frame.
                    AnimatingProgressBar.super.setProgress((Integer) animation.getAnimatedValue());
                }
            });
        } else {
            progressAnimator.setIntValues(getProgress(), progress);
        }

        progressAnimator.start();
    }

    @Override
    public synchronized void setSecondaryProgress(int secondaryProgress) {

        if (!animate) {
            super.setSecondaryProgress(secondaryProgress);
            return;
        }

        if (secondaryProgressAnimator != null) {
            secondaryProgressAnimator.cancel();
        }

        if (secondaryProgressAnimator == null) {
            secondaryProgressAnimator = ValueAnimator.ofInt(getSecondaryProgress(), secondaryProgress);
            secondaryProgressAnimator.setInterpolator(interpolator);
            secondaryProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animation) {
                    AnimatingProgressBar.super.setSecondaryProgress((Integer) animation.getAnimatedValue());
                }
            });
        } else {
            secondaryProgressAnimator.setIntValues(getSecondaryProgress(), secondaryProgress);
        }

        secondaryProgressAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops frame updates to a view that is no longer attached.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        if (secondaryProgressAnimator != null) {
            secondaryProgressAnimator.cancel();
        }
    }

}
