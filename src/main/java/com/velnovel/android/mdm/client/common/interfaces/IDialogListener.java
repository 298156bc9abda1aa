package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.dialog.BaseDialog;

/**
 * Lifecycle callbacks for a BaseDialog, each passing the dialog concerned.
 */
public interface IDialogListener
{
    void onDialogConfirmed(BaseDialog baseDialog);

    void onDialogShown(BaseDialog baseDialog);

    void onDialogDismissed(BaseDialog baseDialog);
}
