package com.belriza.sdk;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;
import support.Wait;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        VoxelSDK.reset();
    }

    @Test
    public void initializes() throws Exception {
        server.secret = "s3cret";
        server.datacenter = "dc-local";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VoxelSDK.initialize(activity, "tok", "s3cret");
        Wait.until("connectable", () -> VoxelSDK.getConnectionMonitor().isConnectable());
        System.out.println(VoxelSDK.getConnectionMonitor().getBestDatacenters());
        Wait.until("assets", () -> VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey()) != null);
        System.out.println(server.requests);
    }
}
