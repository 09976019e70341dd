/*
 * Shared setup for the Voxel SDK tests. Before each test it resets VoxelSDK, gives StubServer a
 * fixed secret, datacenter and stream size, and builds a fresh activity; after each test it waits
 * until background work settles. Helpers build campaign JSON, register it with the server, and
 * initialize the SDK and wait until it is ready. Others move the main looper's clock, pull the
 * SDK's views out of dialogs, and read back the events the server received.
 */
package com.belriza.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import support.Wait;

/**
 * Starts each Voxel test from a fresh SDK against the stand-in servers, as an app would.
 */
public abstract class VoxelTestBase {
    /**
     * Passed to VoxelSDK.initialize, with the server given the same SECRET in startServer.
     */
    static final String TOKEN = "app-token";
    static final String SECRET = "app-secret";
    /**
     * Prefix of every icon and creative URL that campaign() builds.
     */
    static final String ASSETS = "https://s3-us-west-2.amazonaws.com/creatives/";

    StubServer server;
    Activity activity;

    /**
     * One string per StateListener callback: "started" or "finished <reason>".
     */
    final List<String> calls = new ArrayList<String>();
    /**
     * Returned from onSessionFinished; false unless a test sets it, and then the SDK opens the
     * store itself.
     */
    boolean handleFinish;

    final VoxelAppDialog.StateListener listener = new VoxelAppDialog.StateListener() {
        public void onSessionStarted() {
            calls.add("started");
        }

        public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int secs) {
            calls.add("finished " + reason);
            return handleFinish;
        }
    };

    static void advance(long millis) {
        // Runs the main-looper tasks that fall due within the given time, moving its clock
        // forward.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static ViewGroup content(Dialog dialog) {
        // The first child of the dialog's content frame is the layout the dialog set.
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    static AppDialogView appView(Dialog dialog) {
        return (AppDialogView) content(dialog).getChildAt(0);
    }

    void waitForEvent(String event) throws Exception {
        Wait.until(event, () -> events().contains(event));
    }

    /** The first frame has reached the session's listeners: the view reports it to the API. */
    public static void waitForSessionStart(StubServer server) throws Exception {
        Wait.until("session started", () -> server.requests("/v1/sessions/1/events").toString().contains("session started"));
    }

    @Before
    public void startServer() throws Exception {
        // Started first, before the SDK or the activity can schedule anything.
        Wait.countTasks();
        server = StubServer.get();
        server.secret = SECRET;
        server.datacenter = "dc-local";
        server.streamWidth = 720;
        server.streamHeight = 1280;
        // No SDK state carries over from the previous test.
        VoxelSDK.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The next test starts only once this one's background work has run. */
    @After
    public void settle() throws Exception {
        Wait.settled();
    }

    /** VoxelSDK.initialize, then waits for the latency round and the static assets. */
    void initialize() throws Exception {
        VoxelSDK.initialize(activity, TOKEN, SECRET);
        // isConnectable turns true once the first latency round is done.
        Wait.until("latency round", () -> VoxelSDK.getConnectionMonitor().isConnectable());
        // True only when every StaticAsset has a cached file.
        Wait.until("static assets", () -> {
            for (StaticAsset asset : StaticAsset.values()) {
                if (VoxelSDK.getAssetManager().getCachedFile(asset.getAssetKey()) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    /** A campaign with an app and icon; STATIC ones (preroll 1) get a portrait and a landscape creative. */
    static JSONObject campaign(long id, int prerollType) throws Exception {
        // The app id is the campaign id plus 100, and the bundle id ends with the campaign id: 46
        // gives app 146 and "com.example.game46".
        JSONObject app = new JSONObject().put("id", id + 100).put("name", "Game " + id)
                .put("bundle_id", "com.example.game" + id).put("orientation", 0)
                .put("icon", new JSONObject().put("url", ASSETS + "app_icon.png"));
        JSONObject campaign = new JSONObject().put("campaign_id", id).put("preroll_type", prerollType)
                .put("preroll_close_delay", 2).put("preroll_button", "Play now").put("preroll_description", "Try it")
                .put("duration", 5).put("close_delay", 3).put("app", app);
        // Only preroll type 1 gets creatives; other types have none.
        if (prerollType == 1) {
            campaign.put("creatives", new JSONObject()
                    .put("p", new JSONObject().put("creative_type", "phone_portrait").put("width", 300).put("height", 500)
                            .put("image_url", ASSETS + "creative_portrait.png"))
                    .put("l", new JSONObject().put("creative_type", "phone_landscape").put("width", 500).put("height", 300)
                            .put("image_url", ASSETS + "creative_landscape.png")));
        }
        return campaign;
    }

    void serve(JSONObject campaign) throws Exception {
        // Keyed by campaign_id, so serving the same id again replaces the earlier JSON.
        server.campaigns.put(campaign.getLong("campaign_id"), campaign);
    }

    /** The events reported to the API, as "event:campaign_id". */
    String events() {
        StringBuilder sb = new StringBuilder();
        for (StubServer.Request r : server.requests("/v1/events")) {
            sb.append(r.params.get("event")).append(':').append(r.params.get("campaign_id")).append(' ');
        }
        // Two posts give, for example, "show_interstitial:42 will_play:42"; the trailing space is
        // trimmed.
        return sb.toString().trim();
    }
}
