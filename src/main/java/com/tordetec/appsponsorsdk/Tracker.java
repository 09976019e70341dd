/*
 * Sends one-way tracking hits. logEvent builds a GET URL from the event name, the device's Android
 * ID and optional extra pairs, then fetches it on a background AsyncTask without reading the
 * reply. logOnFirstInstall wraps logEvent with a flag kept in private shared preferences, so its
 * event goes out only until one call has finished, which is normally once per install.
 */
package com.tordetec.appsponsorsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Tracker {

  private static final String KEY_PREVIOUSLY_RUN = "MNG_KEY_PREVIOUSLY_RUN";
  /**
   * Set and cleared inside each logOnFirstInstall call, so it is false between calls.
   */
  private static boolean firstRun = false;

  private static final boolean INTERNAL_TESTING = true;
  private static final String MNG_TRACKING_URL = "t.tracker.example";
  private static final String MNG_TEST_TRACKING_URL = "t.dev02.tracker.example";
  /**
   * Resolves to the dev02 host while INTERNAL_TESTING is true. The flag is a compile-time
   * constant, so switching hosts means changing it and rebuilding.
   */
  private static final String TRACKING_URL = (INTERNAL_TESTING ? MNG_TEST_TRACKING_URL : MNG_TRACKING_URL);

  public static void logEvent(Context context, String eventName) {

    logEvent(context, eventName, null, null);
  }

  public static void logEvent(Context context, String eventName, String uniqueIdentifier, Hashtable<String, String> attrs) {

    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    String eventUrl = String.format(Locale.US, "http://%s/%s", TRACKING_URL, eventName);

    List<NameValuePair> params = new LinkedList<NameValuePair>();

    params.add(new BasicNameValuePair("_uh_android_id", androidId));
    if (uniqueIdentifier != null) {
      params.add(new BasicNameValuePair("_uh_", uniqueIdentifier));
    }

    if (attrs != null) {
      for (Map.Entry<String, String> attr : attrs.entrySet()) {
        params.add(new BasicNameValuePair(attr.getKey(), attr.getValue()));
      }
    }

    eventUrl += "?" + URLEncodedUtils.format(params, "utf-8");

    new AsyncTask<String, Void, Void>() {

      @Override
      public Void doInBackground(String... args) {

        String url = args[0];

        System.out.println(url);
        HttpURLConnection urlConnection = null;

        // Turns off connection reuse on releases older than Froyo, before any connection is
        // opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
          System.setProperty("http.keepAlive", "false");
        }

        try {
          URL requestUrl = new URL(url);
          urlConnection = (HttpURLConnection) requestUrl.openConnection();

          if (urlConnection == null) return null;
          // Asking for the status code is what actually sends the request; the response body is
          // never read.
          urlConnection.getResponseCode();

        }
        catch (MalformedURLException e) {
        }
        catch (IOException e) {
        }
        finally {
          if (urlConnection != null) urlConnection.disconnect();
        }

        return null;
      }
    }.execute(eventUrl);
  }

  public static void logOnFirstInstall(Context context, String eventName) {

    logOnFirstInstall(context, eventName, null, null);
  }

  public static void logOnFirstInstall(Context context, String eventName, String uniqueIdentifier, Hashtable<String, String> attrs) {

    SharedPreferences applicationPreferences = context.getSharedPreferences("ManageTracker", Context.MODE_PRIVATE);

    if (firstRun == false) {
      // A missing key reads as false, so a fresh install gives firstRun true and the event is
      // logged. Once the key is true, the method returns here without logging.
      firstRun = !applicationPreferences.getBoolean(KEY_PREVIOUSLY_RUN, false);
      if (firstRun == false) return;
    }

    logEvent(context, eventName, uniqueIdentifier, attrs);
    // remember the install so later calls are skipped
    applicationPreferences.edit().putBoolean(KEY_PREVIOUSLY_RUN, true).commit();
    firstRun = false;
  }

}
