/*
 * Shows migration progress in a full-width, untitled dialog with a progress bar and a percentage
 * label. onCreateDialog inflates the layout, finds both views and resets them to 0, and
 * setProgress then keeps the two in step.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.ActionBar;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.CustomTextView;

/**
 * Full-width dialog showing database migration progress as a percentage.
 */
public final class DatabaseMigrationProgressDialog extends BaseDialog {

    private ProgressBar progressBar;
    private CustomTextView percentageText;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.database_migration_dialog);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.setCanceledOnTouchOutside(false);
        // Applied after setContentView so the window spans the screen width while its height
        // follows the content.
        dialog.getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

        progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
        percentageText = (CustomTextView) dialog.findViewById(R.id.progress_percentage);

        setProgress(0);

        return dialog;
    }

    /**
     * Valid only after onCreateDialog, since both views are null until then; e.g. 42 sets the bar
     * to 42 and the label to "42%".
     */
    public void setProgress(final int progress) {
        progressBar.setProgress(progress);
        percentageText.setText(String.format("%d%%", progress));
    }
}
