/*
 * Reads whole streams into strings.
 */
package com.tordetec.appsponsorsdk.utils;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the stream to its end as UTF-8 and closes it.
     */
    public static String toString(InputStream input) throws IOException {
        // Bytes are collected first and decoded once at the end, so UTF-8 characters split across
        // 4096-byte reads stay intact.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
        return output.toString("UTF-8");
    }
}
