/*
 * Drives VoxelAppView against the local StubServer. Configuring and starting the view requests a
 * session, connects to the VM socket, and streams touches there as JSON lines. Start, finish or
 * failure is reported both to SessionListeners and to the API's metrics and events endpoints.
 * Recorder writes each callback into sessionCalls, and tests poll that list with Wait.until
 * because the work runs on background threads. Other tests cover start without a config, a removed
 * listener, a refused VM port, and restarting after a refused, stopped or surface-destroyed
 * session, calling setAppConfig again before each restart.
 */
package com.belriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class VoxelAppViewTest extends VoxelTestBase {

    /**
     * One string per listener callback, in arrival order, shared by Recorder and the test bodies.
     */
    final List<String> sessionCalls = new ArrayList<String>();

    class Recorder implements SessionListener {
        public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
            // With the base's 720 by 1280 stream and campaign 50 this records "started 720x1280
            // 50".
            sessionCalls.add("started " + appInfo.getWidth() + "x" + appInfo.getHeight() + " " + campaignInfo.getCampaignId());
        }

        public void onSessionFinished(int elapsedSeconds) {
            sessionCalls.add("finished");
        }

        public void onSessionFailed(int errorCode, String message) {
            sessionCalls.add("failed " + errorCode);
        }
    }

    /** Held here: the player keeps its listeners weakly. */
    final Recorder recorder = new Recorder();

    /**
     * The campaign is served before initialize, and the view is attached so its surface exists.
     * The listener goes on before start so the start callback cannot be missed.
     */
    VoxelAppView startView(long campaignId) throws Exception {
        serve(campaign(campaignId, 0));
        initialize();
        VoxelAppView view = new VoxelAppView(activity);
        activity.setContentView(view);
        view.setAppConfig((int) campaignId);
        view.addSessionListener(recorder);
        view.start();
        return view;
    }

    /**
     * A single-pointer event at (100, 200) whose down time and event time are both now.
     */
    static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 200, 0));
    }

    @Test
    public void startWithoutConfigThrows() throws Exception {
        initialize();
        try {
            // No setAppConfig was called, so start must throw IllegalStateException.
            new VoxelAppView(activity).start();
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void sessionStreamsTouchesAndReportsItsEnd() throws Exception {
        VoxelAppView view = startView(50);
        Wait.until("started", () -> !sessionCalls.isEmpty());
        assertEquals("started 720x1280 50", sessionCalls.get(0));
        assertEquals(VoxelAppView.State.STARTED, view.getState());
        // The VM's first line carries the session token, before any touch is sent.
        assertTrue(server.vmLines.get(0).contains("\"session_token\""));

        View surface = view.getChildAt(0);
        touch(surface, MotionEvent.ACTION_DOWN);
        touch(surface, MotionEvent.ACTION_UP);
        // Three lines: the token line, the down and the up.
        Wait.until("events at the VM", () -> server.vmLines.size() == 3);
        // Touch messages are numbered from 1; the down has touch type 0 and the up has type 2.
        assertTrue(server.vmLines.get(1), server.vmLines.get(1).matches("\\{\"type\":0,\"sequence\":1,\"ack\":true,\"touches\":\\[\\{\"index\":0,\"type\":0,.*"));
        assertTrue(server.vmLines.get(2), server.vmLines.get(2).matches("\\{\"type\":0,\"sequence\":2,\"ack\":true,\"touches\":\\[\\{\"index\":0,\"type\":2,.*"));

        view.stop();
        Wait.until("finished", () -> sessionCalls.contains("finished"));
        assertEquals(VoxelAppView.State.STOPPED, view.getState());
        // Metrics are posted twice; the second post carries success=true and the API connect-delay
        // stat.
        Wait.until("metrics", () -> server.requests("/v1/sessions/1/metrics").size() == 2);
        StubServer.Request metrics = server.requests("/v1/sessions/1/metrics").get(1);
        assertEquals("true", metrics.params.get("success"));
        assertNotNull(metrics.params.get("stats[connect_delay_api]"));
        Wait.until("session events", () -> server.requests("/v1/sessions/1/events").toString().contains("session finished after"));
    }

    @Test
    public void removedListenerHearsNothing() throws Exception {
        serve(campaign(51, 0));
        initialize();
        VoxelAppView view = new VoxelAppView(activity);
        // The listener is removed before start, so the session runs with no one recording.
        view.addSessionListener(recorder);
        view.removeSessionListener(recorder);
        view.setAppConfig(51);
        view.start();
        // The API's "session started" event shows the first frame arrived even though sessionCalls
        // stays empty.
        waitForSessionStart(server);
        assertTrue(sessionCalls.toString(), sessionCalls.isEmpty());
    }

    @Test
    public void refusedVmFailsTheSessionAndStatsKeepTheDevice() throws Exception {
        // Binding an ephemeral port and closing it leaves a port that refuses connections, which
        // becomes the VM port.
        ServerSocket closed = new ServerSocket(0);
        server.sessionPort = closed.getLocalPort();
        closed.close();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the failed session's metrics still carry the device name but no
        // connectivity stat.
        shadowOf(cm).setActiveNetworkInfo(null);
        startView(52);
        Wait.until("failed", () -> !sessionCalls.isEmpty());
        // The failure code is the ordinal of WEBSOCKET_CONNECT.
        assertEquals("failed " + PlayerEngine.ErrorCode.WEBSOCKET_CONNECT.ordinal(), sessionCalls.get(0));
        Wait.until("metrics", () -> !server.requests("/v1/sessions/1/metrics").isEmpty());
        StubServer.Request metrics = server.requests("/v1/sessions/1/metrics").get(0);
        assertEquals("false", metrics.params.get("success"));
        assertNotNull(metrics.params.get("stats[device_name]"));
        assertNull(metrics.params.get("stats[connectivity]"));
    }

    @Test
    public void refusedOrStoppedSessionRequestLeavesTheViewStartable() throws Exception {
        initialize();
        VoxelAppView view = new VoxelAppView(activity);
        // Campaign 53 is not served yet, so the session request fails and the view ends FAILED.
        view.setAppConfig(53);
        view.start();
        Wait.settled();
        assertEquals("no such campaign", VoxelAppView.State.FAILED, view.getState());

        serve(campaign(53, 0));
        view.setAppConfig(53);
        // Stopping right after start, before the session is granted, must leave the view STOPPED
        // rather than stuck.
        view.start();
        view.stop();
        Wait.settled();
        assertEquals(VoxelAppView.State.STOPPED, view.getState());

        view.setAppConfig(53);
        view.start();
        Wait.until("granted", () -> view.getState() == VoxelAppView.State.STARTED);
        // A single VM line shows the stopped request never opened its own connection.
        Wait.until("one VM connection", () -> server.vmLines.size() == 1);
    }

    @Test
    public void viewStartsAgainAfterItsSurfaceIsDestroyedWithAFingerDown() throws Exception {
        VoxelAppView view = startView(54);
        Wait.until("started", () -> !sessionCalls.isEmpty());
        SurfaceView surface = (SurfaceView) view.getChildAt(0);
        // Pointer id 1 rather than 0, left down when the surface goes away.
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.id = 1;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[] {finger}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, 0));

        // Destroying the surface stops the view directly, without a call to stop.
        view.surfaceDestroyed(surface.getHolder());
        assertEquals(VoxelAppView.State.STOPPED, view.getState());
        view.setAppConfig(54);
        view.start();
        Wait.until("granted again", () -> view.getState() == VoxelAppView.State.STARTED);
        // The first touch after the restart must not trip over the finger left down before.
        touch(surface, MotionEvent.ACTION_DOWN);
    }
}
