/*
 * Receives BaseDialog button, shown and dismissed events; onDialogShown has an empty default body,
 * so implementers override it only when they react to the dialog being shown.
 */
package com.velnovel.android.mdm.client.common.interfaces;

import com.velnovel.android.mdm.client.common.dialog.BaseDialog;

public interface IDialogListener
{
    /** Button 1 (left). */
    void onDialogNegative(BaseDialog baseDialog);

    /** Button 2 (right). */
    void onDialogConfirmed(BaseDialog baseDialog);

    default void onDialogShown(BaseDialog baseDialog) {
    }

    void onDialogDismissed(BaseDialog baseDialog);
}
