/*
 * Tests ApiClient against StubServer. setUp resets VoxelState and gives the client its credentials
 * and request metadata. It also registers campaign 7 with duration 12 and app 70 named Seven. The
 * tests check three things. Ad reads must carry the metadata, an unregistered campaign must give
 * null, and test machines and sessions must parse. Session events, metrics and events must reach
 * the stub with flattened parameters, and a wrong session token or secret must be refused.
 */
package com.belriza.api;

import static org.junit.Assert.*;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.VoxelAppConfig;
import com.belriza.sdk.VoxelState;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    StubServer server;
    /**
     * JUnit creates a new test instance per test method, so each test gets a fresh client.
     */
    ApiClient client = new ApiClient();

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        VoxelState.reset();
        // The server's secret matches the client's, so signatures verify; badSignatureIsRefused
        // changes only the client side.
        server.secret = "secret";
        client.setToken("token");
        client.setSecretKey("secret");
        client.setDeviceId("device-1");
        client.setVersion("9.9");
        client.setBundleId("com.example.app");
        server.campaigns.put(7L, new JSONObject().put("campaign_id", 7).put("duration", 12)
                .put("app", new JSONObject().put("id", 70).put("name", "Seven")));
    }

    @Test
    public void readsAdsMachinesAndSessions() throws Exception {
        CampaignInfo ad = client.requestAd(new HashMap<String, Object>());
        assertEquals(7, ad.getCampaignId());
        assertEquals(12, ad.getDuration());
        StubServer.Request request = server.requests("/v1/ads/next").get(0);
        assertEquals("device-1", request.params.get("device_id"));
        assertEquals("9.9", request.params.get("version"));
        assertEquals("com.example.app", request.params.get("bundle_id"));
        // Campaign 8 is not registered, and requestAd maps that answer to null.
        assertNull(client.requestAd(Collections.<String, Object>singletonMap("campaign_id", 8L)));

        server.datacenter = "eu-1";
        TestMachinesResponse machines = client.getTestMachines();
        assertEquals("eu-1", machines.getTestMachines().get(0).getDatacenter());
        // Only a positive port is checked, not a specific value.
        assertTrue(machines.getTestMachines().get(0).getPort() > 0);

        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(7);
        config.setDatacenters(Arrays.asList("eu-1", "us-2"));
        CreateSessionResponse session = client.createSession(config);
        assertTrue(session.isSuccess());
        // The session's start port must be the stub's VM port.
        assertEquals(server.vmPort(), session.getStartPort());
        assertEquals("Seven", session.getAppInfo().getName());
        assertEquals(7, session.getCampaignInfo().getCampaignId());
        assertNotNull(session.getSessionToken());
        // The list is sent as a datacenters[] parameter, which the stub records as comma-joined
        // values.
        assertEquals("eu-1,us-2", server.requests("/v1/sessions").get(0).params.get("datacenters[]"));
    }

    @Test
    public void sendsEventsAndMetricsOfASession() throws Exception {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(7);
        CreateSessionResponse session = client.createSession(config);
        String path = "/v1/sessions/" + session.getSessionId();

        client.logSessionEvent(session.getSessionId(), session.getSessionToken(), Collections.<String, Object>singletonMap("name", "connected"));
        assertEquals("connected", server.requests(path + "/events").get(0).params.get("name"));
        Map<String, Object> stats = new HashMap<String, Object>();
        stats.put("device_name", "phone");
        client.updateSessionMetrics(session.getSessionId(), session.getSessionToken(), true, stats);
        // The nested stats map is flattened into stats[key] parameters.
        assertEquals("phone", server.requests(path + "/metrics").get(0).params.get("stats[device_name]"));
        client.reportEvent(Collections.<String, Object>singletonMap("event", "will_play"));
        // Matched through the request list's string form containing event=will_play.
        assertTrue(server.requests("/v1/events").toString().contains("event=will_play"));

        try {
            // A wrong session token gets a non-success status, which updateSessionMetrics turns
            // into an IOException; logSessionEvent and reportEvent would only log it.
            client.updateSessionMetrics(session.getSessionId(), "stolen", true, stats);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        client.setSecretKey("wrong");
        // With the wrong key, requestAd gives null rather than throwing, because any non-success
        // status counts as no ad.
        assertNull(client.requestAd(new HashMap<String, Object>()));
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(7);
        CreateSessionResponse session = client.createSession(config);
        // createSession does not check the status, so the 403 is read from the wrapped response.
        assertEquals(403, session.getResponse().getStatusCode());
    }
}
