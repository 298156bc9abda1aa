/*
 * Base class for dialogs built on one shared layout with a title, subtitle, three checklist rows,
 * a body and left, right and center buttons. onCreateDialog sets the content view and window, then
 * binds the views, routes button clicks to onClick, and finally calls setUpContent, the hook that
 * subclasses override to fill in texts. Text setters hide a view or its container when given empty
 * text. Showing a side button hides the center button, and the center button can hide both side
 * buttons. Left and right presses notify the listener as negative and confirmed, then dismiss.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.application.MyDataManagerApplication;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.common.sdk.ISyncService;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingDialogFragment extends BaseDialog implements View.OnClickListener {

    private TextView                    titleView;
    private TextView                    subtitleView;
    private LinearLayout                bodyContainer;
    private TextView                    bodyView;
    private CustomTypeFaceButton        leftButton;
    private CustomTypeFaceButton        rightButton;
    private CustomTypeFaceButton        centerButton;
    /**
     * Holds the three checklist rows after bindViews. The list is cleared first so a recreated
     * dialog does not keep rows from an older view tree.
     */
    protected List<LinearLayout>        checklistContainers = new ArrayList<>();
    private LinearLayout                buttonsLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before setContentView, which Android requires.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.onboarding_dialog);
        dialog.setCanceledOnTouchOutside(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // The fullscreen flag hides the status bar while the dialog is shown, and the layout
            // spans the screen width with the height of its content.
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setGravity(Gravity.CENTER_VERTICAL);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Order matters: views must be bound before the listeners and setUpContent use them, or
        // those calls reach null fields.
        bindViews();
        setButtonListeners();
        setUpContent();

        return dialog;
    }

    private void bindViews() {
        titleView = (TextView) dialog.findViewById(R.id.header_text_view);
        subtitleView = (TextView) dialog.findViewById(R.id.header_subtext_text_view);

        checklistContainers.clear();
        checklistContainers.add((LinearLayout) dialog.findViewById(R.id.checklist_item_container_1));
        checklistContainers.add((LinearLayout) dialog.findViewById(R.id.checklist_item_container_2));
        checklistContainers.add((LinearLayout) dialog.findViewById(R.id.checklist_item_container_3));

        bodyContainer = (LinearLayout) dialog.findViewById(R.id.body_text_container);
        bodyView = (TextView) dialog.findViewById(R.id.body_text);
        leftButton = (CustomTypeFaceButton) dialog.findViewById(R.id.left_button);
        rightButton = (CustomTypeFaceButton) dialog.findViewById(R.id.right_button);
        centerButton = (CustomTypeFaceButton) dialog.findViewById(R.id.center_button);
        buttonsLayout = (LinearLayout) dialog.findViewById(R.id.btns_layout);
    }

    private void setButtonListeners() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        centerButton.setOnClickListener(this);
    }

    private static ISyncService getSyncService() {
        return MyDataManagerApplication.getSyncService();
    }

    /**
     * Does nothing when no sync service is available. A RemoteException from the call is logged
     * and dropped, so callers get no sign that it failed.
     */
    protected static void savePreference(String key, String value) {
        ISyncService service = getSyncService();
        if (service != null) {
            try {
                service.updatePreference(key, value);
            } catch (RemoteException ex) {
                Logger.logFault("OnBoardingDlgFragment", "Caught an exception when updating preference. " + "Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Text that StringUtils.isEmpty treats as empty hides the container instead of showing a blank
     * view, and non-empty text makes it visible again. For the body the whole container is hidden,
     * not only the text view.
     */
    private static void setTextOrHide(TextView view, View containerViewToHide, CharSequence text) {
        if (StringUtils.isEmpty(text)) {
            containerViewToHide.setVisibility(View.GONE);
        } else {
            containerViewToHide.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    protected final void setTitle(CharSequence titleText) {
        setTextOrHide(titleView, titleView, titleText);
    }

    protected final void setSubtitle(CharSequence subtitleText) {
        setTextOrHide(subtitleView, subtitleView, subtitleText);
    }

    protected final void setBodyText(CharSequence bodyText) {
        setTextOrHide(bodyView, bodyContainer, bodyText);
    }

    protected final void enableLinkMovement() {
        bodyView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Has the same effect as setBodyText.
     */
    protected final void setBodyMessage(CharSequence bodyMessage) {
        setTextOrHide(bodyView, bodyContainer, bodyMessage);
    }

    /**
     * Hides every checklist row bound so far; before bindViews the list is empty and nothing
     * changes.
     */
    protected final void hideChecklist() {
        for (LinearLayout container : checklistContainers) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Showing a side button always hides the center one; hiding a side button leaves the center
     * button as it was.
     */
    private void setLeftButtonVisible(boolean visible) {
        leftButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            centerButton.setVisibility(View.GONE);
        }
    }

    private void setRightButtonVisible(boolean visible) {
        rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            centerButton.setVisibility(View.GONE);
        }
    }

    /**
     * With overrideOthers false, the center button can appear next to the side buttons; hiding the
     * center button never changes the side ones.
     */
    private void updateCenterButtonVisibility(boolean visible, boolean overrideOthers) {
        centerButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible && overrideOthers) {
            // Hide the left and right buttons if the center one is visible and overrides them.
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * Non-empty text shows the button and hides the center one, while empty text hides it. For
     * example, left OK plus right Adjust leaves just those two buttons visible.
     */
    public final void setLeftButtonText(CharSequence leftButtonText) {
        leftButton.setText(leftButtonText);
        setLeftButtonVisible(!StringUtils.isEmpty(leftButtonText));
    }

    public final void setRightButtonText(CharSequence rightButtonText) {
        rightButton.setText(rightButtonText);
        setRightButtonVisible(!StringUtils.isEmpty(rightButtonText));
    }

    public final void setRightButtonColor(int color) {
        rightButton.setBackgroundColor(color);
    }

    /**
     * Shorthand that makes the center button replace both side buttons whenever its text is
     * non-empty.
     */
    public final void setCenterButtonText(CharSequence centerButtonText) {
        setCenterButton(centerButtonText, true);
    }

    public final void setCenterButton(CharSequence centerButtonText, boolean overrideOthers) {
        centerButton.setText(centerButtonText);
        updateCenterButtonVisibility(!StringUtils.isEmpty(centerButtonText), overrideOthers);
    }

    /**
     * Turns the button row into a column and gives each button 8-pixel margins. setMargins takes
     * pixels, so the spacing looks different across screen densities. Each button's layout params
     * must be margin params for the casts to succeed.
     */
    public final void stackButtonsVertically() {
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);

        ViewGroup.MarginLayoutParams rp = (ViewGroup.MarginLayoutParams) rightButton.getLayoutParams();
        rp.setMargins(8, 8, 8, 8);
        rightButton.setLayoutParams(rp);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) leftButton.getLayoutParams();
        lp.setMargins(8, 8, 8, 8);
        leftButton.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams cp = (ViewGroup.MarginLayoutParams) centerButton.getLayoutParams();
        cp.setMargins(8, 8, 8, 8);
        centerButton.setLayoutParams(cp);
    }

    /**
     * Called at the end of onCreateDialog, after views and listeners are bound, so overrides can
     * call the setters; the base version leaves the layout as inflated.
     */
    protected void setUpContent() {
        // set up title, body and button texts here
    }

    @Override
    public void onClick(View view) {
        if (view == leftButton) {
            onLeftButtonClick();
        } else if (view == rightButton) {
            onRightButtonClick();
        } else if (view == centerButton) {
            onCenterButtonClick();
        }
    }

    /**
     * The listener hears about the press before the dialog closes; with no listener, the press
     * only dismisses.
     */
    protected void onLeftButtonClick() {
        if (listener != null) {
            listener.onDialogNegative(this);
        }
        dialog.dismiss();
    }

    protected void onRightButtonClick() {
        if (listener != null) {
            listener.onDialogConfirmed(this);
        }
        dialog.dismiss();
    }

    /**
     * The center button never notifies the listener and only closes the dialog unless a subclass
     * overrides this.
     */
    protected void onCenterButtonClick() {
        dialog.dismiss();
    }

}
