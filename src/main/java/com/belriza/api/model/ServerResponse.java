/*
 * Pairs an HTTP status code with the JSON body, wrapped in a JSONWrapper; success means exactly
 * status 200. The protected helpers list the top-level keys and fetch an int or string from the
 * object at a given index of a named array. They return 0 or null instead of letting a
 * JSONException escape.
 */
package com.belriza.api.model;

import com.belriza.api.ApiClient;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerResponse {
    /**
     * The log tag uses ApiClient's simple name, so entries appear under that name.
     */
    public static final String TAG = ApiClient.class.getSimpleName();

    private int statusCode;

    private JSONWrapper data;

    public ServerResponse(int statusCode, JSONObject jsonResult) {
        this.statusCode = statusCode;
        this.data = new JSONWrapper(jsonResult);
    }

    public ServerResponse(JSONObject jsonResult) {
        // A response built without a status is treated as 200, and so as successful.
        this(200, jsonResult);
    }

    protected List<String> getAllKeys() {
        List<String> results = new ArrayList<String>();
        if (data != null) {
            @SuppressWarnings("unchecked")
            Iterator<String> keyItr = data.keys();
            while (keyItr.hasNext()) {
                results.add(keyItr.next());
            }
        }
        return results;
    }

    public JSONWrapper getData() {
        return data;
    }

    protected int getIntFromArray(String collection, int index, String key) {
        int returnValue = 0;
        if (data != null) {
            try {
                // For example, getIntFromArray("items", 2, "count") reads data.items[2].count. A
                // missing array, index or key ends in the caught exception, so the result is 0,
                // which cannot be told apart from a real zero.
                returnValue = data.getJSONArray(collection).getJSONObject(index).getInt(key);
            } catch (JSONException ignore) {
            }
        }
        return returnValue;
    }

    public int getStatusCode() {
        return statusCode;
    }

    protected String getStringFromArray(String collection, int index, String key) {
        String returnValue = null;
        if (data != null) {
            try {
                // Works like the int version, but a failed lookup yields null.
                returnValue = data.getJSONArray(collection).getJSONObject(index).getString(key);
            } catch (JSONException ignore) {
            }
        }
        return returnValue;
    }

    public boolean isSuccess() {
        return statusCode == 200;
    }
}
