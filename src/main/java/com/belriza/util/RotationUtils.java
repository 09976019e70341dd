/*
 * Keeps view rotation angles within 0 to 359 degrees before they reach View.setRotation.
 */
package com.belriza.util;

import android.view.View;

public class RotationUtils {

    /**
     * Folds any angle into [0, 360): -90 gives 270, 450 gives 90.
     */
    public static int normalizeDegrees(int degrees) {
        int normalized = degrees % 360;
        // Java's % keeps the dividend's sign, so -90 % 360 is -90, and adding 360 gives 270.
        return normalized < 0 ? normalized + 360 : normalized;
    }

    public static void applyRotation(View view, int degrees) {
        view.setRotation(normalizeDegrees(degrees));
    }
}
