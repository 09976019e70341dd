/*
 * Builds signed query strings for API requests. getSignedQuery flattens the argument map into
 * name/value pairs, adds the keystore token, and sorts the pairs. It then hashes the secret key,
 * the request path and every raw pair with SHA-1, and appends the hex digest as the final "sig"
 * parameter. getSignedUrl puts the base URL, the path and that query together.
 */
package com.belriza.api;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AuthHelper {

	public static String byteArrayToHexString(byte[] b) {
	        String result = "";
	        for (int i=0; i < b.length; i++) {
	                // Masking gives 0..255, and adding 0x100 forces three hex digits, so
	                // substring(1) always leaves two. For example 0x0A becomes "10a", then "0a".
	                result +=
	                        Integer.toString( ( b[i] & 0xff ) + 0x100, 16).substring( 1 );
	        }
	        return result;
	}
	
	public static String getSHA1Digest(String msg) {
		String result = null;
		try {
			// UTF-8 must exist on every Java platform, so the swallowed exception should not
			// occur; if it did, the result would stay null.
			result = getSHA1Digest(msg.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	
	public static String getSHA1Digest(byte[] msg) {
	    String result = null;
	    try {
	      // If no SHA-1 provider exists, the exception is swallowed and null is returned, which
	      // would then appear as "sig=null".
	      MessageDigest md = MessageDigest.getInstance("SHA-1");
	      byte[] binData = md.digest(msg);
	      result = byteArrayToHexString(binData);
	    } catch (NoSuchAlgorithmException e) {
	    }
	    return result;
	}
	
    public static String getSignedQuery(ApiKeystore keystore, String requestUrl, Map<String, Object> args) throws UnsupportedEncodingException  {
        List<String[]> allParams = new ArrayList<String[]>();

        if (args != null) {
            Set<String> keys = args.keySet();
            for (String key : keys) {
                Object value = args.get(key);
                
                // File values are left out of both the query string and the signature payload.
                if (value instanceof File) {
                    continue;
                }
                
                // Each non-null list element becomes its own "key[]" pair, so {"ids": [3, 7]}
                // yields ids[]=3 and ids[]=7.
                if (value instanceof List) {
                    List<Object> values = (List<Object>) value;
                    for (Object obj : values) {
                        if (obj != null) {
                            allParams.add(new String[] {key + "[]", obj.toString()});
                        }
                    }
                } else if (value instanceof Map) {
                    Map<String, Object> mapValues = (Map<String, Object>) value;
                    for (String mapKey : mapValues.keySet()) {
                        if (mapValues.get(mapKey) != null) {
                            // Nested map entries become "key[mapKey]" pairs, for example
                            // filter[type]; null entries are skipped.
                            allParams.add(new String[] { String.format("%s[%s]", key, mapKey), mapValues.get(mapKey).toString()} );
                        }
                    }
                } else {
                    if (value != null) {
                        allParams.add(new String[] {key, value.toString()});                        
                    }
                }
            }
        }
        
        // The token is added before sorting, so it is signed and ordered like any other parameter.
        allParams.add(new String[] {"token", keystore.getToken()});
        
        // Pairs are sorted by name, then by value, so the signature does not depend on map
        // iteration order. Repeated "ids[]" pairs end up ordered by their string values.
        Collections.sort(allParams, new Comparator<String[]>() {

            @Override
            public int compare(String[] object1, String[] object2) {
                if (object1[0].equals(object2[0])) {
                    return object1[1].compareTo(object2[1]);
                } else {
                    return object1[0].compareTo(object2[0]);
                }
            }
        });
        
        StringBuffer signPayloadBuilder = new StringBuffer();
        StringBuffer queryBuilder = new StringBuffer();
        signPayloadBuilder.append(keystore.getSecretKey());
        signPayloadBuilder.append(requestUrl);
        boolean first = true;
        for (String[] nvp : allParams) {
            // The signature payload joins raw names and values with no separators. The query
            // string gets URL-encoded copies of the same pairs.
            signPayloadBuilder.append(nvp[0]);
            signPayloadBuilder.append(nvp[1]);
            if (!first) {
                queryBuilder.append("&");
            } else {
                first = false;
            }
            queryBuilder.append(URLEncoder.encode(nvp[0], "UTF-8"));
            queryBuilder.append("=");
            queryBuilder.append(URLEncoder.encode(nvp[1], "UTF-8"));
        }
        // The signature is appended last and is not part of the sorted parameters.
        queryBuilder.append("&sig=").append(getSHA1Digest(signPayloadBuilder.toString()));
        
        return queryBuilder.toString();
    }

    public static String getSignedUrl(ApiKeystore keystore, String baseUrl, String requestUrl) throws UnsupportedEncodingException {
        return getSignedUrl(keystore, baseUrl, requestUrl, null);
    }
    
    public static String getSignedUrl(ApiKeystore keystore, String baseUrl, String requestUrl, Map<String, Object> args) throws UnsupportedEncodingException {
        // requestUrl is used twice: it is appended to the base URL, and it is hashed in the
        // signature, so both must match what the server sees.
        String signedUrl = baseUrl + requestUrl;
        return signedUrl + "?" + getSignedQuery(keystore, requestUrl, args);
    }
}
