/*
 * Decrypts a hex-encoded AES/CBC ciphertext with a 128-bit key that comes from seeding a
 * SecureRandom with the seed string and letting it drive KeyGenerator, so the key depends on that
 * provider turning the same seed into the same output. Any failure is printed and null is
 * returned.
 */
package com.raldalin.ads;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    public CryptoUtil() {}

    /**
     * Each pair of hex digits becomes one byte, so "0aff" gives 0x0A and 0xFF, and an odd trailing
     * digit is dropped. The IV is zero bytes of the cipher's block size, 16 for AES, and the seed
     * and plaintext use the platform default charset.
     */
    public static String decrypt(String seed, String encrypted) {
        try {
            byte[] keyStart = seed.getBytes();
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom sr = SecureRandom.getInstance("", "Crypto");
            sr.setSeed(keyStart);
            kgen.init(128, sr);
            SecretKey skey = kgen.generateKey();
            byte[] raw = skey.getEncoded();

            byte[] encryptedBytes = new byte[encrypted.length() / 2];
            for(int i = 0; i < encryptedBytes.length; i++) {
                encryptedBytes[i] = Integer.valueOf(encrypted.substring(i*2, (i*2)+2), 16).byteValue();
            }
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivC = new IvParameterSpec(new byte[cipher.getBlockSize()]);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivC);

            byte[] decrypted = cipher.doFinal(encryptedBytes);
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
