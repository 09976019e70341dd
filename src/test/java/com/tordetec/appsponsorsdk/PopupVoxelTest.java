/*
 * Checks that PopupAd hands the ad to VoxelSDK when the bid's external_args name a campaign. The
 * test server answers the Voxel calls, a click starts a session for that campaign, and an
 * interstitial option makes the SDK prepare its own ad instead. The sub4 value tells the paths
 * apart: 1 on the click URL after the install button, 2 on the win URL for the interstitial,
 * against 0 in plain ads.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belriza.sdk.VoxelAppDialogImpl;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.VoxelTestBase;
import com.belriza.sdk.view.AppDialogView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class PopupVoxelTest extends PopupTestBase {

    /** The credentials PopupAd starts the Voxel SDK with. */
    static final String VOXEL_SECRET = "YOUR_VOXEL_APP_SECRET";

    /**
     * Gives the test server its Voxel credentials, datacenter, stream size and campaign 42. It
     * then preloads a bid carrying the given external_args, presents it, and waits until VoxelSDK
     * is initialized and can run a session before taking the ad activity.
     */
    PopupAdActivity presentVoxelAd(String externalArgs) throws Exception {
        server.secret = VOXEL_SECRET;
        server.datacenter = "dc-local";
        server.streamWidth = 640;
        server.streamHeight = 960;
        server.campaigns.put(42L, new JSONObject().put("campaign_id", 42).put("duration", 5).put("close_delay", 0)
                .put("app", new JSONObject().put("id", 420).put("name", "Voxel Game").put("bundle_id", "com.example.voxel")));
        PopupAd ad = preloaded(bid("<img src=\"" + IMAGE + "\">").put("external_args", externalArgs));
        ad.presentAd();
        Wait.until("Voxel ready", () -> VoxelSDK.isInitialized() && VoxelSDK.canRunSession());
        return adActivity();
    }

    /**
     * The latest dialog must be Voxel's own. Its AppDialogView sits two levels under the content
     * view, so a change to that layout breaks this lookup.
     */
    static AppDialogView sessionView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof VoxelAppDialogImpl);
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        return (AppDialogView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void voxelCampaignPlaysOnClick() throws Exception {
        PopupAdActivity popup = presentVoxelAd("{\"VXLClientConnectionOptionCampaignId\": 42}");
        WebView web = (WebView) popup.findViewById(258);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://ads.example/landing", null);
        assertTrue(calls.contains("didClickInterstitial"));
        VoxelTestBase.waitForSessionStart(server);
        assertEquals("42", server.requests("/v1/sessions").get(0).params.get("campaign_id"));

        // The install button ends the popup and opens the ad's click URL, tagged sub4=1.
        sessionView().getInstallButton().performClick();
        Wait.until("popup finished", () -> calls.contains("willDisappear"));
        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals("https://ads.example/click?ad=9&sub4=1", next.getStringExtra("url"));
    }

    @Test
    public void voxelInterstitialIsPreparedAndShownInsteadOfTheAd() throws Exception {
        presentVoxelAd("{\"VXLClientConnectionOptionCampaignId\": 42, \"VXLInterstitialEnabled\": 1}");
        VoxelTestBase.waitForSessionStart(server);
        assertTrue("prepared", server.requests("/v1/ads/next").toString().contains("campaign_id=42"));
        Wait.until("win url with sub4", () -> server.requests("/win").toString().contains("sub4=2"));
    }
}
