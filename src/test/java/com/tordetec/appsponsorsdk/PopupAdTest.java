/*
 * Exercises PopupAd end to end against the test server. It covers what each bid carries, how a
 * presented ad's HTML, frame, orientation and close button are built, the order of listener
 * callbacks, win and click reporting, and how empty or failed bids are handled. Helpers from
 * PopupTestBase preload a bid, start the ad activity from the intent PopupAd sends, and read the
 * last bid body.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class PopupAdTest extends PopupTestBase {

    /**
     * The one image in the ad HTML, so preloading caches IMAGE and presenting can inline it.
     */
    static final String HTML = "<div><img src=\"" + IMAGE + "\"></div>";

    /**
     * Width of the view's bitmap; the drawable must be a BitmapDrawable or the cast throws.
     */
    static int bitmapWidth(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void bidsCarryDeviceTargetingAndModes() throws Exception {
        PopupAd ad = preloaded(bid(HTML));
        assertEquals("ads.example", server.requests("/2/bid").get(0).host);
        JSONObject first = lastBid();
        assertEquals("zone-1", first.getString("zid"));
        // dpid is "and:" followed by the ANDROID_ID that PopupTestBase stores as android-1.
        assertEquals("and:android-1", first.getString("dpid"));
        assertEquals("Android", first.getString("os"));
        assertEquals("1", first.getString("instl"));
        assertEquals("p", first.getString("orient"));
        assertEquals("1", first.getString("sd"));
        assertTrue(first.getString("tz").matches("[+-]\\d{4}"));
        assertTrue(Float.parseFloat(first.getString("width")) > 0);
        // Without testMode the body has no test key, and the request went to the non-test host.
        assertFalse(first.has("test"));
        assertEquals("[didCacheInterstitial]", calls.toString());

        present(ad);
        ad.setCity("Paris");
        ad.setGender("f");
        ad.setYob("1990");
        ad.setUZip("75001");
        ad.setKeywords("games,puzzle");
        // testMode and devMode apply from the next load, which goes to the test host and carries
        // test=1 alongside the targeting values set above.
        ad.testMode(true);
        ad.devMode(true);
        ad.load();
        Wait.until("second bid", () -> server.requests("/2/bid").size() == 2);
        assertEquals("ads-test.example", server.requests("/2/bid").get(1).host);
        JSONObject second = lastBid();
        assertEquals("Paris", second.getString("city"));
        assertEquals("f", second.getString("gender"));
        assertEquals("1990", second.getString("yob"));
        assertEquals("75001", second.getString("u_zip"));
        assertEquals("games,puzzle", second.getString("keywords"));
        assertEquals("1", second.getString("test"));

        // Lets the second bid's work finish before presenting again, so the third bid counts two
        // presented ads.
        Wait.settled();
        present(ad);
        ad.load();
        Wait.until("third bid", () -> server.requests("/2/bid").size() == 3);
        assertEquals("session depth after two ads", "2", lastBid().getString("sd"));
    }

    @Test
    public void presentShowsHtmlWithCachedImageFrameAndClose() throws Exception {
        PopupAdActivity popup = present(preloaded(bid(HTML)));
        assertEquals("[didCacheInterstitial, willAppear]", calls.toString());
        // The web view is loaded with Base64-encoded data, decoded here with default flags to
        // check the full page wrapper.
        String html = new String(Base64.decode(shadowOf((WebView) popup.findViewById(258)).getLastLoadData().data, 0), "UTF-8");
        assertTrue(html, html.startsWith("<html><head>"));
        assertTrue(html.endsWith("</body></html>"));
        // The img src is replaced with a data URI built from the Base64 that preloading stored in
        // adImageMap for IMAGE.
        assertTrue(html.contains("<img src=\"data:image;base64," + PopupAd.adImageMap.get(IMAGE) + "\">"));
        // With no custom frame, the 320x240 ad gets the 390-pixel-wide default frame.
        assertEquals("small landscape frame", 390, bitmapWidth((ImageView) popup.findViewById(257)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, popup.getRequestedOrientation());
        Wait.until("win url", () -> !server.requests("/win").isEmpty());
        assertEquals("0", server.requests("/win").get(0).params.get("sub4"));
        // A pause and resume of the ad activity must not report the win a second time.
        adController.pause().resume();
        Wait.settled();
        assertEquals("one win per ad", 1, server.requests("/win").size());

        ImageButton close = (ImageButton) popup.findViewById(259);
        assertEquals(60, ((BitmapDrawable) close.getDrawable()).getBitmap().getWidth());
        close.performClick();
        // Closing reports didCloseInterstitial before willDisappear, and finishes the activity
        // with RESULT_AD_FINISHED.
        assertEquals("[didCacheInterstitial, willAppear, didCloseInterstitial, willDisappear]", calls.toString());
        assertTrue(popup.isFinishing());
        assertEquals(PopupAdActivity.RESULT_AD_FINISHED, shadowOf(popup).getResultCode());
    }

    @Test
    public void customFrameAndForcedOrientation() throws Exception {
        String frameUrl = "https://ads.example/img/custom_frame.png";
        PopupAd ad = preloaded(bid(HTML).put("custom_frame", frameUrl).put("orientation", "landscape"));
        Wait.until("frame cached", () -> PopupAd.adImageMap.containsKey(frameUrl));
        PopupAdActivity popup = present(ad);
        // The bid's landscape orientation is applied to the host activity as well as to the popup.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, popup.getRequestedOrientation());
        // the 560x750 frame made for the 390x200 default, scaled to the 320x240 ad
        assertEquals(459, bitmapWidth((ImageView) popup.findViewById(257)));
    }

    @Test
    public void emptyHtmlFailsToLoad() throws Exception {
        server.bidResponse = bid("").toString();
        PopupAd ad = listened();
        Wait.settled();
        assertEquals("[didCacheInterstitial]", calls.toString());
        // The bid with empty HTML is still reported as cached. But presentAd then fails, puts
        // state back to MNGAdStateCreated and starts no activity.
        ad.presentAd();
        Wait.until("failed", () -> calls.contains("didFailToLoad"));
        assertEquals(PopupAd.AdState.MNGAdStateCreated, PopupAd.state);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void clickFollowsRedirectToTheStore() throws Exception {
        server.clickTarget = "https://play.google.com/store/apps/details?id=com.example.sponsored";
        PopupAdActivity popup = present(preloaded(bid(HTML)));
        WebView web = (WebView) popup.findViewById(258);
        // Starting to load a landing URL in the web view counts as a click. The listener gets
        // didClickInterstitial and willDisappear, and a second PopupAdActivity is started with the
        // click URL plus sub4=0.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://ads.example/landing", null);
        assertTrue(calls.contains("didClickInterstitial"));
        assertTrue(calls.contains("willDisappear"));

        Intent next = shadowOf(popup).getNextStartedActivity();
        assertEquals("https://ads.example/click?ad=9&sub4=0", next.getStringExtra("url"));
        // Built from that intent, the second activity follows the test server's redirect and opens
        // the store through a market URI.
        PopupAdActivity resolver = Robolectric.buildActivity(PopupAdActivity.class, next).setup().get();
        // the resolver finishes in the same step as it opens the store; the ad's own intent is still listed before
        Wait.until("store opened", resolver::isFinishing);
        assertEquals("market://details?id=com.example.sponsored", shadowOf(resolver).getNextStartedActivity().getDataString());
        assertEquals("0", server.requests("/click").get(0).params.get("sub4"));
    }

    @Test
    public void failedBidIsReportedAndTheNextPresentAsksAgain() throws Exception {
        // A 503 from the bid endpoint is reported only as didFailToLoad, and no cache callback
        // follows.
        server.bidStatus = 503;
        PopupAd ad = listened();
        Wait.settled();
        assertEquals("[didFailToLoad]", calls.toString());

        server.bidStatus = 0;
        // presentAd on the ad whose preload failed requests a new bid, then caches and shows it.
        server.bidResponse = bid(HTML).toString();
        present(ad);
        assertEquals("[didFailToLoad, didCacheInterstitial, willAppear]", calls.toString());
    }

    @Test
    public void adWithoutExternalArgsOrItsCustomFrameShowsTheDefaultFrame() throws Exception {
        // Binds a free port and closes it again, so the custom frame URL points at a port nothing
        // listens on and its download fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        JSONObject bid = bid(HTML).put("custom_frame", "http://localhost:" + closed.getLocalPort() + "/frame.png");
        bid.remove("external_args");
        // With the frame download failed and external_args removed, the ad still shows with the
        // default 390-wide frame.
        PopupAd ad = preloaded(bid);
        Wait.settled();
        PopupAdActivity popup = present(ad);
        assertEquals("[didCacheInterstitial, willAppear]", calls.toString());
        assertEquals("small landscape frame", 390, bitmapWidth((ImageView) popup.findViewById(257)));
    }

    @Test
    public void startedFromItsIntentAloneItLocksTheCurrentOrientation() {
        // The intent has only an html extra and no orientation from a bid, so the activity locks
        // the orientation it starts in, here portrait.
        Intent intent = new Intent(activity, PopupAdActivity.class).putExtra("html", HTML);
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, popup.getRequestedOrientation());
    }
}
