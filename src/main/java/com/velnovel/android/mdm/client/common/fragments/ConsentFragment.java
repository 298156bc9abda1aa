/*
 * Runs a two-step consent flow. The intel consent panel is shown first, and pressing allow records
 * that grant and slides the app consent panel in from the right. Pressing allow on the app panel
 * records the app grant and then notifies the bound callback that consent was granted and
 * finished. A one-shot layout listener makes both panels equally tall and stores the view width
 * used as the slide distance. The animating flag drops taps while a slide is running.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;

public final class ConsentFragment extends BaseConsentFragment {

	public static ConsentFragment create() {
		return new ConsentFragment();
	}

	private View intelConsentContainer;
	private View appConsentContainer;

	/**
	 * Stays 0 until the first layout pass, so a slide started earlier moves the panels by zero
	 * pixels.
	 */
	private int containerWidth = 0;

	@Override
	public final boolean needsConsentGrant() {
		return false;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_consent_separated_gated, container, false);
	}

	/**
	 * Set true when a slide starts and cleared in onAnimationEnd; both allow handlers ignore taps
	 * while it is true.
	 */
	private boolean animating = false;

	@Override
	public final void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews(view, true);
		clearViewTree(view);
		bindAppConsent(view);

		// Sizes are only known after layout, so heights and width are read here, and the listener
		// removes itself to run just once.
		view.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public final void onGlobalLayout() {
						final ViewTreeObserver observer = view.getViewTreeObserver();

						matchContainerHeights();

						containerWidth = view.getWidth();
						observer.removeOnGlobalLayoutListener(this);
					}
				});
	}

	private void clearViewTree(View view) {

		intelConsentContainer = view.findViewById(R.id.container_intel_consent);

		view.findViewById(R.id.btn_intel_allow).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onIntelAllowed();
			}
		});
	}

	private void bindAppConsent(View view) {
		appConsentContainer = view.findViewById(R.id.container_app_consent);

		TextView txtConsent = (TextView) view.findViewById(R.id.txt_app_consent);
		txtConsent.setMovementMethod(LinkMovementMethod.getInstance());
		txtConsent.setText(getAppConsentText());

		view.findViewById(R.id.btn_app_allow).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				onAppAllowed();
			}
		});
	}

	private void onIntelAllowed() {
		// Taps do nothing when no consent callback is bound.
		if (bindConsentText == null || animating) {
			return;
		}

		bindConsentText.setIntelConsentGranted(true);
		slideToAppConsent();
	}

	private void onAppAllowed() {
		if (bindConsentText == null || animating) {
			return;
		}

		// The order matters to the callback: the app grant is recorded before onConsentGranted,
		// and onConsentFinished comes last.
		bindConsentText.setAppConsentGranted(true);
		bindConsentText.onConsentGranted();
		bindConsentText.onConsentFinished();
	}

	private void slideToAppConsent() {
		animating = true;

		// The app panel starts one full width to the right and the intel panel in place. Both then
		// move left by containerWidth over 200 ms. With a width of 1080, the app panel goes from
		// 1080 to 0 and the intel panel from 0 to -1080.
		appConsentContainer.setTranslationX(containerWidth);
		intelConsentContainer.setTranslationX(0);
		appConsentContainer.setVisibility(View.VISIBLE);
		intelConsentContainer.setVisibility(View.VISIBLE);

		final DecelerateInterpolator accelerateInterpolator = new DecelerateInterpolator(1f);
		appConsentContainer.animate().translationX(0).setDuration(200).setInterpolator(accelerateInterpolator);
		intelConsentContainer.animate().translationX(-containerWidth).setDuration(200)
				.setInterpolator(accelerateInterpolator)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						appConsentContainer.setVisibility(View.VISIBLE);
						// The intel panel is removed from layout once it is off-screen, and the
						// animating flag is cleared so the app allow button responds again.
						intelConsentContainer.setVisibility(View.GONE);
						animating = false;
					}
				});
	}

	private void matchContainerHeights() {
		// Gives both panels the taller height. For example, heights of 300 and 420 both become
		// 420, so the panels line up during the slide.
		int maxHeight = Math.max(intelConsentContainer.getHeight(), appConsentContainer.getHeight());

		ViewGroup.LayoutParams appConsentParams = appConsentContainer.getLayoutParams();
		ViewGroup.LayoutParams intelConsentParams = intelConsentContainer.getLayoutParams();

		appConsentParams.height = maxHeight;
		intelConsentParams.height = maxHeight;
	}
}
