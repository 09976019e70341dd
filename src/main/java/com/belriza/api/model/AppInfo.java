/*
 * Wraps an app's JSON object, and each getter reads its key from that object on every call. Height
 * and width do not come from the JSON; they are plain fields that callers set.
 */
package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

public class AppInfo {

    private JSONWrapper mData;
    
    private int height;
    
    private int width;
    
    public AppInfo(JSONWrapper data) {
        mData = data;
    }

    public String getBundleId() {
        return mData.getString("bundle_id");
    }

    public int getHeight() {
        return height;
    }

    public AppIcon getIcon() {
        JSONWrapper iconData = mData.getObject("icon");
        if (iconData == null) {
            return null;
        }
        AppIcon icon = new AppIcon(iconData);
        // The icon is given this app's id, taken from the "id" key.
        icon.appId = getId();
        return icon;
    }

    public long getId() {
        return mData.getLong("id");
    }

    public String getName() {
        return mData.getString("name");
    }

    public int getOrientation() {
        return mData.getInt("orientation", 0);
    }

    public int getWidth() {
        return width;
    }

    public boolean isLandscape() {
        int orientation = getOrientation();
        // Only 0 and 180 count as portrait, so 90 or 270 means landscape. A missing key defaults
        // to 0, which is portrait.
        return orientation != 0 && orientation != 180;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean usesAccelerometer() {
        return mData.getBoolean("uses_accelerometer", false);
    }

    public boolean usesMultiTouch() {
        return mData.getBoolean("uses_multi_touch", false);
    }
}
