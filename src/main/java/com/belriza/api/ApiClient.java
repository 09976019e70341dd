package com.belriza.api;

import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.api.model.ServerResponse;
import com.belriza.api.model.TestMachinesResponse;
import com.belriza.sdk.Config;
import com.belriza.sdk.VoxelAppConfig;

import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the Voxel API. Every call is an HTTPS request to BASE_URL + path whose query is signed
 * by AuthHelper and carries device_id, version and bundle_id; reads are GETs, writes are POSTs
 * with an empty body. Each answer is a JSON object:
 * <ul>
 * <li>GET PATH_AD [campaign_id]: 200 with the campaign (CampaignInfo's fields), anything else for
 * no ad.</li>
 * <li>GET PATH_TEST_MACHINES: {"datacenter": [{"host": ..., "port": ...}], ...}</li>
 * <li>POST PATH_SESSIONS [campaign_id, app_id, end_user_id, datacenters[], display_playback,
 * record_touch_event, save_app_data, form_factor]: {"session_id", "session_token", "host",
 * "start_port", "end_user_id", "app": {...}, "campaign": {...}}</li>
 * <li>POST PATH_SESSIONS/{id}/events [session_token, source, source_time, name]</li>
 * <li>POST PATH_SESSIONS/{id}/metrics [session_token, success, stats[name]]</li>
 * <li>POST PATH_EVENTS [event, campaign_id, form_factor, ...]</li>
 * </ul>
 */
public class ApiClient implements ApiKeystore {

    private static final String TAG = ApiClient.class.getSimpleName();

    public static final String BASE_URL = "https://api.voxel.example";
    public static final String PATH_AD = "/v1/ads/next";
    public static final String PATH_TEST_MACHINES = "/v1/test_machines";
    public static final String PATH_SESSIONS = "/v1/sessions";
    public static final String PATH_EVENTS = "/v1/events";

    private String bundleId;
    private String deviceId;
    private HttpClient httpClient;
    private String secretKey;
    private String token;
    private String version;

    public CreateSessionResponse createSession(VoxelAppConfig config) throws IOException {
        Map<String, Object> args = new HashMap<String, Object>();
        if (config.hasCampaignId()) {
            args.put("campaign_id", config.getCampaignId());
        }
        args.put("app_id", config.getAppId());
        args.put("end_user_id", config.getEndUserId());
        args.put("datacenters", config.getDatacenters());
        if (config.hasDisplayPlayback()) {
            args.put("display_playback", config.getDisplayPlayback());
        }
        if (config.hasRecordTouchEvent()) {
            args.put("record_touch_event", config.getRecordTouchEvent());
        }
        if (config.hasSaveAppData()) {
            args.put("save_app_data", config.getSaveAppData());
        }
        VoxelAppConfig.FormFactor formFactor = config.getFormFactor();
        args.put("form_factor", formFactor != null ? formFactor.toString().toLowerCase() : Config.getFormFactor());
        return new CreateSessionResponse(execute(false, PATH_SESSIONS, args));
    }

    /**
     * One client for the whole process; its connection manager is safe to share across threads.
     */
    public synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params,
                    client.getConnectionManager().getSchemeRegistry());
            httpClient = new DefaultHttpClient(manager, params);
        }
        return httpClient;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    public TestMachinesResponse getTestMachines() throws IOException {
        return new TestMachinesResponse(execute(true, PATH_TEST_MACHINES, null));
    }

    @Override
    public String getToken() {
        return token;
    }

    /**
     * Failures are logged, not thrown: session events are best effort.
     */
    public void logSessionEvent(long sessionId, String sessionToken, Map<String, Object> eventInfo) {
        Map<String, Object> args = new HashMap<String, Object>(eventInfo);
        args.put("session_token", sessionToken);
        try {
            execute(false, PATH_SESSIONS + "/" + sessionId + "/events", args);
        } catch (IOException e) {
            Log.w(TAG, "Could not log session event", e);
        }
    }

    /**
     * Failures are logged, not thrown.
     */
    public void reportEvent(Map<String, Object> data) {
        try {
            execute(false, PATH_EVENTS, data);
        } catch (IOException e) {
            Log.w(TAG, "Could not report event", e);
        }
    }

    /**
     * @return the campaign to show, or null when the server has none
     */
    public CampaignInfo requestAd(Map<String, Object> params) throws IOException {
        ServerResponse response = execute(true, PATH_AD, params);
        if (!response.isSuccess() || response.getData().getLong("campaign_id") == 0) {
            return null;
        }
        return new CampaignInfo(response.getData());
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void updateSessionMetrics(long sessionId, String sessionToken, boolean success, Map<String, Object> stats) throws IOException {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("session_token", sessionToken);
        args.put("success", success);
        args.put("stats", stats);
        ServerResponse response = execute(false, PATH_SESSIONS + "/" + sessionId + "/metrics", args);
        if (!response.isSuccess()) {
            throw new IOException("Metrics refused with status " + response.getStatusCode());
        }
    }

    /**
     * Signs and sends one request. An answer that is not JSON counts as an I/O failure.
     */
    private ServerResponse execute(boolean get, String path, Map<String, Object> params) throws IOException {
        Map<String, Object> args = new HashMap<String, Object>();
        if (params != null) {
            args.putAll(params);
        }
        args.put("device_id", deviceId);
        args.put("version", version);
        args.put("bundle_id", bundleId);

        String url = AuthHelper.getSignedUrl(this, BASE_URL, path, args);
        HttpUriRequest request = get ? new HttpGet(url) : new HttpPost(url);
        HttpResponse response = getHttpClient().execute(request);
        HttpEntity entity = response.getEntity();
        String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
        try {
            JSONObject json = body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
            return new ServerResponse(response.getStatusLine().getStatusCode(), json);
        } catch (JSONException e) {
            throw new IOException("Invalid response from " + path + ": " + body);
        }
    }
}
