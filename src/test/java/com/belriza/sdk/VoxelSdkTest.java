package com.belriza.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.exceptions.UninitializedException;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class VoxelSdkTest extends VoxelTestBase {

    @Test
    public void callsBeforeInitializeThrow() {
        assertFalse(VoxelSDK.isInitialized());
        try {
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
        assertEquals("[dc-local]", VoxelSDK.getConnectionMonitor().getBestDatacenters().toString());
        assertTrue(VoxelSDK.getConnectionMonitor().getMinimumLatency() >= 1);
        assertTrue(VoxelSDK.canRunSession());
        assertTrue(VoxelSDK.canDisplayAd());
        assertEquals(TOKEN, server.requests("/v1/test_machines").get(0).params.get("token"));
    }

    @Test
    public void noReflectorMeansNoSession() throws Exception {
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
        assertTrue(server.requests("/v1/ads/next").toString().contains("campaign_id=42"));
        assertNotNull(VoxelSDK.getAssetManager().getCachedFile(info.getAppInfo().getIcon().getAssetKey()));
        assertEquals(2, info.getCreatives().size());
        for (CampaignInfo.Creative creative : info.getCreatives()) {
            assertTrue(creative.isCached());
            assertNotNull(VoxelSDK.getAssetManager().getCachedFile(creative.getAssetKey()));
        }
        Wait.settled();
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
        Wait.tasksDone();
        WeakReference<Object> probe = new WeakReference<Object>(new Object());
        for (int i = 0; i < 100 && probe.get() != null; i++) {
            System.gc();
        }
        assertNull("collected", probe.get());
        Wait.settled();
        assertNotNull(VoxelSDK.getAdManager().getCampaignById(42, false));
    }
}
