/*
 * Extracts bytes stored in an image: the low 4 bits of each pixel's red, green and blue channels
 * carry one nibble each, read row by row from the top-left corner, and packNibbles joins pairs
 * into bytes. The first four bytes are a big-endian total length that counts themselves.
 * decodeData reads that header, then rereads from the start for that many bytes and returns
 * everything after the header.
 */
package com.raldalin.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.Arrays;

public final class PixelDataDecoder {

    public PixelDataDecoder() {}

    public static byte[] decodeData(InputStream iStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(iStream);
        byte[] decodedPixelData = new byte[8];
        int x = 0;
        int y = 0;
        // Eight nibbles need 3 pixels; the bounds checks skip the ninth channel.
        for(int i = 0; i < decodedPixelData.length; i+=3) {
            int rgb = bitmap.getPixel(x, y);
            decodedPixelData[i] = (byte) (rgb >> 16 & 0xF);
            if(i+1 < decodedPixelData.length)
                decodedPixelData[i+1] = (byte) (rgb >> 8 & 0xF);
            if(i+2 < decodedPixelData.length)
                decodedPixelData[i+2] = (byte) (rgb & 0xF);
            x++;
            if(x == bitmap.getWidth()) {
                y++;
                x=0;
            }
        }
        byte[] packedDecodedPixelData = packNibbles(decodedPixelData);
        int metadataLength = 0;
        for(int i = 0; i < 4; i++) {
            metadataLength = (metadataLength << 8) | (packedDecodedPixelData[i] & 0x00FF);
        }
        
        // Two nibbles per byte: a length of 10 reads 20 nibbles from 7 pixels, packs 10 bytes and
        // returns the last 6.
        byte[] pixelData = new byte[(metadataLength * 8) / 4];
        x = 0;
        y = 0;
        for(int i = 0; i < pixelData.length; i+=3) {
            int rgb = bitmap.getPixel(x, y);
            pixelData[i] = (byte) (rgb >> 16 & 0xF);
            if(i+1 < pixelData.length)
                pixelData[i+1] = (byte) (rgb >> 8 & 0xF);
            if(i+2 < pixelData.length)
                pixelData[i+2] = (byte) (rgb & 0xF);
            x++;
            if(x == bitmap.getWidth()) {
                y++;
                x=0;
            }
        }
        byte[] packedPixelData = packNibbles(pixelData);
        bitmap.recycle();
       
        return Arrays.copyOfRange(packedPixelData, 4, packedPixelData.length);
    }

    /**
     * Byte i takes nibble 2i as its high half and nibble 2i+1 as its low half, so 0x1 and 0x2 give
     * 0x12; an odd last nibble is dropped.
     */
    private static byte[] packNibbles(byte[] nibbles) {
        byte[] packedNibbles = new byte[nibbles.length / 2];
        for(int i = 0; i < packedNibbles.length; i++) {
            for(int k = 0; k < 2; k++) {
                packedNibbles[i] <<= 4;
                packedNibbles[i] |= nibbles[((i * 8) / 4) + k];
            }
        }
        return packedNibbles;
    }
}
