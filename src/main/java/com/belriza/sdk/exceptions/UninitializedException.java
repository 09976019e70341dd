package com.belriza.sdk.exceptions;

/**
 * Thrown by SDK calls made before VoxelSDK.initialize.
 */
public class UninitializedException extends RuntimeException {
    public UninitializedException() {
        super("VoxelSDK.initialize must be called first");
    }
}
