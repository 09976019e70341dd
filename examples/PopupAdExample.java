/*
 * Runs one popup ad through its whole life against StubServer under Robolectric. The bid file
 * becomes the stub's bid response and click target. A targeted PopupAd then loads until its
 * listener reports caching and the static image map is filled. Presenting the ad yields an intent
 * for PopupAdActivity, and a page start in its WebView yields a second, click intent. A second
 * PopupAdActivity built from that intent finishes after starting the store intent. The test then
 * awaits the win request and a Tracker event, each step consuming the intent the previous one
 * produced.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.tordetec.appsponsorsdk.PopupAd;
import com.tordetec.appsponsorsdk.PopupAdActivity;
import com.tordetec.appsponsorsdk.Tracker;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import support.Wait;

/**
 * An app that shows a popup ad with targeting, clicks it through to the store, and tracks an event.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupAdExample {

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.get();
        // The relative path resolves against the working directory, so the test must run from the
        // project root.
        JSONObject bid = new JSONObject(new String(Files.readAllBytes(Paths.get("examples/data/popup-bid.json")), "UTF-8"));
        server.bidResponse = bid.toString();
        // getString throws JSONException if the bid has no click_target.
        server.clickTarget = bid.getString("click_target");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener write a flag that the wait lambda can
        // read, since captured locals must be effectively final.
        final boolean[] cached = new boolean[1];
        PopupAd ad = new PopupAd(activity, "example-zone");
        ad.setCity("Lisbon");
        ad.setKeywords("puzzle,casual");
        ad.setPopupAdListener(new PopupAd.PopupAdListener() {
            public void didFailToLoad(Exception e) {
                System.out.println("[popup] didFailToLoad: " + e.getMessage());
            }

            public void didCacheInterstitial() {
                System.out.println("[popup] didCacheInterstitial");
                cached[0] = true;
            }

            public void willAppear() {
                System.out.println("[popup] willAppear");
            }

            public void didClickInterstitial() {
                System.out.println("[popup] didClickInterstitial");
            }

            public void willDisappear() {
                System.out.println("[popup] willDisappear");
            }

            public void didCloseInterstitial() {
                System.out.println("[popup] didCloseInterstitial");
            }
        });
        // Both conditions must hold, the listener callback and at least one entry in the shared
        // static image map.
        Wait.until("ad cached", () -> cached[0] && PopupAd.adImageMap.size() > 0);
        System.out.println("[popup] bid sent: " + server.requests("/2/bid").get(0).body);

        ad.presentAd();
        // peek leaves the intent queued so the wait can poll; the get on the next line consumes
        // it.
        Wait.until("ad activity", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("[popup] started " + intent.getComponent().getShortClassName());
        PopupAdActivity popup = Robolectric.buildActivity(PopupAdActivity.class, intent).setup().get();

        // the user taps the ad: the web view starts loading its link
        WebView web = (WebView) popup.findViewById(258);
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://ads.example/landing", null);
        // The click produces a further activity start on the popup, and its url extra is the link
        // passed to onPageStarted.
        Intent click = shadowOf(popup).getNextStartedActivity();
        System.out.println("[popup] click opens " + click.getStringExtra("url"));
        PopupAdActivity resolver = Robolectric.buildActivity(PopupAdActivity.class, click).setup().get();
        // Polls until the resolver activity has called finish on itself.
        Wait.until("store opened", resolver::isFinishing);
        System.out.println("[popup] store intent: " + shadowOf(resolver).getNextStartedActivity().getDataString());
        // The win request is polled until the stub has recorded at least one, because it is not
        // yet known to have arrived when the store intent appears.
        Wait.until("win url", () -> !server.requests("/win").isEmpty());
        System.out.println("[popup] win url pinged: " + server.requests("/win").get(0).params);

        Hashtable<String, String> attrs = new Hashtable<String, String>();
        attrs.put("level", "12");
        // Hashtable rejects null keys and values, so every attribute must be non-null.
        Tracker.logEvent(activity, "level_complete", "player-9", attrs);
        Wait.until("tracked", () -> !server.requests("/level_complete").isEmpty());
        StubServer.Request event = server.requests("/level_complete").get(0);
        System.out.println("[popup] tracker got " + event.host + event.path + " " + event.params);
    }
}
