package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppIcon {

    /**
     * Set by AppInfo.getIcon from the owning app's id.
     */
    long appId;

    private JSONWrapper mData;

    public AppIcon(JSONWrapper data) {
        mData = data;
    }

    /**
     * One cache key per app, for example "app_7_icon".
     */
    public String getAssetKey() {
        return String.format("app_%d_icon", appId);
    }

    public String getURL() {
        return mData.getString("url");
    }
}
