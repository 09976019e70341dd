/*
 * Wraps a single JSONObject, or an empty one when given null, and reads through the opt calls.
 * Missing keys therefore give 0, false, null or the given fallback. getJSONArray is the only read
 * that still throws on a missing key.
 */
package com.belriza.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads over a JSONObject: absent keys give null or the given fallback instead of an
 * exception.
 */
public class JSONWrapper {

    private JSONObject mObject;

    public JSONWrapper(JSONObject object) {
        mObject = object == null ? new JSONObject() : object;
    }

    public boolean getBoolean(String key, boolean fallback) {
        return mObject.optBoolean(key, fallback);
    }

    public int getInt(String key) {
        // A missing or non-numeric value gives 0.
        return mObject.optInt(key);
    }

    public int getInt(String key, int fallback) {
        return mObject.optInt(key, fallback);
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        return mObject.getJSONArray(key);
    }

    public long getLong(String key) {
        return mObject.optLong(key);
    }

    public JSONWrapper getObject(String key) {
        JSONObject object = mObject.optJSONObject(key);
        return object == null ? null : new JSONWrapper(object);
    }

    public String getString(String key) {
        // isNull is true for both an absent key and an explicit JSON null, so both give null.
        return mObject.isNull(key) ? null : mObject.optString(key);
    }

    public Iterator<String> keys() {
        return mObject.keys();
    }
}
