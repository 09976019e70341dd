package com.tordetec.appsponsorsdk.utils;

/**
 * The in-memory stream images are compressed into before they are encoded.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
