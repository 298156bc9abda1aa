/*
 * Lays out the first child at the center and each later child, a satellite, centered on a circle
 * around it, then rotates the satellites around that circle. onMeasure works out the circle radius
 * and the angle between satellites. onLayout places the children and records each satellite's
 * start angle in the inner animator, which moves the satellites on every frame by adding its
 * running angle to those start angles. setSpinning starts or cancels the rotation and switches any
 * TransitionImageView children between a splash screen and normal content. A start requested
 * before the view is laid out is held in the spinning flag and retried after the next layout.
 */
package com.velnovel.android.mdm.client.common.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import com.velnovel.android.beta_mdm.R;

import java.util.concurrent.TimeUnit;

/**
 * A carousel layout that spins it's child views around the center.
 */
public class CarouselLayout
    extends ViewGroup {

    /**
     * One full revolution takes 25 seconds.
     */
    private static final long animationDuration = TimeUnit.SECONDS.toMillis(25);

    /**
     * Refreshed in onMeasure and updateChildrenTransitions; it bounds the satellite loops in
     * onLayout and in the animator callbacks.
     */
    private int childCount = 0;

    private int satelliteCount = 0;

    private int diameter = 0;

    private int radius = 0;

    private int centerX = 0;

    private int centerY = 0;

    private double angleStep = 0.0;

    private CarouselAnimator animator;

    /**
     * Set when a start came before the view was laid out; onLayout clears it and retries the
     * start.
     */
    private boolean spinning = false;

    private void initFromAttributes(Context context, AttributeSet rAttrs) {

        TypedArray attrs =
            context.getTheme().obtainStyledAttributes(rAttrs, R.styleable.CarouselLayout, 0, 0);
        int duration;
        try {
            // The integer at index 0 is passed to CarouselAnimator, which uses it only as the
            // initial capacity of its angle arrays; the -1 returned when it is missing falls back
            // to 10.
            duration = attrs.getInteger(0, -1);
        } finally {
            attrs.recycle();
        }

        animator = new CarouselAnimator(duration);
        // The animator has not been started yet, so this asks any TransitionImageView children
        // present to show their splash screen without animating.
        updateChildrenTransitions(!isSpinning(), false);
    }

    public CarouselLayout(Context context, AttributeSet rAttrs) {

        super(context, rAttrs);

        initFromAttributes(context, rAttrs);

    }

    public void setOnSatelliteClickListener(OnClickListener listener) {

        // Starts at index 1 so the center child gets no listener; only children present at the
        // time of the call are covered.
        for (int i = 1, n = getChildCount(); i < n; i++) {
            getChildAt(i).setOnClickListener(listener);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        childCount = getChildCount();
        satelliteCount = childCount - 1;

        int maxSatelliteWidth = 0;
        int maxSatelliteHeight = 0;
        int childState = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0; i < childCount; i++) {

            View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {

                measureChild(child, widthMeasureSpec, heightMeasureSpec);

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (i > 0) {

                    if (childHeight > maxSatelliteHeight) {
                        maxSatelliteHeight = childHeight;
                    }

                    if (childWidth > maxSatelliteWidth) {
                        maxSatelliteWidth = childWidth;
                    }
                }

                childState = combineMeasuredStates(childState, child.getMeasuredState());
            }
        }

        int maxPadding =
            Math.max(Math.max(getPaddingLeft(), getPaddingTop()),
                Math.max(getPaddingRight(), getPaddingBottom()));

        // Taking the smaller side minus the largest padding keeps the carousel square.
        int maxDimension = Math.min(heightSize, widthSize) - maxPadding;

        // Subtracting the largest satellite side keeps satellites, which are centered on the
        // circle, inside the square: a 600 by 800 spec with padding 20 and a largest satellite of
        // 100 by 80 gives maxDimension 580, diameter 480 and radius 240.
        diameter = maxDimension - Math.max(maxSatelliteWidth, maxSatelliteHeight);
        radius = diameter / 2;
        // The full circle is split evenly over childCount - 1 satellites; four satellites, for
        // example, sit π/2 apart.
        angleStep = 2.0 * Math.PI / (double) satelliteCount;

        // The combined child state is shifted into the height bits for the height, so each
        // dimension reports its own too-small flag.
        setMeasuredDimension(
            resolveSizeAndState(Math.max(maxDimension, getSuggestedMinimumWidth()),
                widthMeasureSpec, childState),
            resolveSizeAndState(Math.max(maxDimension, getSuggestedMinimumHeight()),
                heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Positions and start angles are reset when the bounds changed or a child asked for a new
        // layout (resized, added or shown again).
        if (changed || isLayoutRequested()) {

            // The center is in the view's own coordinates, because children are laid out relative
            // to this view.
            this.centerX = (r - l) / 2;
            this.centerY = (b - t) / 2;

            if (childCount > 0) {
                // Center the central satellite
                View satellite =  getChildAt(0);
                if (satellite.getVisibility() != View.GONE) {
                    layoutCentered(satellite, this.centerX, this.centerY);
                }
            }

            double angle = 0.0;
            // Angle 0 is to the right of the center and grows clockwise on screen, since y grows
            // downward: with center (300, 300) and radius 240, angle 0 puts a satellite at (540,
            // 300) and π/2 puts it at (300, 540). GONE satellites get no position or start angle
            // and do not advance the angle.
            for (int i = 1; i < childCount; i++) {
                View satellite = getChildAt(i);
                if (satellite.getVisibility() != View.GONE) {
                    layoutCentered(satellite, (int) circleX(angle), (int) circleY(angle));
                    animator.setStartAngle(i, angle);
                    angle += angleStep;
                }
            }

            // A start requested before the first layout was deferred; it is retried once this
            // layout has finished, since isLaidOut() is false until then.
            if (spinning) {
                spinning = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        setSpinning(true);
                    }
                });
            }
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {

        // Returning false shows a child's pressed state at once, without the delay used inside
        // scrolling containers.
        return false;
    }

    private double circleX(double angle) {

        return centerX + (radius * Math.cos(angle));
    }

    private double circleY(double angle) {

        return centerY + (radius * Math.sin(angle));
    }

    /**
     * Turns a point on the circle into a left edge by subtracting half the width, which is the
     * form setX expects.
     */
    private double viewLeft(int width, double angle) {

        return circleX(angle) - (width / 2.0);
    }

    private double viewTop(int height, double angle) {

        return circleY(angle) - (height / 2.0);
    }

    /**
     * Lays out {@code child} centered on the position {@code (x, y)}.
     *
     * @param child
     *          the child to layout
     * @param x
     *          the x position the child should be centered around.
     * @param y
     *          the y position the child should be centered around
     */
    private static void layoutCentered(View child, int x, int y) {

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        int halfChildWidth = childWidth / 2;
        int halfChildHeight = childHeight / 2;

        // The bounds use integer halves of the measured size around (x, y).
        child.layout(x - halfChildWidth, y - halfChildHeight, x + halfChildWidth, y + halfChildHeight);
    }

    /**
     * Starts or cancels the carousel animation according to the state of {@code spin}.
     *
     * @param spin
     *          true to start the animation, false to cancel it.
     */
    public final void setSpinning(boolean spin) {

        if (spin) {
            animator.start();
        } else {
            animator.cancel();
        }

        // The splash screen is shown while the carousel is stopped and hidden while it spins, with
        // the change animated.
        updateChildrenTransitions(!spin, true);
    }

    private boolean isSpinning() {

        // True from start until the animator ends or is cancelled.
        return animator.isStarted();
    }

    /**
     * Tells every {@link TransitionImageView} child whether to show its splash screen,
     * optionally animating the change.
     */
    private void updateChildrenTransitions(boolean showSplashScreen, boolean animate) {

        childCount = getChildCount();
        View child;
        for (int i = 0; i < childCount; i++) {
            child = this.getChildAt(i);
            if (child instanceof TransitionImageView) {
                ((TransitionImageView) child).transitionTo(showSplashScreen, animate);
            }
        }
    }

    private final class CarouselAnimator
        extends ValueAnimator {

        /**
         * Start angles keyed by child index, set in onLayout and replaced on cancel.
         */
        private SparseArray<Double> startAngles;

        /**
         * The last angle each satellite was drawn at, kept so that a cancel can resume from there.
         */
        private SparseArray<Double> currentAngles;

        CarouselAnimator(int initialCapacity) {

            this.startAngles = new SparseArray<Double>(initialCapacity >= 0 ? initialCapacity : 10);
            this.currentAngles = new SparseArray<Double>(initialCapacity < 0 ? 10 : initialCapacity);

            // Animates from 0 to 2π linearly and restarts forever; since 2π and 0 are the same
            // rotation, the restart shows no jump.
            setFloatValues(0, (float) (2.0f * Math.PI));
            setRepeatCount(ValueAnimator.INFINITE);
            setInterpolator(new LinearInterpolator());
            setRepeatMode(ValueAnimator.RESTART);
            setDuration(animationDuration);

            addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator animator) {
                    float angle = (Float) animator.getAnimatedValue();
                    for (int i = 1; i < childCount; i++) {
                        View satellite = getChildAt(i);
                        // A satellite with no start angle (GONE, or not laid out yet) stays where
                        // it is.
                        if (startAngles.get(i) == null) {
                            continue;
                        }
                        double satelliteAngle = startAngles.get(i) + angle;
                        // setX and setY move the view without a new layout, so the positions set
                        // in onLayout stay as the layout base.
                        satellite.setX((float) viewLeft(satellite.getMeasuredWidth(), satelliteAngle));
                        satellite.setY((float) viewTop(satellite.getMeasuredHeight(), satelliteAngle));
                        currentAngles.put(i, satelliteAngle);
                    }
                }
            });

            addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Before the first layout the center and radius are not set, so the start is
                    // cancelled and the spinning flag asks onLayout to retry it.
                    if (!isLaidOut()) {
                        cancel();
                        spinning = true;
                    }
                }

                @Override
                public final void onAnimationCancel(Animator animation) {
                    // Copying the current angles into the start angles makes the next start
                    // continue from where the satellites stopped instead of jumping back.
                    for (int i = 1; i < childCount; i++) {
                        startAngles.put(i, currentAngles.get(i));
                    }
                }
            });
        }

        final void setStartAngle(int key, double angle) {

            startAngles.put(key, angle);
        }
    }

}
