/*
 * Announces the zero-rated feature in a two-button dialog whose buttons depend on
 * ARG_HAS_ZERO_RATED_PLAN. newInstance always stores true, giving Later and Go to Plans buttons,
 * while a fragment built by create alone lacks the key, reads false and gets a single OK button.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.velnovel.android.beta_mdm.R;

public final class ZeroRatingAvailableDialog extends BaseTwoButtonDialog {

    //Static Constructor
    public static ZeroRatingAvailableDialog newInstance() {
        // The cast relies on the factory mapping ZeroRatingAvailableDialog to this class.
        ZeroRatingAvailableDialog zeroRatingAvailableDialog = (ZeroRatingAvailableDialog) create(DialogType.ZeroRatingAvailableDialog);
        Bundle args = zeroRatingAvailableDialog.getArguments();
        args.putBoolean("ARG_HAS_ZERO_RATED_PLAN", true);
        zeroRatingAvailableDialog.setArguments(args);
        return zeroRatingAvailableDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setHeading(getResources().getString(R.string.Notification_ZeroRatedFeatureTitle));
        setDescription(getResources().getString(R.string.Notification_ZeroRatedFeatureMessage));

        final boolean hasZeroRatedPlan = getArguments().getBoolean("ARG_HAS_ZERO_RATED_PLAN");
        if (hasZeroRatedPlan) {
            setButton1Text(resources.getString(R.string.Notification_ThemeLater));
            setButton2Text(resources.getString(R.string.Notification_SharePlanButtonGoToPlans));
        } else {
            setButton1Text(resources.getString(R.string.OK));
        }

        return dialog;
    }
}
