/*
 * Runs full sessions through VoxelAppDialog against the local server. startSession serves a
 * campaign, initializes, shows the dialog and waits for the start callback. Tests then drive the
 * countdown with advance or press install or close. They check the finish reason given to the
 * StateListener, the store intent started from the activity, and the events posted to the API. The
 * base's handleFinish flag decides whether the SDK opens the store itself.
 */
package com.belriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class VoxelSessionTest extends VoxelTestBase {

    /** createSessionDialog + show, up to the first frame. */
    AppDialogView startSession(JSONObject campaign) throws Exception {
        serve(campaign);
        initialize();
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(activity, campaign.getLong("campaign_id"));
        dialog.setStateListener(listener);
        dialog.show();
        Wait.until("session started", () -> calls.contains("started"));
        return appView((Dialog) dialog);
    }

    String storeIntent() {
        // The data of the next activity started from the application, or null if none was started.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void sessionCountsDownThenPostrollThenStore() throws Exception {
        // Timeline with duration 5, close_delay 3 and a 2 s postroll: "3" at 2 s, close visible at
        // 3.1 s, "0" with the postroll overlay on top at 5.1 s, and finish only at 7.1 s.
        JSONObject campaign = campaign(44, 0).put("postroll_type", 1).put("postroll_overlay_duration", 2)
                .put("postroll_overlay_text", "Get it now").put("success_url", "https://example.com/won");
        AppDialogView view = startSession(campaign);
        assertEquals("44", server.requests("/v1/sessions").get(0).params.get("campaign_id"));
        // The session request carries the best datacenters found during initialize.
        assertEquals("dc-local", server.requests("/v1/sessions").get(0).params.get("datacenters[]"));
        assertEquals(View.VISIBLE, view.getProgressContainer().getVisibility());
        assertEquals("5", view.getProgressText().getText().toString());
        assertEquals(View.GONE, view.getCloseButton().getVisibility());
        assertEquals(View.VISIBLE, view.getInstallButton().getVisibility());

        advance(2000);
        assertEquals("3", view.getProgressText().getText().toString());
        advance(1100);
        assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
        advance(2000);
        assertEquals("0", view.getProgressText().getText().toString());
        assertTrue(view.getVoxelView().getChildAt(view.getVoxelView().getChildCount() - 1) instanceof PostrollOverlayView);
        assertFalse(calls.contains("finished TIMER_FINISHED"));

        advance(2000);
        Wait.until("finished", () -> calls.contains("finished TIMER_FINISHED"));
        // A timer finish opens success_url.
        assertEquals("https://example.com/won", storeIntent());
        waitForEvent("play_finished:44");
        waitForEvent("show_app_store:44");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void installOpensStoreIdElseBundleId() throws Exception {
        AppDialogView view = startSession(campaign(45, 0).put("store_id", "com.example.listed"));
        view.getInstallButton().performClick();
        Wait.until("finished", () -> calls.contains("finished INSTALL_REQUESTED"));
        // store_id goes into the market URL; without it, the fixture's bundle id
        // "com.example.game46" is used.
        assertEquals("market://details?id=com.example.listed", storeIntent());

        calls.clear();
        // The dialog is created before campaign 46 is served, so the campaign is only fetched on
        // show.
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(activity, 46);
        serve(campaign(46, 0));
        dialog.setStateListener(listener);
        dialog.show();
        Wait.until("second session", () -> calls.contains("started"));
        appView((Dialog) dialog).getInstallButton().performClick();
        Wait.until("finished", () -> calls.contains("finished INSTALL_REQUESTED"));
        assertEquals("market://details?id=com.example.game46", storeIntent());
    }

    @Test
    public void userCloseOpensNoStore() throws Exception {
        // close_delay 0 lets the close button be pressed at once.
        AppDialogView view = startSession(campaign(47, 0).put("close_delay", 0));
        view.getCloseButton().performClick();
        Wait.until("finished", () -> calls.contains("finished USER_CLOSED"));
        waitForEvent("play_finished:47");
        assertNull(storeIntent());
        assertFalse(events().contains("show_app_store"));
    }

    @Test
    public void listenerThatHandlesFinishKeepsStoreClosed() throws Exception {
        // The listener returns true from onSessionFinished, so show_app_store is still reported
        // but no intent is started.
        handleFinish = true;
        AppDialogView view = startSession(campaign(48, 0));
        view.getInstallButton().performClick();
        Wait.until("finished", () -> calls.contains("finished INSTALL_REQUESTED"));
        waitForEvent("show_app_store:48");
        assertNull(storeIntent());
    }

    @Test
    public void displayInterstitialFetchesTheCampaignAsked() throws Exception {
        serve(campaign(49, 0));
        initialize();
        // Given a campaign id, displayInterstitial goes straight to a session dialog for that
        // campaign.
        VoxelSDK.displayInterstitial(activity, 49, listener);
        Wait.until("session started", () -> calls.contains("started"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof VoxelAppDialogImpl);
        assertEquals("49", server.requests("/v1/sessions").get(0).params.get("campaign_id"));
    }
}
