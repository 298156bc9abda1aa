package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.PlanModeHelper;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;

/**
 * Tells the user that alarms of a plan type need that plan to be set up first (PlanNotSetDialog).
 */
public final class AlarmDialogs extends BaseTwoButtonDialog {

    public static BaseDialog createDisableAlertsDialog(PlanModeTypeEnum planMode) {
        BaseDialog dialog = create(DialogType.PlanNotSetDialog);
        // The mode is stored by name so it survives in the fragment arguments when the dialog is
        // recreated.
        dialog.getArguments().putString("plan_mode", planMode.name());
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Built only through createDisableAlertsDialog. Without "plan_mode", or with a name the
        // enum does not know, valueOf throws.
        PlanModeTypeEnum planMode = PlanModeTypeEnum.valueOf(getDialogArguments().getString("plan_mode"));
        setHeading(PlanModeHelper.getTitle(getActivity(), planMode));
        setDescription(resources.getString(R.string.Alarms_PlanNotSet_Message));
        // Only button 2 is labelled, because this dialog just informs.
        setButton2Text(resources.getString(R.string.OK));
        return dialog;
    }
}
