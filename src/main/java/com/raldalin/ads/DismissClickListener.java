/*
 * Cancel-button handler for the remove-ad dialog: it only dismisses the dialog, keeping a
 * reference to its task.
 */
package com.raldalin.ads;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {

    DismissClickListener(RemoveAdDialogTask task) {
        this.task = task;
    }

    final RemoveAdDialogTask task;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
