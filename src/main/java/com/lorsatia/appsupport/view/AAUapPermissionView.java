/*
 * Shows a usage-access permission dialog as a RelativeLayout. The constructor inflates the dialog
 * layout under the UAP style, finds the child views, and fills the header, app name, icon, caption
 * and back icon from XML attributes. On the first measure pass, once sizes are known, it adds a
 * RevealView overlay, sized to this view, to the screenshot container, with its focus point near
 * the reveal_focus_point switch. If animate is set, the overlay fades in, then a clear circle
 * grows around the switch, and the switch is checked afterwards. The public setters change the
 * texts and icon after inflation.
 */
package com.lorsatia.appsupport.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.velnovel.android.beta_mdm.R;
import com.lorsatia.appsupport.util.ResourceUtil;

/**
 * View of the Usage Access Permission dialog
 *
 */

public class AAUapPermissionView extends RelativeLayout {

    // Parent views
    public RelativeLayout dialogHeaderContainer;
    public RelativeLayout appContainer;
    public RelativeLayout permissionContainer;

    // Toolbar Header texts and views
    public TextView toolbarView;
    public ImageView backIconView;

    // App details texts and views
    public TextView appNameView;
    public AppCompatImageView appIconView;

    // Permission screen texts and views
    public TextView permissionCaptionView;
    public RevealView revealView;
    public SwitchCompat revealFocusPoint;

    /**
     * This holds the same style id that themes the inflated layout.
     */
    public int themeId;
    /**
     * This is only read from XML when the attribute is present. When it stays false, the overlay
     * appears at once with a zero radius, so nothing is cut out.
     */
    public boolean animate = false;

    public AAUapPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflate the view into this view group
        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, ResourceUtil.getUapStyle());
        inflate(contextThemeWrapper, R.layout.dialog_data_permission, this);

        themeId = ResourceUtil.getUapStyle();

        // extract view groups
        dialogHeaderContainer = (RelativeLayout) findViewById(R.id.dialog_header_container);
        appContainer = (RelativeLayout) findViewById(R.id.app_container);
        permissionContainer = (RelativeLayout) findViewById(R.id.permission_container);

        // extract views
        toolbarView = (TextView) findViewById(R.id.tv_dialog_header);
        appNameView = (TextView) findViewById(R.id.tv_app_name);
        permissionCaptionView = (TextView) findViewById(R.id.tv_permission_caption);
        appIconView = (AppCompatImageView) findViewById(R.id.iv_app_icon);
        backIconView = (ImageView) findViewById(R.id.iv_back_icon);

        // With no attributes, the texts, icon, caption and back icon are all left as the layout
        // defines them.
        if (attrs != null) {
            // set variables by reading attributes
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AAUapPermissionView);
            try {
                // The hasValue checks keep the layout defaults for any attribute that the XML
                // omits.
                if (typedArray.hasValue(R.styleable.AAUapPermissionView_animate)) {
                    this.animate = typedArray.getBoolean(R.styleable.AAUapPermissionView_animate, false);
                }

                if (typedArray.hasValue(R.styleable.AAUapPermissionView_uap)) {
                    setToolbarText(typedArray.getString(R.styleable.AAUapPermissionView_uap));
                }
                if (typedArray.hasValue(R.styleable.AAUapPermissionView_app_name)) {
                    setAppNameText(typedArray.getString(R.styleable.AAUapPermissionView_app_name));
                }
                if (typedArray.hasValue(R.styleable.AAUapPermissionView_app_icon)) {
                    // An IllegalArgumentException while loading or setting the icon falls back to
                    // ic_circle_dark_gray. The same drawable is also the default id when the
                    // attribute holds no resource.
                    try {
                        final Drawable appIconDrawable = loadAppIconDrawable(
                                typedArray.getResourceId(
                                        R.styleable.AAUapPermissionView_app_icon,
                                        R.drawable.ic_circle_dark_gray
                                )
                        );
                        setAppIcon(appIconDrawable);
                    } catch (IllegalArgumentException e) {
                        final Drawable appIconFallbackDrawable = getAppIconFallbackDrawable();
                        setAppIcon(appIconFallbackDrawable);
                    }
                }

                //Permission screen caption
                final String laPermissionCaption = ResourceUtil.getPermissionCaption(typedArray);
                setPermissionCaptionText(laPermissionCaption);

                //Back Icon
                final Drawable drawable = getResources().getDrawable(ResourceUtil.getBackIconResource());
                backIconView.setBackground(drawable);

            } finally {
                // Recycling in finally releases the array even if one of the setters throws.
                typedArray.recycle();
            }
        }
    }

    public final void setPermissionCaptionText(String text) {
        permissionCaptionView.setText(text);
    }

    public final void setPermissionCaptionText(int resId) {
        permissionCaptionView.setText(resId);
    }

    public final void setToolbarText(String text) {
        toolbarView.setText(text);
    }

    public final void setToolbarText(int resId) {
        toolbarView.setText(resId);
    }

    public final void setAppNameText(String text) {
        appNameView.setText(text);
    }

    public final void setAppNameText(int resId) {
        appNameView.setText(resId);
    }

    public final void setAppIcon(Drawable drawable) throws IllegalArgumentException {
        appIconView.setImageDrawable(drawable);
    }

    private Drawable loadAppIconDrawable(int resId) throws IllegalArgumentException {
        return AppCompatResources.getDrawable(getContext(), resId);
    }

    private Drawable getAppIconFallbackDrawable() {
        return AppCompatResources.getDrawable(getContext(), R.drawable.ic_circle_dark_gray);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure must run first so that the measured sizes used by createRevealView
        // belong to this pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initRevealFocusPoint();
    }

    private void initRevealFocusPoint() {
        // The null check makes this one-shot: later measure passes neither rebuild the overlay nor
        // restart the animation, even if the size changes.
        if (revealFocusPoint == null) {
            revealFocusPoint = (SwitchCompat) findViewById(R.id.reveal_focus_point);

            createRevealView();

            if (animate) {
                animateReveal();
            }
        }
    }

    private void createRevealView() {
        if (revealView == null && getContext() != null) {
            final float iconOffsetPx = getResources()
                    .getDimensionPixelSize(R.dimen.usage_access_dialog_icon_offset);

            float defaultMarginPx = ResourceUtil.getDefaultMarginPx(getResources());

            final int dialogWidthPx = getMeasuredWidth();
            final int dialogHeightPx = getMeasuredHeight();
            final int centerWidth = revealFocusPoint.getMeasuredWidth() / 2;
            final int centerHeight = revealFocusPoint.getMeasuredHeight() / 2;
            // The point is placed where the switch's centre falls if the switch sits iconOffsetPx
            // from the right edge and defaultMarginPx from the bottom. For example, a 600x400 view
            // with a 48 px offset, a 16 px margin and a 40x24 switch gives (600 - (48 + 20), 400 -
            // (16 + 12)) = (532, 372).
            final PointF focusPoint = new PointF(
                    dialogWidthPx - (iconOffsetPx + centerWidth),
                    dialogHeightPx - (defaultMarginPx + centerHeight)
            );
            // The bitmap is allocated once at the measured size, so later resizes don't change it.
            // A zero measured width or height makes Bitmap.createBitmap throw.
            revealView = new RevealView(getContext(), dialogWidthPx, dialogHeightPx, focusPoint);

            final RelativeLayout.LayoutParams layoutParams
                    = new LayoutParams(dialogWidthPx, dialogHeightPx);

            //sticks the view to the top
            layoutParams.addRule(ALIGN_TOP);

            revealView.setLayoutParams(layoutParams);

            final RelativeLayout screenshotContainer =
                    (RelativeLayout) findViewById(R.id.screenshot_container);
            // The overlay is added to screenshot_container, not to this view, so it is laid out
            // and clipped inside that container.
            screenshotContainer.addView(revealView);
        }
    }

    private void animateReveal() {
        // Starting at zero alpha keeps the overlay hidden through the fade's 1000 ms start delay.
        revealView.setAlpha(0f);

        final ObjectAnimator fadeInAnimator = ObjectAnimator
                .ofFloat(revealView, "alpha", 0f, 1f);
        fadeInAnimator.setInterpolator(new DecelerateInterpolator());
        fadeInAnimator.setStartDelay(1000);
        fadeInAnimator.setDuration(300);

        // The fade waits 1000 ms and runs for 300 ms. The radius then waits 200 ms and grows from
        // 0 to 160 px over 600 ms, slightly overshooting, so it all ends about 2100 ms after
        // start.
        final ObjectAnimator animator = ObjectAnimator.ofFloat(revealView, "focusRadius", 0, 160);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animation) {
                // This pushes each frame's value into the view, and each setFocusRadius call
                // invalidates so that onDraw redraws the hole.
                revealView.setFocusRadius((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Anti-aliasing stays off while the circle grows. It is switched on at the end
                // with an invalidate, so the final circle is redrawn with smooth edges.
                revealView.setPaintAntiAlias(false);
            }

            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                revealView.setPaintAntiAlias(true);
                revealView.invalidate();
            }
        });
        animator.setStartDelay(200);
        animator.setDuration(600);
        animator.setInterpolator(new OvershootInterpolator(0.8f));

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(fadeInAnimator, animator);
        animatorSet.start();

        // Adding the listener after start() still works, because the set only finishes on later
        // frames.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // getHandler is null once the view is detached, and in that case the switch is
                // never checked.
                if (getHandler() != null) {
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            revealFocusPoint.setChecked(true);
                        }
                    }, 100);
                }
            }
        });
    }

    /**
     * Draws a dim overlay with a clear circle: each onDraw fills an offscreen bitmap, erases the
     * circle from it, and copies the result onto the view's canvas.
     */
    private final class RevealView extends View {
        Paint paint;
        Bitmap bitmap;
        Canvas bitmapCanvas;
        float focusRadius;
        PointF focusPoint;

        public RevealView(Context context, int width, int height, PointF focusPoint) {
            super(context);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

            this.focusPoint = focusPoint;
            paint = new Paint();
            paint.setAntiAlias(false);
            // DST_OUT clears bitmap pixels wherever the paint draws, so the circle removes the dim
            // fill instead of painting over it.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            focusRadius = 0;
        }

        public final void setFocusRadius(float focusRadius) {
            this.focusRadius = focusRadius;
            invalidate();
        }

        public final void setPaintAntiAlias(boolean value) {
            this.paint.setAntiAlias(value);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // Clearing first stops the previous frame's fill and hole from building up in the
            // reused bitmap.
            bitmap.eraseColor(0x00000000);
            bitmapCanvas.drawColor(0x33000000);
            // punch a transparent circle out of the dimmed overlay around the focus point
            bitmapCanvas.drawCircle(focusPoint.x, focusPoint.y, focusRadius, paint);
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}
