/*
 * Shows a survey invitation whose title and message come from the factory arguments, with accept
 * and decline buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class SurveyDialog extends BaseTwoButtonDialog {
    /**
     * Stores the title and message under the keys that onCreateDialog reads.
     */
    public static SurveyDialog newInstance(String title, String message) {
        SurveyDialog fragment;
        fragment = (SurveyDialog) BaseDialog.create(DialogType.ShowSurveyDialog);

        Bundle b = fragment.getArguments();
        b.putString("survey_title", title);
        b.putString("survey_message", message);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Both default to empty when the arguments or a key are missing.
        String surveyMessage = "";
        String surveyTitle = "";
        if(getArguments() != null) {
            if(getArguments().containsKey("survey_message")) {
                surveyMessage = getArguments().getString("survey_message");
            }

            if(getArguments().containsKey("survey_title")) {
                surveyTitle = getArguments().getString("survey_title");
            }

        }

        // An empty title leaves the heading as the layout set it. The message is always set, so an
        // empty one shows a visible but blank description.
        if(!surveyTitle.isEmpty()) {
            setHeading(surveyTitle);
        }
        setDescription(surveyMessage);

        // Accepting is button 1 and reports onDialogNegative; No thanks is button 2 and reports
        // onDialogConfirmed.
        setButton1Text(resources.getString(R.string.AutoTriggeredNotification_Confirm_Survey));
        setButton2Text(resources.getString(R.string.Survey_NoThanks));

        return dialog;
    }

}
