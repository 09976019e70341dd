package com.tordetec.appsponsorsdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.belriza.sdk.VoxelState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServer;
import support.Wait;

/**
 * A host activity, the stand-in ad host and a PopupAd with none of an earlier test's state.
 */
public abstract class PopupTestBase {
    static final String IMAGE = "https://ads.example/img/ad_image.png";

    StubServer server;
    Activity activity;
    final List<String> calls = new ArrayList<String>();
    /** The ad activity's lifecycle, as Android drives it. */
    ActivityController<PopupAdActivity> adController;

    final PopupAd.PopupAdListener listener = new PopupAd.PopupAdListener() {
        public void didFailToLoad(Exception e) {
            calls.add("didFailToLoad");
        }

        public void didCacheInterstitial() {
            calls.add("didCacheInterstitial");
        }

        public void willAppear() {
            calls.add("willAppear");
        }

        public void didClickInterstitial() {
            calls.add("didClickInterstitial");
        }

        public void willDisappear() {
            calls.add("willDisappear");
        }

        public void didCloseInterstitial() {
            calls.add("didCloseInterstitial");
        }
    };

    @Before
    public void startServer() throws Exception {
        Wait.countTasks();
        server = StubServer.get();
        VoxelState.reset();
        PopupState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
    }

    /** The next test starts only once this one's background work has run. */
    @After
    public void settle() throws Exception {
        Wait.settled();
    }

    static JSONObject bid(String html) throws Exception {
        return new JSONObject().put("html", html).put("width", 320).put("height", 240)
                .put("win_url", "https://ads.example/win?ad=9").put("click_url", "https://ads.example/click?ad=9")
                .put("external_args", "{}").put("custom_frame", "");
    }

    /** A PopupAd whose preload has cached the bid and its first image. */
    PopupAd preloaded(JSONObject bid) throws Exception {
        server.bidResponse = bid.toString();
        PopupAd ad = listened();
        Wait.until("image cached", () -> PopupAd.adImageMap.containsKey(IMAGE) && PopupAd.state == PopupAd.AdState.MNGAdStateCreated);
        return ad;
    }

    /** A new PopupAd with the listener set before its preload can report. */
    PopupAd listened() {
        Wait.hold();
        PopupAd ad = new PopupAd(activity, "zone-1");
        ad.setPopupAdListener(listener);
        Wait.release();
        return ad;
    }

    /** presentAd, then the ad activity Android would start from its intent. */
    PopupAdActivity present(PopupAd ad) throws Exception {
        ad.presentAd();
        return adActivity();
    }

    /** The ad activity Android would start from the intent PopupAd sent. */
    PopupAdActivity adActivity() throws Exception {
        Wait.until("ad activity started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PopupAdActivity.class.getName(), intent.getComponent().getClassName());
        adController = Robolectric.buildActivity(PopupAdActivity.class, intent).setup();
        return adController.get();
    }

    JSONObject lastBid() throws Exception {
        List<StubServer.Request> bids = server.requests("/2/bid");
        return new JSONObject(bids.get(bids.size() - 1).body);
    }
}
