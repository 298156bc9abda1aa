/*
 * Collects a support ticket from an email address, a category chosen from a popup menu and a
 * free-text message, then sends it through the Zendesk SDK along with a set of device tags. Each
 * field's listener updates a validity flag and a check icon, and updateSubmitEnabled enables the
 * submit button only when all three flags are true. On submit, an anonymous identity is built from
 * the email. The ticket is then created directly, or, when an attachment path was set, after a
 * background upload whose result feeds the ticket. The hosting activity hears the outcome through
 * IStartStop start or stop, and onDetach cancels pending SDK callbacks.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IStartStop;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.velnovel.android.mdm.common.sdk.entities.AppPermission;
import com.velnovel.android.mdm.common.util.AppPermissionUtil;
import com.velnovel.android.mdm.common.util.BatteryOptimizationUtil;
import com.velnovel.android.mdm.common.util.CommonUtils;
import com.velnovel.android.mdm.common.util.Logger;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.SafeZendeskCallback;
import com.zendesk.service.ZendeskCallback;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class FeedbackFragment extends BaseFragment implements PopupMenu.OnMenuItemClickListener {
    private static final String LOG_TAG = "FeedbackFragment";

    private TextView emailHeader;
    private TextView messageHeader;
    private EditText emailField;
    private EditText messageField;
    private CustomTypeFaceButton submitButton;
    private IcomoonIconButton categoryButton;
    private View emailCheck;
    private Animation showAnimation;
    private Animation hideAnimation;
    private View categoryCheck;
    private View messageCheck;
    private CircularProgressBar progressBar;
    /**
     * Set in onAttach by casting the context. A successful send calls start on it and a failed
     * send calls stop.
     */
    private IStartStop host;

    /**
     * Network operator code read in onAttach and trimmed. It stays null when no TelephonyManager
     * is available, and it is sent as the carrier tag.
     */
    private String carrier;
    /**
     * Loaded from a string resource in onAttach and used as the ticket subject.
     */
    private String subject;
    /**
     * Parallel to categoryTags: the name at index i maps to the tag at the same index in
     * findCategoryTag.
     */
    private String[] categoryNames;
    private String[] categoryTags;
    /**
     * Tag of the chosen category. It is null until a menu title matches one of the names.
     */
    private String subjectTag;

    /**
     * File uploaded with the ticket. When it is null or empty, the ticket is sent without an
     * attachment.
     */
    private String attachmentPath;
    private boolean rooted;

    /**
     * All three flags must be true for the submit button to be enabled.
     */
    private boolean categorySelected = false;
    private boolean messageValid = false;
    private boolean emailValid = false;

    /**
     * Held in fields so onDetach can cancel them. Each is replaced on every send.
     */
    private SafeZendeskCallback<UploadResponse> uploadCallback;
    private SafeZendeskCallback<CreateRequest> ticketCallback;

    public FeedbackFragment() {

    }

    /**
     * submitFeedback reads the path only at submit time, so a call made any time before the tap
     * takes effect.
     */
    public void setAttachmentPath(String path) { attachmentPath = path; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categoryNames = getResources().getStringArray(R.array.zendesk_category_names);
        // The tags array must be at least as long as the names array, because findCategoryTag
        // indexes it with positions found in the names.
        categoryTags = getResources().getStringArray(R.array.zendesk_category_tags);

        // Grows a check icon from zero to full size around its centre over 500 ms with an
        // overshoot. The hide animation fades the icon out over the same time.
        showAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(500);
        showAnimation.setInterpolator(new OvershootInterpolator());
        hideAnimation = new AlphaAnimation(1f, 0f);
        hideAnimation.setDuration(500);

        // Fill debug information
        rooted = CommonUtils.isRooted(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.feedback, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailField = view.findViewById(R.id.feedback_email);
        messageField = view.findViewById(R.id.feedback_message);
        progressBar = view.findViewById(R.id.progress_circular);

        emailCheck = view.findViewById(R.id.img_email_check);
        categoryCheck = view.findViewById(R.id.img_category_check);
        messageCheck = view.findViewById(R.id.img_message_check);
        categoryButton = view.findViewById(R.id.feedback_selected_category);
        emailHeader = view.findViewById(R.id.feedback_email_header);
        messageHeader = view.findViewById(R.id.feedback_message_header);

        // Runs after the views are looked up, because the listeners use the fields, headers and
        // check icons found above.
        initValidation();

        // Set up category selection menu
        final Context context = getActivity();
        // Without an activity, neither the menu nor the click listener is set up, so no category
        // can be chosen and submit stays disabled.
        if (context != null) {
            final PopupMenu categoryMenu = new PopupMenu(context, categoryButton);
            // Menu items carry only the category names. onMenuItemClick maps the clicked title
            // back to a tag by comparing strings.
            for (String category : categoryNames) {
                categoryMenu.getMenu().add(category);
            }
            categoryMenu.setOnMenuItemClickListener(this);

            categoryButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Closes the soft keyboard, using the email field's window token, before the
                    // menu opens.
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);

                    categoryMenu.show();
                }
            });
        }

        submitButton = view.findViewById(R.id.feedback_submit_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });
        // Starts disabled, since all three validity flags begin false.
        updateSubmitEnabled();
    }

    @Override
    public void onPause() {
        // Requests already sent still complete. The spinner is hidden
        // even when a send is in flight.
        super.onPause();

        setProgressVisible(false);
    }

    @Override
    public void onDetach() {
        // Cancel and drop references to pending callbacks
        if (ticketCallback != null) {
            ticketCallback.cancel();
            ticketCallback = null;
        }
        if (uploadCallback != null) {
            uploadCallback.cancel();
            uploadCallback = null;
        }

        super.onDetach();
    }


    /**
     * Handles the menu item click event.
     *
     * @param item The MenuItem from a click event.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The title serves both as the button label and as the key for the tag lookup.
        categoryButton.setText((String) item.getTitle());
        findCategoryTag(item.getTitle().toString());

        categoryCheck.setVisibility(View.VISIBLE);
        categoryCheck.startAnimation(showAnimation);
        // Any menu item counts as a valid category, and no path clears this flag again.
        categorySelected = true;
        updateSubmitEnabled();

        return true;
    }

    private void initValidation() {
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The error header shows only when focus leaves an invalid address. Gaining focus,
                // or leaving with a valid address, restores the normal header.
                if (!hasFocus && !isEmailValid()) {
                    updateHeader(emailHeader, getString(R.string.Feedback_Email_Error), true);
                } else {
                    updateHeader(emailHeader, getString(R.string.Feedback_Email), false);
                }
            }
        });

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The visibility checks make each animation run only when validity changes. While
                // the address stays valid, further keystrokes do not replay the show animation.
                if (isEmailValid() && emailCheck.getVisibility() != View.VISIBLE) {
                    emailCheck.setVisibility(View.VISIBLE);
                    emailCheck.startAnimation(showAnimation);
                    emailValid = true;
                }
                else if (!isEmailValid() && emailCheck.getVisibility() != View.GONE) {
                    emailCheck.setVisibility(View.GONE);
                    emailCheck.startAnimation(hideAnimation);
                    emailValid = false;
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Counts whitespace-only text as empty.
                if (!hasFocus && messageField.getText().toString().trim().length() <= 0) {
                    updateHeader(messageHeader, getString(R.string.Feedback_Message_Error), true);
                } else {
                    updateHeader(messageHeader, getString(R.string.Feedback_Message), false);
                }
            }
        });

        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This branch has no visibility check, so each edit that leaves the text blank,
                // such as typing spaces, hides the icon and replays the fade.
                if (messageField.getText().toString().trim().length() <= 0) {
                    messageCheck.setVisibility(View.GONE);
                    messageCheck.startAnimation(hideAnimation);
                    messageValid = false;
                }
                else if (messageCheck.getVisibility() != View.VISIBLE) {
                    messageCheck.setVisibility(View.VISIBLE);
                    messageCheck.startAnimation(showAnimation);
                    messageValid = true;
                }
                updateSubmitEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Linear search over the names. When nothing matches, subjectTag keeps its previous value.
     */
    private void findCategoryTag(String category) {
        for (int i = 0; i < categoryNames.length; i++) {
            if (category.equals(categoryNames[i])) {
                subjectTag = categoryTags[i];
                return;
            }
        }
    }

    private boolean isEmailValid() {
        // Empty text is rejected before the pattern check runs.
        return emailField.getText().length() != 0 && CommonUtils.matchesPattern(emailField.getText().toString());
    }

    private void updateHeader(TextView header, String text, boolean isError) {
        header.setText(text);
        // Error headers use the theme's color_overage attribute, and normal headers use
        // color_text_default.
        header.setTextColor(resolveThemeAttribute(isError ? R.attr.color_overage : R.attr.color_text_default));
    }

    /**
     * Posts to the UI thread, so it can be called from the SDK callbacks. It does nothing while
     * the fragment has no activity.
     */
    private void setProgressVisible(final boolean visible) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }


    private void updateSubmitEnabled() {
        boolean enabled = categorySelected && emailValid && messageValid;
        submitButton.setEnabled(enabled);
    }

    /**
     * Ignores the validity flags. It locks the button during a send and unlocks it after a
     * failure.
     */
    private void setSubmitEnabled(final boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    /**
     * True as soon as anything has been entered: a chosen category, any email text, or a non-blank
     * message.
     */
    public boolean hasDraft() {
        return categorySelected || emailField.getText().length() > 0 || messageValid;
    }

    private void submitFeedback() {
        // The button is locked before any network work starts, so further taps cannot start a
        // second send while one is running.
        setSubmitEnabled(false);
        setProgressVisible(true);

        String email = emailField.getText().toString();

        // The SDK's global identity is replaced on each submit with an anonymous one that carries
        // the entered email.
        Identity identity = new AnonymousIdentity.Builder().withEmailIdentifier(email).build();
        ZendeskConfig.INSTANCE.setIdentity(identity);

        // Both branches give the host the same mapping: success calls start and failure calls
        // stop.
        if (attachmentPath == null || attachmentPath.isEmpty()) {
            sendTicket(null, new SubmitCallback() {
                @Override
                public void onSubmitSuccess() {
                    host.start();
                }

                @Override
                public void onSubmitFailure() {
                    host.stop();
                }
            });
        }
        else {
            AttachmentUploadTask uploadTask = new AttachmentUploadTask(new SubmitCallback() {
                @Override
                public void onSubmitSuccess() {
                    host.start();
                }

                @Override
                public void onSubmitFailure() {
                    host.stop();
                }
            });
            // The upload runs off the main thread, and the ticket is created from the upload's
            // callback.
            uploadTask.execute();
        }

    }

    @SuppressLint("StaticFieldLeak")
    private final class AttachmentUploadTask extends AsyncTask<Void, Void, Void> {

        private SubmitCallback callback;

        AttachmentUploadTask(SubmitCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... p) {
            // Stored in the field so onDetach can cancel it. Either result of the upload still
            // leads to sendTicket.
            uploadCallback = new SafeZendeskCallback<UploadResponse>(new ZendeskCallback<UploadResponse>() {

                @Override
                public void onSuccess(UploadResponse uploadResponse) {
                    new StringBuilder("Upload completed with token: ").append(uploadResponse.getToken());
                    sendTicket(uploadResponse, callback);
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // Logs the error body, then sends the ticket without an attachment, so a
                    // failed upload does not stop the feedback.
                    Logger.logFault(LOG_TAG, errorResponse.getResponseBody());
                    sendTicket(null, callback);
                }
            });

            // The file is uploaded under the name "debug.info" with a zip content type, whatever
            // its own file name is.
            ZendeskConfig.INSTANCE
                    .provider()
                    .uploadProvider()
                    .uploadAttachment("debug.info", new File(attachmentPath), "application/zip", uploadCallback);

            return null;
        }
    }

    /**
     * Builds the request from the current form text, the subject loaded in onAttach, at most one
     * attachment token, and tags made of fixed strings plus device and permission state.
     */
    private CreateRequest buildRequest(UploadResponse uploadResponse) {
        List<String> attachmentTokens = new ArrayList<>();

        // A null upload result leaves the attachment list empty.
        if (uploadResponse != null) {
            attachmentTokens.add(uploadResponse.getToken());
        }

        List<String> tags = new ArrayList<>();
        tags.add("app-name:mdm-android");
        tags.add("app-version:8.5.0.0002");
        tags.add("os-version:" + Build.VERSION.RELEASE);
        // Spaces are removed from the model name, so "A B 1" becomes "AB1".
        tags.add("model:" + Build.MODEL.replace(" ", ""));
        // String concatenation turns a null subjectTag or carrier into the literal text null in
        // these tags.
        tags.add("subject:" + subjectTag);
        tags.add("platform:Android");
        tags.add("carrier:" + carrier);
        tags.add("rooted:" + rooted);

        // Country code taken from the locale of the current resource configuration.
        tags.add("country:" + getResources().getConfiguration().locale.getCountry());
        tags.add("uap-enabled:" + isUsageAccessEnabled());
        tags.add("is-whitelisted:" + isWhitelisted());

        CreateRequest request = new CreateRequest();
        request.setDescription(messageField.getText().toString());
        request.setEmail(emailField.getText().toString());
        request.setSubject(subject);
        request.setTags(tags);
        request.setAttachments(attachmentTokens);

        return request;
    }

    /**
     * Returns "true" or "false" as text for the tag. requireContext throws if the fragment is not
     * attached.
     */
    private String isUsageAccessEnabled() {
        return Boolean.toString(AppPermissionUtil.isPermissionGranted(requireContext(), AppPermission.UsageAccess));
    }

    /**
     * The exemption check needs API 23 (M) or later. Older versions report "unknown".
     */
    private String isWhitelisted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Boolean.toString(BatteryOptimizationUtil.isIgnoringBatteryOptimizations(requireContext()));
        else
            return "unknown";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the host does not implement IStartStop, the cast throws before carrier and
            // subject are set. The catch then leaves host, carrier and subject null.
            host = (IStartStop) context;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null)
                carrier = telephonyManager.getNetworkOperator().trim();

            subject = getString(R.string.Feedback_Subject_Android);
        }
        catch (ClassCastException ex) {
            // Host activity does not implement the expected interface
        }
    }

    /**
     * The request is built when the ticket is sent, so it captures the form contents at that
     * moment.
     */
    private void sendTicket(UploadResponse response, final SubmitCallback callback) {
        RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();

        CreateRequest request = buildRequest(response);

        // Replaces any earlier ticket callback, so onDetach can cancel only the most recent one.
        ticketCallback = new SafeZendeskCallback<CreateRequest>(new ZendeskCallback<CreateRequest>() {
            @Override
            public void onSuccess(CreateRequest request) {
                onTicketSuccess();
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                Logger.logFault(LOG_TAG, "Zendesk ticket submission failed: " + errorResponse.getResponseBody());

                // On failure, the spinner is hidden and submit is re-enabled without checking the
                // validity flags, so the user can retry.
                setProgressVisible(false);
                setSubmitEnabled(true);
                callback.onSubmitFailure();
            }

            private void onTicketSuccess() {
                // On success, submit stays disabled and the host's start decides what happens
                // next.
                setProgressVisible(false);
                callback.onSubmitSuccess();
            }
        });

        provider.createRequest(request, ticketCallback);
    }

    /**
     * Passed to sendTicket and to the upload task. Each ticket that completes reports exactly one
     * of these two calls.
     */
    public interface SubmitCallback {
        void onSubmitSuccess();
        void onSubmitFailure();
    }
}
