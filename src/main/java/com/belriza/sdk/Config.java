package com.belriza.sdk;

import android.content.res.Resources;

public class Config {

    public enum Orientation {
        PORTRAIT,
        LANDSCAPE
    }

    /**
     * A screen whose smallest side is at least 600dp is a tablet.
     */
    public static VoxelAppConfig.FormFactor getDeviceType() {
        int smallestWidthDp = Resources.getSystem().getConfiguration().smallestScreenWidthDp;
        return smallestWidthDp >= 600 ? VoxelAppConfig.FormFactor.TABLET : VoxelAppConfig.FormFactor.PHONE;
    }

    /**
     * The device type as sent with events: "phone" or "tablet".
     */
    public static String getFormFactor() {
        return getDeviceType().toString().toLowerCase();
    }
}
