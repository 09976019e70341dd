/*
 * Checks AuthHelper's request signing. Arguments are sorted by key, and list and map values expand
 * into bracketed keys. The digest covers the secret, the path, each key run together with its
 * value, and then the token. The query repeats the same pairs URL-encoded, with the token and
 * signature at the end.
 */
package com.belriza.api;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {

    /**
     * A fixed secret "s" and token "t" keep the expected digest input short enough to write out by
     * hand.
     */
    static final ApiKeystore KEYS = new ApiKeystore() {
        public String getSecretKey() {
            return "s";
        }

        public String getToken() {
            return "t";
        }
    };

    @Test
    public void signsSortedExpandedPairsAndLeavesOutFilesAndNulls() throws Exception {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("b", 2);
        args.put("a", Arrays.asList("y", "x"));
        args.put("m", Collections.singletonMap("k", "v w"));
        args.put("f", new File("upload.png"));
        args.put("n", null);

        String url = AuthHelper.getSignedUrl(KEYS, "https://host", "/p", args);
        // Traced input: "s", then "/p", then "a[]x" and "a[]y" (list values sorted), "b2", "m[k]v
        // w", and finally "token" + "t"; the File and null entries add nothing.
        String sig = AuthHelper.getSHA1Digest("s/pa[]xa[]yb2m[k]v wtokent");
        // Brackets are percent-encoded and the space becomes "+" only in the query; the signed
        // string keeps them raw.
        assertEquals("https://host/p?a%5B%5D=x&a%5B%5D=y&b=2&m%5Bk%5D=v+w&token=t&sig=" + sig, url);
        // 40 hex characters is a 20-byte SHA-1 digest.
        assertEquals(40, sig.length());
    }

    @Test
    public void tokenIsSignedWithoutArguments() throws Exception {
        // With null arguments the signed string is only the secret, the path and the token pair.
        assertEquals("token=t&sig=" + AuthHelper.getSHA1Digest("s/ptokent"), AuthHelper.getSignedQuery(KEYS, "/p", null));
        // Each byte gives two lowercase hex digits, and -1 comes out as "ff" rather than a
        // sign-extended value.
        assertEquals("0aff", AuthHelper.byteArrayToHexString(new byte[] {0x0a, -1}));
    }
}
