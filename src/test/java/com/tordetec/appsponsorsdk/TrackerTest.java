/*
 * Checks that Tracker sends each event as a request whose path is the event name, with the
 * device's ANDROID_ID, the user id and every attribute as query parameters. It also checks that a
 * first-install event is sent only once.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends PopupTestBase {

    @Test
    public void eventReachesTheTrackerWithItsAttributes() throws Exception {
        Hashtable<String, String> attrs = new Hashtable<String, String>();
        attrs.put("level", "3");
        Tracker.logEvent(activity, "level_up", "user-7", attrs);
        Wait.until("event tracked", () -> !server.requests("/level_up").isEmpty());
        StubServer.Request event = server.requests("/level_up").get(0);
        // _uh_android_id is the android-1 that PopupTestBase stores as ANDROID_ID, and _uh_ is the
        // user id passed in.
        assertEquals("t.dev02.tracker.example", event.host);
        assertEquals("android-1", event.params.get("_uh_android_id"));
        assertEquals("user-7", event.params.get("_uh_"));
        assertEquals("3", event.params.get("level"));
    }

    @Test
    public void firstInstallIsLoggedOnce() throws Exception {
        Tracker.logOnFirstInstall(activity, "installed");
        Tracker.logOnFirstInstall(activity, "installed");
        // Settling first means the single request is not just the second call still running.
        Wait.settled();
        assertEquals(1, server.requests("/installed").size());
    }
}
