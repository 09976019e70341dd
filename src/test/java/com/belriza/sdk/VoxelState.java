package com.belriza.sdk;

/**
 * Gives tests outside the SDK's package a fresh VoxelSDK.
 */
public class VoxelState {
    public static void reset() {
        VoxelSDK.reset();
    }
}
