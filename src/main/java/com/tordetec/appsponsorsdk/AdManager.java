/*
 * Builds the JSON body of an HTTP POST bid request from device, screen, locale, location and
 * per-zone session data. serverRequest drives the whole process. It fills a Hashtable from the
 * size and device helpers, then calls setLastKnownLocation and the session depth lookup, which
 * both append to the list given through setAppInfoPairs, and finally adds time zone and keywords.
 * Session depth is stored in SharedPreferences as a "seconds,count" string per zone;
 * increaseSessionDepthCount writes it and request building only reads it. The context must be an
 * Activity, and setAppInfoPairs must be called before serverRequest.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AdManager {
    private static final boolean INTERNAL_TESTING = false;
    private static final String MNG_TEST_HOSTNAME = "ads-test.example";
    // Preference Key
    private static final String PREFERENCE_DATA_NAME = "PrefTordeTecSDKData";

    // config
    private static String MNG_HOSTNAME = "ads.example";
    /**
     * HOSTNAME is copied from MNG_HOSTNAME once, at class load, so a later assignment to
     * MNG_HOSTNAME would not change the request URL.
     */
    private static final String HOSTNAME = MNG_HOSTNAME;

    private static String MNG_AD_PATH = "2/bid";

    public static String MNG_SDK_VERSION = "2.1.8";

    /**
     * Caller-supplied list that serverRequest appends location and "sd" entries to on every call,
     * so it grows across requests; since later puts replace earlier ones in the map, the newest
     * "sd" value is the one sent.
     */
    private LinkedList<BasicNameValuePair> appInfoPairs;
    private Context context;
    /**
     * Set by setLastKnownLocation and left at 0 when no provider has a fix.
     */
    public double locLatitude;
    public double locLongitude;
    private boolean isInterstitial;
    private String keywords = "";
    private boolean testMode;
    private boolean devMode;

    public AdManager(Context context) {
        this.context = context;
        // Requests are sent with "instl"=1 until setInterstitialView changes this.
        this.isInterstitial = true;
    }

    // Session Depth counter
    private int getSessionDepthCount(String pref_key) {
        // Reads the stored "seconds,count" value without updating it and returns 1 when the key is
        // absent or the value does not have exactly two comma-separated parts; for example,
        // "1700,3" yields 3.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);

        int count = 1;
        String sessionInfo = settings.getString(pref_key, "");
        if (sessionInfo.length() > 0) {
            String[] sessionInfoSplits = sessionInfo.split(",");
            if(sessionInfoSplits.length == 2) {
                count = Integer.parseInt(sessionInfoSplits[1]);
            }
        }

        return count;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private LinkedList<BasicNameValuePair> queryStringComponentCurrentSize() {
        float width = 0;
        float height = 0;
        // The context is cast to Activity, so a non-Activity context fails here. The content view
        // measures zero before layout, and in that case the full display size is used instead.
        View contentView = ((Activity) context).findViewById(android.R.id.content);
        width = contentView.getMeasuredWidth();
        height = contentView.getMeasuredHeight();
        if (width < 1.0f || height < 1.0f) {
            WindowManager windowManager = ((Activity) context).getWindowManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                windowManager.getDefaultDisplay().getSize(size);
                width = size.x;
                height = size.y;
                Log.d("ApSDK", "level 13+ got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
            } else{
                Display display = windowManager.getDefaultDisplay();
                width = display.getWidth();
                height = display.getHeight();
                Log.d("ApSDK", "got device width " + String.valueOf(width) + "and height " + String.valueOf(height));
            }

        }
        // Converts pixels to density-independent units; for example, 1080 px at density 3.0 gives
        // 360.0.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float dipHeight = height / metrics.density;
        float dipWidth = width / metrics.density;

        LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();
        pairs.add(new BasicNameValuePair("width", Float.toString(dipWidth)));
        pairs.add(new BasicNameValuePair("height", Float.toString(dipHeight)));
        return pairs;
    }

    private LinkedList<BasicNameValuePair> queryStringComponentDeviceInformation() {
        LinkedList<BasicNameValuePair> pairs = new LinkedList<BasicNameValuePair>();

        pairs.add(new BasicNameValuePair("os", "Android"));
        pairs.add(new BasicNameValuePair("osv", Build.VERSION.RELEASE));
        int instl = isInterstitial ? 1 : 0;
        pairs.add(new BasicNameValuePair("instl", Integer.toString(instl)));
        String lang = Locale.getDefault().getLanguage();
        pairs.add(new BasicNameValuePair("lang", lang));

        return pairs;
    }

    private BasicNameValuePair queryStringComponentKeywords() {
        // Splitting and rejoining with commas keeps the text but drops trailing empty segments, so
        // "a,b,," becomes "a,b".
        String[] kwords = keywords.split(",");
        if(kwords.length < 1)
            return null;
        return new BasicNameValuePair("keywords", TextUtils.join(",", kwords));

    };

    private BasicNameValuePair queryStringComponentTimeZone() {
        // The "Z" pattern gives the RFC 822 offset of the default time zone, such as "+0530".
        SimpleDateFormat dateFormat = new SimpleDateFormat("Z", Locale.US);
        String offset = dateFormat.format(new Date());
        return new BasicNameValuePair("tz", offset);
    };

    private void setLastKnownLocation() {
        this.locLatitude = 0;
        this.locLongitude = 0;
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location locationGPS = null;
        try {
            locationGPS = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            Log.d("ApSDK", "Failed to retrieve GPS location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.d("ApSDK", "Failed to retrieve GPS location: device has no GPS provider.");
        }
        Location locationNetwork = null;
        try {
            locationNetwork = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.d("ApSDK", "Failed to retrieve network location: access appears to be disabled.");
        } catch (IllegalArgumentException e) {
            Log.d("ApSDK", "Failed to retrieve network location: device has no network provider.");
        }
        Location location;
        // When both providers have a fix, the one with the later timestamp is used; otherwise
        // whichever one exists is used.
        if (locationGPS != null && locationNetwork != null) {
            if (locationGPS.getTime() > locationNetwork.getTime()) {
                location = locationGPS;
            } else {
                location = locationNetwork;
            }
        } else if (locationGPS != null) {
            location = locationGPS;
        } else {
            location = locationNetwork;
        }
        if (location != null) {
            this.locLongitude = location.getLongitude();
            this.locLatitude = location.getLatitude();
            // Coordinates are added only when both are nonzero, so a fix lying exactly on the
            // equator or prime meridian is not sent.
            if (this.locLatitude != 0 && this.locLongitude != 0) {
                appInfoPairs.add(new BasicNameValuePair("lat", Double.toString(this.locLatitude)));
                appInfoPairs.add(new BasicNameValuePair("lon", Double.toString(this.locLongitude)));
            }
        }
    }

    public int increaseSessionDepthCount(String pref_key) {
        // Time is in seconds. The count goes up by one when the previous call for this key was
        // less than 1200 seconds ago and otherwise restarts at 1; for example, stored "1000,3" at
        // time 1500 becomes "1500,4", but at time 2300 it becomes "2300,1".
        long currTime = System.currentTimeMillis() / 1000;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_DATA_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        int count = 1;
        String sessionInfo = settings.getString(pref_key, "");
        if (sessionInfo.length() > 0) {
            String[] sessionInfoSplits = sessionInfo.split(",");
            if(sessionInfoSplits.length == 2) {
                int lastSessionDate = Integer.parseInt(sessionInfoSplits[0]);
                int lastCount = Integer.parseInt(sessionInfoSplits[1]);
                if (currTime - lastSessionDate < 1200) {// 20 min
                    count = lastCount + 1;
                }
            }
        }

        editor.putString(pref_key, currTime + "," + count);
        // commit writes synchronously, so a following getSessionDepthCount sees the new value.
        editor.commit();

        return count;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public HttpPost serverRequest(String zone_id) {

        // devMode switches only the host; the path stays the same.
        String url = String.format("https://%s/%s", devMode ? MNG_TEST_HOSTNAME : HOSTNAME, MNG_AD_PATH);

        Map<String, String> jsonParams = new Hashtable<String, String>();

        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (android_id != null && android_id.length() > 0) {
            jsonParams.put("dpid", "and:" + android_id);
        }

        // The zone id is URI-encoded in the body, while the raw id serves as the preferences key
        // for session depth.
        jsonParams.put("zid", Uri.encode(zone_id));
        jsonParams.put("sdkv", MNG_SDK_VERSION);
        jsonParams.put("make", Build.MANUFACTURER);
        jsonParams.put("model", Build.MODEL);

        LinkedList<BasicNameValuePair> sizepairs = queryStringComponentCurrentSize();
        LinkedList<BasicNameValuePair> deviceInfopairs = queryStringComponentDeviceInformation();
        for (BasicNameValuePair pair : sizepairs) {
            jsonParams.put(pair.getName(), pair.getValue());
        }
        for (BasicNameValuePair pair : deviceInfopairs) {
            jsonParams.put(pair.getName(), pair.getValue());
        }


        // Needs appInfoPairs to be set already; the pairs it adds are copied into the map by the
        // loop below.
        setLastKnownLocation();

        // Session count
        appInfoPairs.add(new BasicNameValuePair("sd", Integer.toString(getSessionDepthCount(zone_id))));


        // These entries are put after the size and device values, so an app pair with the same
        // name replaces them; test, tz and keywords are put later still and override in turn.
        for (BasicNameValuePair pair : appInfoPairs) {
            jsonParams.put(pair.getName(), pair.getValue());
        }
        if (isTestMode()) {
            jsonParams.put("test", "1");
        }

        // adding optional params
        BasicNameValuePair queryStringComponentTimeZone = queryStringComponentTimeZone();
        jsonParams.put(queryStringComponentTimeZone.getName(), queryStringComponentTimeZone.getValue());

        BasicNameValuePair queryStringComponentKeywords = queryStringComponentKeywords();
        if(queryStringComponentKeywords != null)
            jsonParams.put(queryStringComponentKeywords.getName(), queryStringComponentKeywords.getValue());

        HttpPost request = new HttpPost(url);

        try {
            // JSONObject serialises the map, and because it is a Hashtable, key order in the body
            // is not fixed.
            JSONObject obj = new JSONObject(jsonParams);
            StringEntity entity = new StringEntity(obj.toString());
            request.setEntity(entity);
        } catch (UnsupportedEncodingException e) {
            // NOT AN ISSUE
        }

        return request;
    }

    public void setAppInfoPairs(LinkedList<BasicNameValuePair> appInfoPairs) {
        this.appInfoPairs = appInfoPairs;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public void setInterstitialView(boolean isInterstitial) {
        this.isInterstitial = isInterstitial;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }
}
