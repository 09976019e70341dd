/*
 * Each constant names a PNG file loaded from the classpath beside this enum and decoded into a
 * BitmapDrawable tied to the caller's resources.
 */
package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images the popup ad draws around and over its content, shipped as PNG files beside this class.
 */
public enum Drawables {
    FRAME_LANDSCAPE("frame_landscape.png"),
    FRAME_PORTRAIT("frame_portrait.png"),
    FRAME_SMALL_LANDSCAPE("frame_small_landscape.png"),
    FRAME_SMALL_PORTRAIT("frame_small_portrait.png"),
    CLOSE_BUTTON_SMALL("close_button_small.png");

    private final String fileName;

    private Drawables(String fileName) {
        this.fileName = fileName;
    }

    public BitmapDrawable decodeImage(Context context) {
        // A relative name resolves against this enum's package.
        InputStream input = Drawables.class.getResourceAsStream(fileName);
        try {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(input));
        } finally {
            // The stream is closed whether or not decoding succeeds, and any error from close is
            // ignored.
            try {
                input.close();
            } catch (IOException ignore) {
            }
        }
    }
}
