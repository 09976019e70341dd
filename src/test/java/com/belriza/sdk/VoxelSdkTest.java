/*
 * Exercises VoxelSDK's top-level life cycle. Calls before initialize throw. initialize measures
 * latency to the datacenter the server advertises and caches the static assets. Connectivity
 * broadcasts re-check reachability. prepareCampaign queues a static campaign only once its icon
 * and creatives are cached, and AssetManager reports each fetch through a FetchListener. One test
 * uses Wait.hold to run background tasks in a chosen order, and another forces a collection to
 * check that the pending campaign survives while its downloads run.
 */
package com.belriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.exceptions.UninitializedException;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class VoxelSdkTest extends VoxelTestBase {

    /** Held here: AssetManager keeps its listeners weakly. */
    final List<AssetManager.FetchItem> done = new ArrayList<AssetManager.FetchItem>();
    /**
     * Appends each finished FetchItem, so done is indexed by completion order.
     */
    final AssetManager.FetchListener fetched = (success, item) -> done.add(item);

    @Test
    public void callsBeforeInitializeThrow() {
        assertFalse(VoxelSDK.isInitialized());
        try {
            // Both entry points throw UninitializedException before initialize.
            VoxelSDK.canRunSession();
            fail();
        } catch (UninitializedException expected) {
        }
        try {
            VoxelSDK.createSessionDialog(activity, 1);
            fail();
        } catch (UninitializedException expected) {
        }
    }

    @Test
    public void initializeFindsBestDatacenterAndCachesAssets() throws Exception {
        initialize();
        // "dc-local" is the only datacenter the server reports.
        assertEquals("[dc-local]", VoxelSDK.getConnectionMonitor().getBestDatacenters().toString());
        assertTrue(VoxelSDK.getConnectionMonitor().getMinimumLatency() >= 1);
        assertTrue(VoxelSDK.canRunSession());
        assertTrue(VoxelSDK.canDisplayAd());
        // The test machines request carries the app token.
        assertEquals(TOKEN, server.requests("/v1/test_machines").get(0).params.get("token"));
    }

    @Test
    public void noReflectorMeansNoSession() throws Exception {
        // With no datacenter set on the server, initialize finishes but neither sessions nor ads
        // become possible.
        server.datacenter = null;
        VoxelSDK.initialize(activity, TOKEN, SECRET);
        Wait.settled();
        assertFalse("test machines asked", server.requests("/v1/test_machines").isEmpty());
        assertFalse(VoxelSDK.canRunSession());
        assertFalse(VoxelSDK.canDisplayAd());
    }

    @Test
    public void networkChangesRecheckConnectivity() throws Exception {
        initialize();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes isConnectable false after the broadcast; a connected Wi-Fi
        // network restores it.
        shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("disconnect seen", () -> !VoxelSDK.getConnectionMonitor().isConnectable());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Wait.until("reconnect seen", () -> VoxelSDK.getConnectionMonitor().isConnectable());
    }

    @Test
    public void prepareCampaignQueuesStaticCampaignOnceAllAssetsAreCached() throws Exception {
        initialize();
        Wait.settled();
        serve(campaign(42, 1));
        VoxelSDK.prepareCampaign(42);
        Wait.until("campaign queued", () -> VoxelSDK.getAdManager().hasAd());

        CampaignInfo info = VoxelSDK.getAdManager().getNextAd();
        assertEquals(42, info.getCampaignId());
        // prepareCampaign asks /v1/ads/next for that campaign id.
        assertTrue(server.requests("/v1/ads/next").toString().contains("campaign_id=42"));
        assertNotNull(VoxelSDK.getAssetManager().getCachedFile(info.getAppInfo().getIcon().getAssetKey()));
        assertEquals(2, info.getCreatives().size());
        for (CampaignInfo.Creative creative : info.getCreatives()) {
            assertTrue(creative.isCached());
            assertNotNull(VoxelSDK.getAssetManager().getCachedFile(creative.getAssetKey()));
        }
        Wait.settled();
        // Drains the queue after later work settles; the same CampaignInfo must not turn up again.
        while (VoxelSDK.getAdManager().hasAd()) {
            assertNotSame("queued twice", info, VoxelSDK.getAdManager().getNextAd());
        }
    }

    @Test
    public void campaignSurvivesACollectionWhileItsAssetsDownload() throws Exception {
        initialize();
        Wait.settled();
        serve(campaign(42, 1));
        VoxelSDK.prepareCampaign(42);
        // Once the queued tasks have run, collections are forced until a fresh weak probe is
        // cleared, proving a collection happened mid-download.
        Wait.tasksDone();
        WeakReference<Object> probe = new WeakReference<Object>(new Object());
        for (int i = 0; i < 100 && probe.get() != null; i++) {
            System.gc();
        }
        assertNull("collected", probe.get());
        Wait.settled();
        // The campaign is still found after its downloads finish.
        assertNotNull(VoxelSDK.getAdManager().getCampaignById(42, false));
    }

    @Test
    public void staticCampaignIsQueuedOnceWhicheverDownloadFinishesLast() throws Exception {
        initialize();
        Wait.settled();
        serve(campaign(42, 1));
        // the connectivity check and the ad request run, then the downloads run last first
        List<Runnable> held = Wait.hold();
        VoxelSDK.prepareCampaign(42);
        // The first two held tasks are run in their original order.
        held.remove(0).run();
        held.remove(0).run();
        assertEquals("icon and two creatives", 3, held.size());
        while (!held.isEmpty()) {
            // The three downloads run from the last one held to the first.
            held.remove(held.size() - 1).run();
        }
        Wait.release();
        Wait.settled();
        // A lookup with true takes the campaign out, so a second non-null result would mean it was
        // queued twice.
        assertNotNull(VoxelSDK.getAdManager().getCampaignById(42, true));
        assertNull("queued twice", VoxelSDK.getAdManager().getCampaignById(42, true));
    }

    @Test
    public void assetFetchesReportTheirFileKeepNoPartialOneAndFreeTheirConnection() throws Exception {
        initialize();
        Wait.settled();
        AssetManager assets = VoxelSDK.getAssetManager();
        // The first static asset is fetched again from its remote URL.
        String key = StaticAsset.values()[0].getAssetKey();
        assets.fetchItem(key, StaticAsset.values()[0].getRemoteURL(), null, fetched);
        Wait.until("fresh copy", () -> done.size() == 1);
        assertTrue(done.get(0).isSuccess());
        // The reported path is the file that ends up cached under the key.
        assertEquals(assets.getCachedFile(key), done.get(0).getPath());

        // a body that breaks off after its first chunk
        ServerSocket broken = new ServerSocket(0);
        // Reads the request, sends a chunked response with one good 5-byte chunk and then the
        // invalid size line "zz", and closes.
        new Thread(() -> {
            try (Socket socket = broken.accept()) {
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\nzz\r\n".getBytes("UTF-8"));
                out.flush();
            } catch (Exception ignored) {
            }
        }).start();
        assets.fetchItem("broken.png", "http://localhost:" + broken.getLocalPort() + "/broken.png", null, fetched);
        Wait.until("broken download", () -> done.size() == 2);
        broken.close();
        // The broken body fails, and no file is cached under its key.
        assertFalse(done.get(1).isSuccess());
        assertNull("partial file cached", assets.getCachedFile("broken.png"));

        // files the asset store does not have: each answer is read, so no download waits for a connection
        for (int i = 0; i < 3; i++) {
            assets.fetchItem("missing" + i, ASSETS + "missing" + i + ".png", null, fetched);
        }
        // 5 reports in all: the two earlier fetches plus the three missing files.
        Wait.until("missing files", () -> done.size() == 5);
        assertFalse(done.get(4).isSuccess());
    }
}
