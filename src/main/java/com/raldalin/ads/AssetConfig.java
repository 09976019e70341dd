/*
 * Loads an app id and key from a properties asset bundled with the app and keeps them in one
 * process-wide instance. The constructor first asks findConfigFile for an asset whose name
 * contains the hash code of a preference key. Such a file holds its properties inside image pixels
 * and is decoded through PixelDataDecoder. Otherwise three fixed asset names are tried in turn and
 * read as plain properties. The chosen name is remembered in the default SharedPreferences and
 * searched for again only after the app's version code or name changes, and asset existence checks
 * are cached in a static map for the life of the process.
 */
package com.raldalin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.message.BasicNameValuePair;

public final class AssetConfig {

	/**
	 * Built on the first getInstance call and reused after that, whatever Context later calls
	 * pass.
	 */
	private static AssetConfig instance = null;
	/**
	 * Maps an asset path to a Boolean existence result for the process lifetime, so each path
	 * reaches the AssetManager at most once.
	 */
	private static HashMap cache = new HashMap();
	
	/**
	 * True only when findConfigFile located the pixel-encoded file; it selects the decoding path
	 * below.
	 */
	private boolean fromAssets = false;
	private Context context = null;
	
	/**
	 * When false, appId and appKey keep their empty defaults and params and extraParams stay null.
	 */
	private boolean hasConfig = false;
	
	private String appId = "";
	private String appKey = "";
	private Map extraParams = null;
	private List params = null;
	
	/**
	 * All asset work happens here: an IOException while opening or decoding the pixel file is
	 * rethrown as an unchecked RuntimeException, while a failure on the plain path yields empty
	 * Properties.
	 */
	private AssetConfig(Context context) {
		this.context = context;
		
		byte[] bts = new byte[] {};
		byte[] bts1 = new byte[] {};
		byte[] bts2 = new byte[] {};

		final String keyHash = "" + new String(new byte[] {}).hashCode();
		
		String fileName = findConfigFile(this.context);
		
		// An empty name means no pixel file was found, so the fallback names are tried in order
		// and the first that exists wins.
		if (!fileName.equals(""))
        {
            fromAssets = true;
        }
        else if (assetExists(this.context, new String(bts1)))
            fileName = new String(bts1);
        else if (assetExists(this.context, new String(bts)))
            fileName = new String(bts);
        else if (assetExists(this.context, new String(bts2)))
            fileName = new String(bts2);
        else
            fileName = "";

		if (fileName.equals(""))
			hasConfig = false;
		else {
			hasConfig = true;
			Properties properties = null;

			if (fromAssets) {
				try {
					// The asset stream is decoded to raw bytes, which are then parsed in the
					// standard properties text format.
					properties = loadPropertiesFromBytes(PixelDataDecoder.decodeData(this.context.getAssets().open(fileName)));
				} catch (IOException e) {
					throw new RuntimeException();
				}
			} else
				properties = loadProperties(fileName, this.context);
			
			// Properties iterates in hash order, so the order of these pairs is unspecified.
			params = toNameValuePairs(properties);
			appId = properties.getProperty(new String(new byte[] {}), "");
			appKey = properties.getProperty(new String(new byte[] {}), "");

			properties.remove(appId);
			properties.remove(appKey);

           // Snapshot taken after the removals above, so later changes to properties do not reach
           // it.
           extraParams = new HashMap(properties);

        }
		
	}

	/**
	 * A later Context is stored only if the held one is null, so the first caller's Context is
	 * otherwise kept.
	 */
	public static AssetConfig getInstance(Context context) {
		if (instance == null)
			instance = new AssetConfig(context);
		
		if (instance.context == null)
			instance.context = context;

		return instance;
	}

	/**
	 * The casts assume every key and value is a String, which holds for entries read by
	 * Properties.load.
	 */
	private static List toNameValuePairs(Properties properties) {
		List nameValuePairs = new ArrayList();
		for (Iterator iterator = properties.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			nameValuePairs.add(new BasicNameValuePair((String) entry.getKey(),
					(String) entry.getValue()));
		}

		return nameValuePairs;
	}

	/**
	 * A missing or unreadable asset gives whatever was loaded before the error, often an empty
	 * Properties.
	 */
	private static Properties loadProperties(String fileName, Context context) {
		java.util.Properties result = new java.util.Properties();
		InputStream in;
		try {
			in = context.getAssets().open(fileName);
			result.load(in);
			in.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * A parse error is printed and the partly filled Properties is returned.
	 */
	private static Properties loadPropertiesFromBytes(byte[] bytes) {
		java.util.Properties result = new java.util.Properties();
		try {
			InputStream in = new ByteArrayInputStream(bytes);
			result.load(in);

			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Existence is tested by opening and closing the asset; FileNotFoundException means absent,
	 * and other IOExceptions also count as absent but are printed.
	 */
	private static boolean assetExists(Context context, String assetPath) {
		boolean result = false;

		if (cache.containsKey(assetPath))
			result = ((Boolean) cache.get(assetPath)).booleanValue();
		else {
			try {
				context.getAssets().open(assetPath).close();
				result = true;
			}

			catch (FileNotFoundException e) {
				result = false;
			} catch (IOException e) {
				result = false;
				e.printStackTrace();
			}

			cache.put(assetPath, result);
		}

		return result;
	}

	/**
	 * A stored "not" marker returns no file at once. A stored name whose asset has vanished is
	 * cleared, and the loop then rereads an empty value and exits. After a version change, or with
	 * nothing stored, the top-level asset list is scanned and either the found name or the "not"
	 * marker is stored, so the next launch of the same version skips the scan.
	 */
	private String findConfigFile(Context context) {
		byte[] bts = new byte[] {};

		final String key = new String(bts);
		final String notFound = "not";

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String name = sp.getString(key, "");
		// a stored file name is only trusted while the app version stays the same
		while (!name.equals("") && !needCheckAgain()) {
			if (notFound.equals(name))
				return "";

			if (assetExists(context, name)) {
				return name;
			} else
				sp.edit().putString(key, "").commit();
			name = sp.getString(key, "");
		}

		name = "";
		try {
			// list("") returns only top-level asset names; the first match in listing order is
			// taken.
			String[] list = context.getAssets().list("");
			for (int i = 0; i < list.length; i++)
				if (list[i].contains(key.hashCode() + "")) {
					name = list[i];
					break;
				}

			if (name.equals("")) {
				sp.edit().putString(key, notFound).commit();
				return name;
			}
			sp.edit().putString(key, name).commit();
			return name;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return name;
	}

	/**
	 * Compares "versionCode_versionName" with the value saved under curVersion and saves the new
	 * value when they differ. For example, stored "3_1.2" and current "4_1.3" returns true and
	 * stores "4_1.3", so the next call returns false.
	 */
	private boolean needCheckAgain() {
		SharedPreferences tmp = PreferenceManager.getDefaultSharedPreferences(this.context);
		String old = tmp.getString("curVersion", "");

		final String newVersion = getVersionCode(this.context) + "_" + getVersionName(this.context);
    
		boolean result = !old.equals(newVersion);
	
		if (result)
			tmp.edit().putString("curVersion", newVersion).commit();
		return result;
	}

	/**
	 * Falls back to 0 if the package is not found.
	 */
	private static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Falls back to "none" if the package is not found; a null versionName becomes "null" when
	 * concatenated in needCheckAgain.
	 */
	private static String getVersionName(Context context) {
		String versionName = "none";
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Empty when no config file was found or the property is absent.
	 */
	public final String getAppId() {
		return appId;
	}

	public final String getAppKey() {
		return appKey;
	}

}
