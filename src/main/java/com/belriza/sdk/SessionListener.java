package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

/**
 * Session life cycle callbacks from PlayerEngine, delivered on the main thread.
 */
public interface SessionListener {
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);
    public void onSessionFinished(int elapsedSeconds);
    public void onSessionFailed(int errorCode, String message);
}
