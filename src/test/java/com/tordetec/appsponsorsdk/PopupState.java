package com.tordetec.appsponsorsdk;

import java.lang.reflect.Field;

/**
 * Clears what PopupAd keeps in static fields, so each test starts as a fresh app would.
 */
public class PopupState {
    public static void reset() throws Exception {
        Field cached = PopupAd.class.getDeclaredField("cachedResponse");
        cached.setAccessible(true);
        cached.set(null, null);
        PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
        PopupAd.autoDisplay = false;
        PopupAd.popupAdListener = null;
        PopupAd.adImageMap = null;
    }
}
