/*
 * Gives typed access to a create-session reply. The constructor captures the response's data
 * object, and each getter reads from it. The app and campaign sub-objects are wrapped in new model
 * objects on each call, or null when the key is absent.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class CreateSessionResponse {
    private JSONWrapper data;

    private ServerResponse response;

    public CreateSessionResponse(ServerResponse response) {
        this.response = response;
        this.data = response.getData();
    }

    public AppInfo getAppInfo() {
        JSONWrapper appData = data.getObject("app");
        return appData == null ? null : new AppInfo(appData);
    }

    public CampaignInfo getCampaignInfo() {
        JSONWrapper campaignData = data.getObject("campaign");
        return campaignData == null ? null : new CampaignInfo(campaignData);
    }

    public String getEndUserId() {
        return data.getString("end_user_id");
    }

    public String getHost() {
        return data.getString("host");
    }

    public ServerResponse getResponse() {
        return response;
    }

    public long getSessionId() {
        return data.getLong("session_id");
    }

    public String getSessionToken() {
        return data.getString("session_token");
    }

    public int getStartPort() {
        return data.getInt("start_port");
    }

    public boolean isSuccess() {
        // Counts as successful only when a response exists and its status code is exactly 200.
        return response == null ? false : response.isSuccess();
    }
}
