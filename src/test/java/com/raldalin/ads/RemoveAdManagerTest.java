/*
 * Drives RemoveAdManager's remove-ad dialog through the default shared preferences. The dialog
 * only appears once "can_remove_ad" is true, and each showing bumps "show_remove". The positive
 * button starts a checkout intent and bumps "click_remove", Cancel just dismisses, and countPay
 * bumps "pay_remove".
 */
package com.raldalin.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdManagerTest {

    Activity activity;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Idles the main looper so a dialog posted by showRemoveAdDialog is actually shown, then
     * returns the latest AlertDialog, or null when none was ever shown.
     */
    AlertDialog show() {
        RemoveAdManager.showRemoveAdDialog(activity);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void dialogOnlyWhenRemovalIsAllowed() {
        assertNull(show());
        assertEquals(0, prefs.getInt("show_remove", 0));
    }

    @Test
    public void removeStartsCheckoutAndCancelDismisses() {
        // commit writes synchronously, so the flag is in place before the dialog is asked for.
        prefs.edit().putBoolean("can_remove_ad", true).commit();
        AlertDialog dialog = show();
        assertEquals("Remove Ad Now", shadowOf(dialog).getTitle().toString());
        assertEquals(1, prefs.getInt("show_remove", 0));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent checkout = shadowOf(activity).getNextStartedActivity();
        // The checkout intent is pinned to the app's own package and carries a charge point of
        // 10000.
        assertEquals("joy.sdk.intent.action.checkout", checkout.getAction());
        assertEquals(activity.getPackageName(), checkout.getPackage());
        assertEquals(10000, checkout.getIntExtra("extra_of_pay_param_charge_point", 0));
        assertEquals(1, prefs.getInt("click_remove", 0));

        AlertDialog again = show();
        assertEquals("Cancel", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(again.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The second showing counts even though it was cancelled, taking show_remove from 1 to 2.
        assertEquals(2, prefs.getInt("show_remove", 0));

        assertTrue(RemoveAdManager.countPay(activity));
        assertEquals(1, prefs.getInt("pay_remove", 0));
    }
}
