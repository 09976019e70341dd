/*
 * Drives TordeTecPlugin's static calls as a game engine would: they all go to the one PopupAd made
 * by createPopupAd. Its listener events come back as UnitySendMessage lines, which the test reads
 * from System.out. Calls made before createPopupAd send no bid, and settings made later ride on
 * the next bid.
 */
package com.tordetec.unity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belriza.sdk.VoxelState;
import com.tordetec.appsponsorsdk.PopupState;
import com.tordetec.appsponsorsdk.PopupAdActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class TordeTecPluginTest {

    /**
     * Collects everything printed while a test runs; autoflush on the PrintStream makes each
     * message visible at once.
     */
    final ByteArrayOutputStream unity = new ByteArrayOutputStream();
    PrintStream out;
    StubServer server;

    @Before
    public void setUp() throws Exception {
        Wait.countTasks();
        server = StubServer.get();
        VoxelState.reset();
        // The plugin keeps its instance in a static field, and clearing it by reflection stops an
        // earlier test's PopupAd from taking these calls.
        Field instance = TordeTecPlugin.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        PopupState.reset();
        out = System.out;
        System.setOut(new PrintStream(unity, true));
    }

    @After
    public void tearDown() throws Exception {
        // stdout is restored before settling, so output from leftover work goes to the console
        // rather than this test's buffer.
        System.setOut(out);
        Wait.settled();
    }

    String delivered() {
        return unity.toString();
    }

    @Test
    public void unityCallsReachOnePopupAdAndItsEventsReachTheHandler() throws Exception {
        // Before createPopupAd there is no ad: these calls send no bid and do not throw.
        TordeTecPlugin.presentAd();
        TordeTecPlugin.setCity("Oslo");
        assertTrue(server.requests("/2/bid").isEmpty());

        server.bidResponse = new JSONObject().put("html", "<p>ad</p>").put("width", 300).put("height", 250)
                .put("click_url", "https://ads.example/click?ad=1").put("external_args", "{}").toString();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler name is set before createPopupAd, so events from the preload are already
        // addressed to AdHandler.
        TordeTecPlugin.setCallbackHandlerName("AdHandler");
        TordeTecPlugin.createPopupAd(activity, "zone-u");
        TordeTecPlugin.load();
        Wait.settled();
        assertTrue(delivered().contains("UnitySendMessage(AdHandler, OnDidCacheInterstitial, \"\")"));

        TordeTecPlugin.setCity("Oslo");
        TordeTecPlugin.setKeywords("race");
        TordeTecPlugin.testMode(true);
        TordeTecPlugin.devMode(true);
        TordeTecPlugin.presentAd();
        Wait.until("ad activity started", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertTrue(delivered().contains("UnitySendMessage(AdHandler, OnWillAppear, \"\")"));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        // The view with id 259 is the popup's close button, and clicking it delivers the close and
        // disappear events.
        popup.findViewById(259).performClick();
        assertTrue(delivered().contains("UnitySendMessage(AdHandler, OnDidCloseInterstitial, \"\")"));
        assertTrue(delivered().contains("UnitySendMessage(AdHandler, OnWillDisappear, \"\")"));

        TordeTecPlugin.load();
        Wait.until("bid with the settings", () -> server.requests("/2/bid").size() == 2);
        StubServer.Request bid = server.requests("/2/bid").get(1);
        // testMode moved the bid to the test host, and the body carries the city and keywords set
        // above and the zone given to createPopupAd.
        assertEquals("ads-test.example", bid.host);
        JSONObject body = new JSONObject(bid.body);
        assertEquals("Oslo", body.getString("city"));
        assertEquals("race", body.getString("keywords"));
        assertEquals("1", body.getString("test"));
        assertEquals("zone-u", body.getString("zid"));
    }
}
