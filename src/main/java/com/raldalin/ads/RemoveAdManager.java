/*
 * Offers ad removal only when the default preferences hold can_remove_ad as true. Show, click and
 * pay events are each kept as integer counters in those same preferences.
 */
package com.raldalin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class RemoveAdManager {

    public static void showRemoveAdDialog(final Activity activity) {
        final boolean bCanRemove = activity != null
                ? PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("can_remove_ad", false) : false;
        if (activity == null || !bCanRemove) {
            return;
        }
        
        // The dialog is built and shown on the UI thread, and this call returns without waiting.
        activity.runOnUiThread(new RemoveAdDialogTask(activity));
    }
    
    public static boolean countShow(final Context context) {
        return incrementPref(context, "show_remove");
    }

    /**
     * Reads the count, adds one and commits, returning commit's success flag. For example, a
     * stored 4 becomes 5 and a missing key becomes 1.
     */
    private static boolean incrementPref(final Context context, final String key) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int count = prefs.getInt(key, 0);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, count + 1);
        return editor.commit();
    }

    public static boolean countClick(final Context context) {
        return incrementPref(context, "click_remove");
    }

    public static boolean countPay(final Context context) {
        return incrementPref(context, "pay_remove");
    }
}
