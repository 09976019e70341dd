/*
 * Positive-button handler for the remove-ad dialog: it starts the checkout action inside the app's
 * own package with a charge-point extra of 10000, then counts a click even when no activity is
 * held.
 */
package com.raldalin.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class PayClickListener implements DialogInterface.OnClickListener {

    PayClickListener(RemoveAdDialogTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }

    final RemoveAdDialogTask task;
    private final Activity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(activity != null) {
            final Intent intent = new Intent("joy.sdk.intent.action.checkout");
            intent.putExtra("extra_of_pay_param_charge_point", 10000);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setPackage(activity.getPackageName());
            // startActivity throws ActivityNotFoundException if nothing in the package handles the
            // action.
            activity.startActivity(intent);
        }
        RemoveAdManager.countClick(activity);
    }
}
