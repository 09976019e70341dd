/*
 * Passes each call unchanged to android.util.Base64, so flags and output are the platform's own.
 */
package com.tordetec.appsponsorsdk.utils;

/**
 * Base64 with Android's flags (android.util.Base64.DEFAULT, NO_WRAP, URL_SAFE, ...).
 */
public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
