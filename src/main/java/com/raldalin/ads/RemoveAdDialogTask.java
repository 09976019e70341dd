/*
 * Runnable that builds and shows the remove-ad dialog, wiring Remove to PayClickListener and
 * Cancel to DismissClickListener, and then counts one show.
 */
package com.raldalin.ads;

import android.app.Activity;
import android.app.AlertDialog;

final class RemoveAdDialogTask implements Runnable {
    
    RemoveAdDialogTask(Activity activity) {
        this.activity = activity;
    }

    private final Activity activity;

    @Override
    public final void run() {
        final AlertDialog.Builder ab = new AlertDialog.Builder(activity);
        ab.setTitle("Remove Ad Now").setMessage("");

        ab.setPositiveButton("Remove", new PayClickListener(this, activity));
        ab.setNegativeButton("Cancel", new DismissClickListener(this));
        final AlertDialog dialog = ab.create();
        dialog.show();
        // The show is counted only after dialog.show returns, so an exception while showing skips
        // the count.
        RemoveAdManager.countShow(activity);
    }
}
