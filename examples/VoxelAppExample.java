/*
 * Runs one interstitial through the SDK against StubServer. A campaign from a JSON file is
 * registered along with the secret, datacenter and stream size, then the SDK is initialized and
 * polled until it can display an ad. Flag arrays set by the state listener mark the session start
 * and finish. The looper is advanced a second at a time, then the test waits for at least four
 * reported events and reads the store intent.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import support.Wait;

/**
 * An app that shows a Voxel interstitial: a static preroll, a tap, the streamed session to its
 * end, then the store.
 */
@RunWith(RobolectricTestRunner.class)
public class VoxelAppExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.get();
        JSONObject campaign = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/data/voxel-campaign.json")), "UTF-8"));
        // Campaigns are keyed by the file's campaign_id, read as a long.
        server.campaigns.put(campaign.getLong("campaign_id"), campaign);
        // Equal to the secret passed to VoxelSDK.initialize; ApiClientTest shows that a mismatched
        // key gets 403.
        server.secret = "example-secret";
        server.datacenter = "local-dc";
        server.streamWidth = 720;
        server.streamHeight = 1280;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoxelSDK.initialize(activity, "example-token", "example-secret");
        Wait.until("canDisplayAd", VoxelSDK::canDisplayAd);
        System.out.println("[voxel] canDisplayAd: true");

        final boolean[] started = new boolean[1];
        final boolean[] finished = new boolean[1];
        VoxelAppDialog.StateListener listener = new VoxelAppDialog.StateListener() {
            public void onSessionStarted() {
                System.out.println("[voxel] session started, streaming from the VM");
                started[0] = true;
            }

            public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int seconds) {
                System.out.println("[voxel] session finished: " + reason);
                finished[0] = true;
                // Returning false leaves the store page to the SDK, which is the intent read at
                // the end.
                return false;
            }
        };
        // displayInterstitial is retried until it returns true.
        Wait.until("an ad is cached", () -> VoxelSDK.displayInterstitial(activity, listener));
        Dialog preroll = ShadowDialog.getLatestDialog();
        System.out.println("[voxel] showing " + preroll.getClass().getSimpleName());

        // the user taps the creative
        ViewGroup root = (ViewGroup) ((ViewGroup) preroll.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(0)).getChildAt(0).performClick();
        System.out.println("[voxel] tapped; now showing " + ShadowDialog.getLatestDialog().getClass().getSimpleName());
        Wait.until("session start", () -> started[0]);

        // the countdown and the postroll run on the app's clock
        for (int second = 0; second < 10 && !finished[0]; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        Wait.until("session end", () -> finished[0]);
        // Waits for at least four, not exactly four, event reports.
        Wait.until("events reported", () -> server.requests("/v1/events").size() >= 4);
        for (StubServer.Request event : server.requests("/v1/events")) {
            System.out.println("[voxel] event reported: " + event.params.get("event") + " campaign " + event.params.get("campaign_id"));
        }
        // Read from the application's shadow, which records activities started through the
        // application context.
        Intent store = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("[voxel] store intent: " + store.getAction() + " " + store.getDataString());
    }
}
