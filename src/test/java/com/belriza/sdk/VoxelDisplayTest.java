/*
 * Covers displayInterstitial for queued campaigns. queue() serves a campaign and lets initialize
 * prefetch it. Tests then show the static preroll dialog, with a creative button and a close
 * button that appears later. They also decline by closing, check that display is refused with
 * nothing queued or no cached creative, and play from the blurred preroll overlay's button.
 * Main-looper time is moved with advance, while server-side effects such as events, queue refills
 * and session requests are polled because background work produces them.
 */
package com.belriza.sdk;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppDialogView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class VoxelDisplayTest extends VoxelTestBase {

    /** Queues the campaign through the SDK's own prefetch, and lets every fetch in flight finish. */
    void queue(JSONObject campaign) throws Exception {
        serve(campaign);
        initialize();
        Wait.settled();
        assertTrue("ad queued", VoxelSDK.getAdManager().hasAd());
    }

    @Test
    public void staticPrerollShowsCreativeAndPlaysSessionOnTap() throws Exception {
        // Preroll type 1 gives the static preroll with the fixture's portrait and landscape
        // creatives.
        JSONObject campaign = campaign(42, 1);
        queue(campaign);
        // Kept to check afterwards that its creatives' cached files were released.
        CampaignInfo queued = VoxelSDK.getAdManager().getCampaignById(42, false);
        // the refill after the display then gets no ad, so no download brings the creatives back
        server.campaigns.clear();
        // Ad requests counted so far, so a refill after display can be detected.
        int asked = server.requests("/v1/ads/next").size();

        assertTrue(VoxelSDK.displayInterstitial(activity, listener));
        Dialog preroll = ShadowDialog.getLatestDialog();
        assertTrue(preroll instanceof VoxelStaticPreroll);
        // The creative button sits inside the content's first child, and the close button is its
        // second child.
        Button creative = (Button) ((ViewGroup) content(preroll).getChildAt(0)).getChildAt(0);
        Button close = (Button) content(preroll).getChildAt(1);
        // 300 by 500 is the fixture's portrait creative.
        assertEquals(300, ((BitmapDrawable) creative.getBackground()).getBitmap().getWidth());
        assertEquals(500, ((BitmapDrawable) creative.getBackground()).getBitmap().getHeight());
        // preroll_close_delay is 2 seconds: still hidden at 1.5 s, visible at 2.1 s.
        advance(1500);
        assertEquals(View.INVISIBLE, close.getVisibility());
        advance(600);
        assertEquals(View.VISIBLE, close.getVisibility());
        waitForEvent("show_interstitial:42");
        Wait.settled();
        assertTrue("queue refilled", server.requests("/v1/ads/next").size() > asked);
        for (CampaignInfo.Creative c : queued.getCreatives()) {
            assertNull("released", VoxelSDK.getAssetManager().getCachedFile(c.getAssetKey()));
        }

        // Served again so the session request made on tapping finds the campaign.
        serve(campaign);
        creative.performClick();
        assertFalse(preroll.isShowing());
        Dialog session = ShadowDialog.getLatestDialog();
        assertTrue(session instanceof VoxelAppDialogImpl);
        Wait.until("session started", () -> calls.contains("started"));
        waitForEvent("will_play:42");
    }

    @Test
    public void closingStaticPrerollDeclines() throws Exception {
        // A close delay of 0 makes the close button usable at once.
        JSONObject campaign = campaign(42, 1).put("preroll_close_delay", 0);
        queue(campaign);
        assertTrue(VoxelSDK.displayInterstitial(activity));
        Dialog preroll = ShadowDialog.getLatestDialog();
        content(preroll).getChildAt(1).performClick();
        assertFalse(preroll.isShowing());
        waitForEvent("will_not_play:42");
        // Declining never asks for a session.
        assertTrue(server.requests("/v1/sessions").isEmpty());
    }

    @Test
    public void campaignWithoutCachedCreativeIsNotShown() throws Exception {
        initialize();
        assertFalse("nothing queued", VoxelSDK.displayInterstitial(activity));

        queue(campaign(42, 1));
        // Dropping each cached creative makes display refuse and show no dialog.
        for (CampaignInfo.Creative c : VoxelSDK.getAdManager().getCampaignById(42, false).getCreatives()) {
            VoxelSDK.getAssetManager().cleanup(c.getAssetKey());
        }
        assertFalse(VoxelSDK.displayInterstitial(activity));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void blurredPrerollPlaysOnItsButton() throws Exception {
        queue(campaign(43, 2));
        // Flags for onAdDisplayed and onAdFinished.
        final boolean[] adCalls = new boolean[2];
        assertTrue(VoxelSDK.displayInterstitial(activity, new VoxelSDK.AdListener() {
            public void onAdDisplayed() {
                adCalls[0] = true;
            }

            public void onAdFinished() {
                adCalls[1] = true;
            }
        }));
        // onAdDisplayed fires before displayInterstitial returns.
        assertTrue(adCalls[0]);
        Dialog session = ShadowDialog.getLatestDialog();
        AppDialogView view = appView(session);
        // The overlay is the voxel view's third child.
        PrerollOverlayView overlay = (PrerollOverlayView) view.getVoxelView().getChildAt(2);
        waitForSessionStart(server);
        // The progress container stays hidden while the overlay is up and appears once Play is
        // pressed.
        assertEquals(View.GONE, view.getProgressContainer().getVisibility());

        Button play = (Button) ((LinearLayout) overlay.getChildAt(0)).getChildAt(1);
        assertEquals("Play now", play.getText().toString());
        play.performClick();
        assertNull(overlay.getParent());
        assertEquals(View.VISIBLE, view.getProgressContainer().getVisibility());
        waitForEvent("will_play:43");

        // Pressing install ends the session, which brings onAdFinished.
        view.getInstallButton().performClick();
        Wait.until("ad finished", () -> adCalls[1]);
    }
}
