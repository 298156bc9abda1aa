/*
 * Shows a notice that the terms of use and privacy policy have been updated, with both names as
 * tappable links, an acceptance checkbox and a continue button. onAttach captures the host
 * activity and its optional IResettable listener; onCreateView binds the views and builds the link
 * text; onViewCreated wires the listeners. Continue calls the listener's reset only while the box
 * is checked; otherwise the terms container plays a short, decaying horizontal shake.
 * clearListeners detaches the handlers and blocks further checkbox touches.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.caverock.androidsvg.SVGImageView;
import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.UpdateTermsActivity;
import com.velnovel.android.mdm.client.common.interfaces.IResettable;
import com.velnovel.android.mdm.client.common.utils.LinkSpan;
import com.velnovel.android.mdm.client.common.utils.UiResources;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;

/**
 * Invoked by {@link UpdateTermsActivity}.
 * <p>
 * Provides ToU/PP update UI views and functionality.
 *
 */
public final class UpdateTermsFragment
        extends BaseFragment {

    // Fields
    private CustomTypeFaceButton continueButton;
    private CustomTextView termsText;
    private CheckBox termsCheckBox;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so bindViews and the
     * link spans can use it as a Context.
     */
    private UpdateTermsActivity activity;
    /**
     * Stays null when the host does not implement IResettable; the continue button then does
     * nothing, even with the box checked.
     */
    private IResettable listener;
    /**
     * Built in setListeners; shake() depends on it being set first.
     */
    private AnimatorSet shakeAnimator;
    private View rootView;
    private View termsContainer;
    private ClickableSpan termsOfUseSpan;
    private ClickableSpan privacyPolicySpan;

    /**
     * Constructs a {@link UpdateTermsFragment} object.
     */
    public UpdateTermsFragment() {
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound and the link text built here; listeners are only attached in
        // onViewCreated.
        this.rootView = inflater.inflate(R.layout.update_terms, container, false);
        this.bindViews();

        this.setupTermsText();

        return this.rootView;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setListeners();
    }

    // Private Methods

    private void bindViews() {
        this.continueButton = (CustomTypeFaceButton)this.rootView.findViewById(R.id.button_continue);
        this.termsCheckBox = (CheckBox)this.rootView.findViewById(R.id.pp_tou_cb);
        this.termsContainer = this.rootView.findViewById(R.id.terms_container);
        this.termsText = (CustomTextView)this.rootView.findViewById(R.id.termsOfUse);

        // The app image is inserted as the first child of top_container, ahead of the children
        // declared in the layout.
        SVGImageView thumbnail = new SVGImageView(this.activity);
        thumbnail.setImageAsset(this.getString(R.string.Svg_AppImage));
        ViewGroup topContainer = (ViewGroup)this.rootView.findViewById(R.id.top_container);
        topContainer.addView(thumbnail, 0);
    }

    /**
     * Sets up the various listeners for the UI elements
     */
    private void setListeners() {
        this.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Continuing is allowed only with the box checked; otherwise the terms container
                // shakes to draw attention to it.
                if (UpdateTermsFragment.this.termsCheckBox.isChecked()) {
                    if (UpdateTermsFragment.this.listener != null) {
                        UpdateTermsFragment.this.listener.reset();
                    }
                }
                else {
                    UpdateTermsFragment.this.shake();
                }
            }
        });

        this.termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
                UpdateTermsFragment.this.animateButtonAlpha(paramBoolean);
            }
        });

        // Built once per view creation; shake() restarts this same set.
        this.shakeAnimator = this.createShakeAnimator(this.termsContainer);
    }

    /**
     * Removes the listeners and blocks further touches on the terms check box
     */
    @SuppressLint("ClickableViewAccessibility")
    public final void clearListeners() {
        // Afterwards neither control reacts: the touch listener returns true, consuming every
        // touch, so the box can no longer be toggled.
        this.continueButton.setOnClickListener(null);
        this.termsCheckBox.setOnCheckedChangeListener(null);
        this.termsCheckBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                return true;
            }
        });
    }

    private void setupTermsText() {
        final String termsOfUseString = this.getResources().getString(R.string.TermsOfUse);
        final String privacyPolicyString = this.getResources().getString(R.string.PrivacyPolicy);

        // The format resource has to contain both names; indexOf finds the first occurrence of
        // each, and a name absent from the text would return -1 and make an invalid span range.
        final String termsCompleteString =
                String.format(this.getString(R.string.UpdateTos_RecentUpdatePleaseReview),
                        termsOfUseString,
                        privacyPolicyString);

        final SpannableString text = new SpannableString(termsCompleteString);

        int index1 = termsCompleteString.indexOf(termsOfUseString);
        int index2 = termsCompleteString.indexOf(privacyPolicyString);

        // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the start of a name join the span, but
        // not text inserted at its end.
        text.setSpan(this.createPrivacySpan(), index2, index2 + privacyPolicyString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(this.createTermsOfUseSpan(), index1, index1 + termsOfUseString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // LinkMovementMethod is what delivers taps to the ClickableSpans; without it the links
        // would not respond.
        this.termsText.setMovementMethod(LinkMovementMethod.getInstance());
        this.termsText.setText(text);
    }

    private ClickableSpan createTermsOfUseSpan() {
        // Created lazily and cached, so repeated setupTermsText calls reuse a single span per
        // link.
        if (this.termsOfUseSpan == null) {
            this.termsOfUseSpan = new LinkSpan(this.activity, "http://www.usagetracker.example/disclaimer/");
        }

        return this.termsOfUseSpan;
    }

    private ClickableSpan createPrivacySpan() {
        if (this.privacyPolicySpan == null) {
            this.privacyPolicySpan = new LinkSpan(this.activity, "http://www.usagetracker.example/privacy-policy/");
        }

        return this.privacyPolicySpan;
    }

    private void animateButtonAlpha(boolean checked) {
        // Checking fades the button to full opacity over 150 ms and unchecking fades it to 0.2;
        // the view animator starts without an explicit start call.
        if (checked) {
            this.continueButton.animate().alpha(1.0f).setInterpolator(new DecelerateInterpolator(1.0f))
                .setDuration(150);
        }
        else {
            this.continueButton.animate().alpha(0.2f).setInterpolator(new DecelerateInterpolator(1.0f))
                .setDuration(150);
        }
    }

    /**
     * Six translationX steps of 50 ms each are chained into a 300 ms sequence, with the maximum
     * swing equal to 20 dp converted to pixels.
     */
    private AnimatorSet createShakeAnimator(View view) {
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        AnimatorSet result = new AnimatorSet();
        ObjectAnimator[] mObjectAnimators = new ObjectAnimator[6];
        int dist = UiResources.dipToPixels(this.resources, 20);

        // Each step i is queued after step i-1 through play(...).before(...), so the steps run
        // strictly in order.
        for (int i = 0; i <= 5; i++) {
            mObjectAnimators[i] = createShakeStep(view, i, dist, interpolator);
            if (i > 0) {
                result.play(mObjectAnimators[i - 1]).before(mObjectAnimators[i]);
            }
        }

        return result;
    }

    @SuppressWarnings("boxing")
    private static ObjectAnimator createShakeStep(View view, int step, int dist, TimeInterpolator i) {
        float toX = 0f;
        float applicationMaxPresentRate = 5f;
        float fraction = (float)step / applicationMaxPresentRate;
        // Step 5 skips the formula and keeps toX at 0, returning the view to its resting position.
        if (step < (int)applicationMaxPresentRate) {
            toX = (float)(1 - Math.sin((fraction / 2.0f) * Math.PI)) * dist;
            if (step % 2 != 0) {
                toX = -toX;
            }
        }
        ObjectAnimator result = ObjectAnimator.ofFloat(view, "translationX", toX);
        result.setDuration(50);
        result.setInterpolator(i);
        return result;
    }

    /**
     * Shakes the terms container to inform the user that they have not checked the terms box
     */
    private void shake() {
        // Cancelling before starting makes a tap during a shake restart the sequence from its
        // first step.
        this.shakeAnimator.cancel();
        this.termsContainer.clearAnimation();
        this.shakeAnimator.start();
    }

    @Override
    public final void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an UpdateTermsActivity or this cast throws; implementing IResettable is
        // optional.
        this.activity = (UpdateTermsActivity)activity;

        try {
            this.listener = (IResettable)activity;
        }
        catch (ClassCastException e) {
            // if not implemented, we're ok with that
        }
    }
}
