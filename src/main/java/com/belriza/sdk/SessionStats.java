/*
 * Collects per-session statistics into one map with string keys. At construction it stores the
 * device name and, when a network is active, its type and an "ssid" entry. startTimerFor and
 * finishTimerFor then store elapsed milliseconds under any key. getStats returns that same live
 * map, so later timings show up in a map already handed out.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.DONUT)
public class SessionStats {
	
	private Context context;
	private Map<String,Object> data = new HashMap<String,Object>();
	/**
	 * Holds start times by key; entries stay after a timer finishes.
	 */
	private Map<String,Long> startTimes = new HashMap<String,Long>();
	
	protected SessionStats(Context context) {
		this.context = context;
		recordDeviceInfo();
	}
	
	/**
	 * Does nothing without a prior start. Since the start is kept, finishing again overwrites the
	 * value with the longer time. The result shares the data map, so a timer key such as
	 * "device_name" would replace that entry.
	 */
	protected void finishTimerFor(String key) {
		Long startTime = startTimes.get(key);
		if (startTime != null) {
			long endTime = System.currentTimeMillis();
			data.put(key, endTime - startTime);
		}
	}
	
	protected String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The case-sensitive prefix check avoids repeating the maker. For example, "Maker Z1" from
		// "Maker" stays "Maker Z1", and model "Z1" becomes "Maker Z1".
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}
	
	protected Map<String,Object> getStats() {
		return data;
	}
	
	protected void recordDeviceInfo() {
		// record device name
		data.put("device_name", getDeviceName());
		
		// record connectivity
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A SecurityException from missing permissions is swallowed. Keys stored before it remain,
		// and later ones are skipped.
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			// without an active network no connectivity is recorded
			if (info == null) {
				return;
			}
			String connectivity = info.getTypeName();
			String subtype = info.getSubtypeName();
			// Mobile networks give entries such as "MOBILE [LTE]"; an empty subtype leaves just
			// the type name.
			if (subtype != null && subtype.length() > 0) {
				connectivity = connectivity + " [" + subtype + "]";
			}
			data.put("connectivity", connectivity);
			
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (wifiInfo != null && wifiInfo.getSSID() != null) {
					data.put("ssid", wifiInfo.getSSID());
				}           	
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager tm = (TelephonyManager)
					context.getSystemService(Context.TELEPHONY_SERVICE);
				// On mobile, the "ssid" key holds the operator name instead.
				data.put("ssid", tm.getNetworkOperatorName());
            }
		} catch (SecurityException e) {
		}
	}
	
	protected void startTimerFor(String key) {
		// Starting again under the same key resets its start time.
		startTimes.put(key, System.currentTimeMillis());
	}
	
}
