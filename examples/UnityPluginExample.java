/*
 * Calls the plugin's static API in the order a game script would. presentAd is first called before
 * any ad exists. The script then names the callback handler, creates a popup ad bound to the
 * activity, sets targeting and test mode, and waits only for the bid request before presenting.
 * The started intent builds the PopupAdActivity, whose view 259 is clicked and the looper idled.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tordetec.appsponsorsdk.PopupAdActivity;
import com.tordetec.unity.TordeTecPlugin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.StubServer;
import support.Wait;

/**
 * Unity's part: the static calls a Unity script makes through the plugin. The UnityPlayer
 * stand-in prints each message Unity would deliver to the "AdHandler" object.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.get();
        // The bid file is stored as raw text without parsing.
        server.bidResponse = new String(Files.readAllBytes(Paths.get("examples/data/popup-bid.json")), "UTF-8");
        Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();

        System.out.println("[unity] presentAd before createPopupAd (only logs)");
        TordeTecPlugin.presentAd();
        TordeTecPlugin.setCallbackHandlerName("AdHandler");
        TordeTecPlugin.createPopupAd(unityActivity, "unity-zone");
        TordeTecPlugin.setGender("m");
        TordeTecPlugin.setYob("1988");
        TordeTecPlugin.testMode(true);
        // Waits only for the bid request to be recorded, not for any caching callback.
        Wait.until("bid", () -> !server.requests("/2/bid").isEmpty());
        TordeTecPlugin.presentAd();
        Wait.until("ad activity", () -> shadowOf(unityActivity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(unityActivity).getNextStartedActivityForResult().intent;
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();
        System.out.println("[unity] the player closes the ad");
        popup.findViewById(259).performClick();
        // Lets main-thread work posted by the click run before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
