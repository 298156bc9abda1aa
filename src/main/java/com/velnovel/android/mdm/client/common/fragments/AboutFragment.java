package com.velnovel.android.mdm.client.common.fragments;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.activity.AboutActivity;
import com.velnovel.android.mdm.client.common.activity.FeedbackActivity;
import com.velnovel.android.mdm.client.common.utils.AppUtils;
import com.velnovel.android.mdm.client.common.utils.LinkSpan;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.zendesk.sdk.network.impl.ZendeskConfig;

import java.util.Calendar;

public final class AboutFragment extends BaseFragment implements View.OnClickListener {

	private static final String KEY_PP_URL = "extra.pp.url";
	private static final String KEY_GUID = "extra.guid";

	private AboutActivity activity;
	private Resources resources;

	private View rootView;
	private ClickableSpan helpSpan, privacySpan;
	private String privacyPolicyUrl;
	private String guid;

	private IcomoonIconButton rateButton;
	private IcomoonIconButton feedbackButton;
	private TextView versionText;
	private TextView userIdText;
	private TextView footerText;

	/**
	 * Arguments set here are read back in onViewCreated, so a fragment created without this
	 * factory falls back to the defaults.
	 */
	public static AboutFragment newInstance(String privacyPolicyUrl, String guid) {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		args.putString(KEY_PP_URL, privacyPolicyUrl);
		args.putString(KEY_GUID, guid);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.about, container, false);
		// Hidden so the user never sees the layout before its texts and listeners are set; made
		// visible at the end of onViewCreated.
		rootView.setVisibility(View.INVISIBLE);
		return rootView;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		resources = getResources();

		// Get args provided by the calling activity
		if (getArguments() != null) {
			// Bundle returns the default both when the key is absent and when null was stored, so
			// passing a null URL to newInstance also yields the default.
			privacyPolicyUrl = getArguments().getString(KEY_PP_URL, "http://www.appsite.example/privacy-policy/");
			guid = getArguments().getString(KEY_GUID, "");
		} else {
			privacyPolicyUrl = "http://www.appsite.example/privacy-policy/";
			guid = "";
		}

		rateButton = (IcomoonIconButton) rootView.findViewById(R.id.rate_our_app);
		feedbackButton = (IcomoonIconButton) rootView.findViewById(R.id.send_us_feedback);
		versionText = (TextView) rootView.findViewById(R.id.version_text);
		userIdText = (TextView) rootView.findViewById(R.id.user_id_text);
		footerText = (TextView) rootView.findViewById(R.id.footer_text);

		populateVersionInfo();
		setupButtons();
		linkifyTexts();

		rootView.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other activity;
		// the field is needed later by the link spans.
		activity = (AboutActivity) context;
	}

	/**
	 * Each label is inserted into the shared LinkToExternalSite format, and only the label's own
	 * characters become clickable. For example, with a format of "%s (opens site)" and the label
	 * "Help Center", the span covers positions 0 to 11.
	 */
	private void linkifyTexts() {
		CustomTextView helpCenterTextView = (CustomTextView) rootView.findViewById(R.id.help_center);
		CustomTextView privacyPolicyTextView = (CustomTextView) rootView.findViewById(R.id.privacy_policy);

		SpannableString helpCenterText, privacyPolicyText;
		String baseHelpCenterText = getResources().getString(R.string.HelpCenter);
		String basePrivacyPolicyText = getResources().getString(R.string.PrivacyPolicy);
		String helpCenterExtraTextFormat = resources.getString(R.string.LinkToExternalSite);
		String privacyPolicyExtraTextFormat = resources.getString(R.string.LinkToExternalSite);
		String helpLinkText = String.format(helpCenterExtraTextFormat, baseHelpCenterText);
		String ppLinkText = String.format(privacyPolicyExtraTextFormat, basePrivacyPolicyText);

		// Assumes the formatted string contains the label verbatim, so the index points at the
		// label's start.
		int startPosHelp = helpLinkText.indexOf(baseHelpCenterText);
		int startPosPpl = ppLinkText.indexOf(basePrivacyPolicyText);

		helpCenterText = new SpannableString(helpLinkText);
		privacyPolicyText = new SpannableString(ppLinkText);

		helpCenterText.setSpan(createHelpCenterSpan(), startPosHelp, startPosHelp + baseHelpCenterText.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		privacyPolicyText.setSpan(createPrivacyPolicySpan(), startPosPpl, startPosPpl + basePrivacyPolicyText.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

		// Without LinkMovementMethod the TextView does not forward taps to ClickableSpans.
		helpCenterTextView.setMovementMethod(LinkMovementMethod.getInstance());
		privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
		helpCenterTextView.setText(helpCenterText);
		privacyPolicyTextView.setText(privacyPolicyText);
	}

	/**
	 * Creates the span once and caches it, so repeated calls reuse the same span with the URL
	 * captured at first creation.
	 */
	private ClickableSpan createHelpCenterSpan() {
		if (helpSpan == null) {
			helpSpan = new LinkSpan(activity, "http://www.appsite.example/faqs-android/");
		}

		return helpSpan;
	}

	/**
	 * privacyPolicyUrl must already be read from the arguments, because the first call fixes the
	 * URL in the cached span.
	 */
	private ClickableSpan createPrivacyPolicySpan() {
		if (privacySpan == null) {
			privacySpan = new LinkSpan(activity, privacyPolicyUrl);
		}

		return privacySpan;
	}

	private void setupButtons() {
		// The rate button is hidden but still gets the listener, so its onClick case only runs if
		// something makes it visible.
		rateButton.setVisibility(View.GONE);
		rateButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		userIdText.setOnClickListener(this); // Copy to clipboard
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.rate_our_app:
				AppUtils.openStorePage(requireContext());
				break;
			case R.id.send_us_feedback:
				// Uses the in-app feedback screen when the Zendesk SDK is initialised and falls
				// back to AppUtils.sendFeedback otherwise.
				if (ZendeskConfig.INSTANCE.isInitialized()) {
					startActivity(new Intent(requireContext(), FeedbackActivity.class));
				} else {
					AppUtils.sendFeedback(requireContext());
				}
				break;
			case R.id.user_id_text:
				// Copies the guid, which may be empty when no arguments were given, as plain text
				// labelled "UserID".
				ClipData userId = ClipData.newPlainText("UserID", guid);
				AppUtils.copyToClipboard(requireContext(), userId);
				break;
		}
	}

	private void populateVersionInfo() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);

		footerText.setText(String.format(resources.getString(R.string.CopyrightYear), String.valueOf(year)));

		String versionName = "Unknown Version";
		try {
			PackageInfo pInfo = null;
			// With no host activity the version stays "Unknown Version" and no lookup is
			// attempted.
			if (getActivity() != null) {
				pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				versionName = pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A failed package lookup shows this fixed version string instead of the placeholder.
			versionName = "8.0.0";
		}

		versionText.setText(String.format(resources.getString(R.string.VersionCaption), versionName));
		// The guid is passed as a format argument of the UserIdentifier string resource.
		userIdText.setText(resources.getString(R.string.UserIdentifier, guid));
	}
}
