/*
 * Requests a pop-up ad over HTTP, keeps the JSON reply in static fields, and launches
 * PopupAdActivity to show it. The constructor resets the shared targeting data and starts a
 * background request in the preloading state. presentAd then either shows a ready reply or sets
 * autoDisplay so the reply is shown when it arrives. State, the cached reply, autoDisplay, the
 * listener, targeting pairs, keywords and the image map are all static, so every instance reads
 * and overwrites the same values. showAd reads html, width, height, orientation, win_url,
 * external_args, click_url and custom_frame from the reply and passes them to the activity as
 * intent extras.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.tordetec.appsponsorsdk.utils.IOUtils;
import com.belriza.sdk.VoxelSDK;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAd {

	/**
	 * Created anew by each makeRequest; showAd uses it for the session depth count, so this
	 * instance must have run makeRequest before it shows an ad.
	 */
	private AdManager manager;
	/**
	 * Raw JSON reply of the last successful request, shared by all instances; non-null means an ad
	 * is ready, and showAd clears it.
	 */
	private static String cachedResponse;
	
	private Context context;
	private String zoneId; 
	private static final String TAG = "PopupAd";
	/**
	 * Value of custom_frame from the last reply that parsed as JSON; stays null until then and is
	 * passed on as an extra.
	 */
	private String customFrame;
	
	/**
	 * Request code for startActivityForResult, used only when the context is an Activity.
	 */
	public static final int AD_WILL_DISAPPEAR_CODE = 10000;
	
	/**
	 * Fallback size used when the reply has no width or height.
	 */
	private static final int DEFAULT_HEIGHT = 200;
	private static final int DEFAULT_WIDTH = 200;
	
	/**
	 * Cleared by every constructor; setters only append, and each makeRequest appends another
	 * orient pair, so repeated requests send repeated keys.
	 */
	private static LinkedList<BasicNameValuePair> appInfoPairs;
	private static String keywords;
	private boolean isTestMode = false;
	private boolean isDevMode = false;
	/**
	 * Holds a Configuration orientation after makeRequest, but showAd replaces it with an
	 * ActivityInfo constant when it forces rotation; either form goes out as the orientation
	 * extra.
	 */
	private int parentOrientation = 0;
	private int parentRotation = 0;
	
	enum AdState {MNGAdStateCreated, MNGAdStateLoading, MNGAdStateLoaded, MNGAdStateDisplayed, MNGAdStatePreLoading};
	/**
	 * Static, so one instance's request or display changes what presentAd does on every other
	 * instance.
	 */
	public static AdState state = AdState.MNGAdStateCreated;
	
	/**
	 * Set by presentAd while no ad is ready; showAd clears it so the ad is shown only once per
	 * request.
	 */
	public static boolean autoDisplay = false;
	public static PopupAdListener popupAdListener = null;
	
	/*
	* Cached ad images, keyed by image url.
	*/
	public static Map<String, String> adImageMap;
	
	/*
	* store the cached image for the url, unless one is already stored
	*/
	private void setImageCache(String url, String image) {
		// The first image stored for a url is kept; later ones are ignored.
		if(!adImageMap.containsKey(url))
			adImageMap.put(url, image);
	}
	
	/*
	* get the cached image for the url
	*/
	private String getImageCache(String url) {
		// Gives an empty string when no image is stored for the url.
		return (url != "" && adImageMap.containsKey(url)) ? adImageMap.get(url) : "";
	}
	
	/**
	 * One scheduling thread shared by all instances, used only to release a forced orientation
	 * after a display.
	 */
	private final static ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * This class itself calls only didFailToLoad, didCacheInterstitial and willAppear, and it can
	 * call them from the background request thread.
	 */
	public interface PopupAdListener {
		public void didFailToLoad(Exception e);
		public void didCacheInterstitial();
		public void willAppear();
		public void didClickInterstitial();
		public void willDisappear();
		public void didCloseInterstitial();
	}
	
	/**
	 * Instantiate
	 * @param context Activity context
	 * @param zoneId the zone ID
	 */
	public PopupAd(Context context, String zoneId) {
		
		// The context must be an Activity, because makeRequest and showAd cast it without
		// checking.
		this.context = context;
		this.zoneId = zoneId;
		
		// Resets the static targeting data, which drops any setters called on an earlier instance.
		appInfoPairs = new LinkedList<BasicNameValuePair>();
        keywords = "";
        
        adImageMap = new HashMap<String, String>();
		
        // The request starts at once in the background, so targeting set after construction may
        // miss this first request.
        load();
	}
	
	/**
	 * Get the SDK Version
	 */
	public static String getSDKVersion() {
        return AdManager.MNG_SDK_VERSION;
    }
	
	/**
	 * Set City
	 * @param city
	 */
	public void setCity(String city) {
        // Each call appends, so calling a setter twice sends both values under the same key.
        appInfoPairs.add(new BasicNameValuePair("city", city));
    }
    
    /** Country of request origin. */
    public void setCountry(String country) {
        appInfoPairs.add(new BasicNameValuePair("country", country));
    }
    
    public void setGender(String gender) {
        appInfoPairs.add(new BasicNameValuePair("gender", gender));
    }
    
    public void setKeywords(String keywords) { 
    	// Static, so this replaces the keywords for every instance.
    	PopupAd.keywords = keywords;
    }
        
    public void setMetro(String metro) {
        appInfoPairs.add(new BasicNameValuePair("metro", metro));
    }
    
    public void setRegion(String region) {
        appInfoPairs.add(new BasicNameValuePair("region", region));
    }
    
    public void setUCity(String city) {
        appInfoPairs.add(new BasicNameValuePair("u_city", city));
    }
    
    public void setUCountry(String country) {
        appInfoPairs.add(new BasicNameValuePair("u_country", country));
    }
    
    public void setUZip(String zip) {
        appInfoPairs.add(new BasicNameValuePair("u_zip", zip));
    }
    
    public void setZip(String zip) {
        appInfoPairs.add(new BasicNameValuePair("zip", zip));
    }
    
    public void setYob(String yob) {
        appInfoPairs.add(new BasicNameValuePair("yob", yob));
    }
	
	/**
	 * Set the PopAd Listener
	 * @param listener
	 */
	public void setPopupAdListener(PopupAdListener listener) {
		// Static; setting it replaces the listener of any other instance.
		popupAdListener = listener;
	}
	
	public PopupAdListener getPopupAdListener() {
		return popupAdListener;
	}
		
	/**
	 * Run an AdRequestTask to request an ad from the server
	 */
	public void load() {
		// In PreLoading, a successful reply caches the ad image before any display instead of
		// showing the ad at once.
		state = AdState.MNGAdStatePreLoading;
		new AdRequestTask().execute();
	}
	
	/**
	 * Runs makeRequest off the UI thread; the result is always null, so every state change and
	 * callback happens inside doInBackground.
	 */
	private class AdRequestTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... urls) {
			postData();
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		protected void onPostExecute(String result) {
		}
		
		public void postData() {
			makeRequest();
		}
	}
	
	/**
	 * Records orientation and rotation, builds the POST, then either reuses cachedResponse or
	 * sends the POST and stores the reply.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void makeRequest() {
		
		// allow network access on the calling thread
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	           StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	    }
		
		// Throws ClassCastException when the context is not an Activity.
		Activity activity = (Activity)context;
		
		parentOrientation = activity.getResources().getConfiguration().orientation;
		
		// Landscape sends orient=l; portrait, or an undefined orientation, sends orient=p.
		if(parentOrientation == Configuration.ORIENTATION_LANDSCAPE)
			appInfoPairs.add(new BasicNameValuePair("orient", "l"));
		else
			appInfoPairs.add(new BasicNameValuePair("orient", "p"));
		
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// A Surface rotation constant, passed to the activity as the rotation extra.
		parentRotation = display.getRotation();
		
		// Create an AdManager to connect to the server and request popup ad
		manager = new AdManager(context);
		manager.setTestMode(isTestMode);
		manager.setDevMode(isDevMode);
		manager.setAppInfoPairs(appInfoPairs);
		manager.setKeywords(keywords);
		manager.setInterstitialView(true);
		// Built after orient is appended, so the POST carries the current pairs, keywords and
		// flags.
		HttpPost request = manager.serverRequest(zoneId);

		// check if already had response cached
		if(cachedResponse != null) {
			
			// No network call in this branch; the stored reply is marked Loaded and shown if
			// presentAd asked for it.
			state = AdState.MNGAdStateLoaded;
			if(autoDisplay)
				showAd();
			
			Log.i(TAG, "makeRequest: Using cached content");
		}
		else {
			Log.i(TAG, "makeRequest: NOT Using cached content");
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				// Keep-alive is turned off only below API level 8.
				System.setProperty("http.keepAlive", "false");
			}
			
			try {
				
				HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
				
				connection.setDoOutput(true); // State that we're going to send something in the body.		        
		        request.getEntity().writeTo(connection.getOutputStream());  // Write data to url specified by connection
		        request.getEntity().writeTo(System.out); // Display data to console
		        
		        // HttpURLConnection throws IOException here for error statuses, which reaches the
		        // IOException handler below.
		        String response = IOUtils.toString(connection.getInputStream()); // Read the HTML result of post
		        
		        connection.disconnect();
		        
		        if(response != null && response != "") {
					
					// A new reply replaces any earlier one, and the listener hears of it before
					// any display.
					cachedResponse = response;
					
					if(popupAdListener != null)
						popupAdListener.didCacheInterstitial();
					
					// Example: the constructor's load leaves PreLoading, so the image is cached
					// first; presentAd from Created leaves Loading, so the ad is marked Loaded and
					// shown at once.
					if(state == AdState.MNGAdStatePreLoading) {
						cacheAdImage(response);
					} else {
						state = AdState.MNGAdStateLoaded;
						
						if(autoDisplay)
							showAd();
					}
					
					try { // set the custom frame html
						JSONObject parentJson = new JSONObject(response);
						customFrame = parentJson.optString("custom_frame", "");

						// The frame image is fetched into adImageMap under its own url; a reply
						// that is not JSON is only logged, and the state set above stands.
						if(customFrame != null && !customFrame.equals("")) {
							new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {
								@Override
								public void onTaskDone(String imageUrl, String imageBitmap) {
									setImageCache(imageUrl, imageBitmap);
								}
							}).execute(customFrame);
						}
					} catch (JSONException e) {
						Log.w(TAG, "Unable to parse response as json. Response: "+cachedResponse);
					}
				}
		        
		    } catch(MalformedURLException e) {
		        // MalformedURLException is caught first because it is a subclass of IOException;
		        // this path leaves state as it is and does not call the listener.
		        e.printStackTrace();
		    } catch (IOException e) {
		        e.printStackTrace();
		        // A failed request leaves no request pending, so the next presentAd asks again
		        state = AdState.MNGAdStateCreated;
		        if(popupAdListener != null)
		        	popupAdListener.didFailToLoad(e);
		    }
		}
		
	}
	
	/**
	 * Show the actual ad activity
	 */
	
	private void showAd() {
		// Cleared first so that a later image callback or a cached-reply path does not show the
		// same request again.
		autoDisplay = false;
		
		String html = "";
		int contentWidth = DEFAULT_WIDTH;
		int contentHeight = DEFAULT_HEIGHT;
		
		Boolean forceOrientation = false; // don't force orientation
		String winUrl = "";
		String externalArgs = "";
		String clickUrl = "";
		
		try {
			
			// With no cached reply, html stays empty and the else branch below reports the
			// failure.
			if(cachedResponse != null) {
				
				Activity activity = (Activity)context;
				
				JSONObject parentJson = new JSONObject(cachedResponse);
				html = parentJson.optString("html", "");
				contentWidth = parentJson.optInt("width", DEFAULT_WIDTH); 
				contentHeight = parentJson.optInt("height", DEFAULT_HEIGHT); 
				// The default of both means the current orientation is kept.
				String orientation = parentJson.optString("orientation", "both"); // force screen orientation
				winUrl = parentJson.optString("win_url", "");
				externalArgs = parentJson.optString("external_args", "");
				clickUrl = parentJson.optString("click_url", "");
				
				int currentOrientation = activity.getResources().getConfiguration().orientation;
				
				// Example: a reply of landscape while the device is in portrait locks landscape,
				// sets force_rotate and schedules the unlock.
				if(orientation.equals("landscape") && currentOrientation != Configuration.ORIENTATION_LANDSCAPE) {
					forceOrientation = true;
					parentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				else if(orientation.equals("portrait") && currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
					forceOrientation = true;
					parentOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				// An ad without external_args has no Voxel campaign. An invalid one throws here,
				// which reports didFailToLoad, but html and the fields read above are kept, so the
				// ad may still be shown below.
				JSONObject externalArgsJsonObject = new JSONObject(externalArgs.length() > 0 ? externalArgs : "{}");
				// A missing or non-numeric key reads as 0, which skips the campaign setup.
				int clientConnectionOptionCampaignId = externalArgsJsonObject.optInt("VXLClientConnectionOptionCampaignId", 0);
				int interstitialEnabled = externalArgsJsonObject.optInt("VXLInterstitialEnabled", 0);
				
				if(clientConnectionOptionCampaignId > 0) {
					VoxelSDK.initialize(context, "YOUR_VOXEL_APP_ID", "YOUR_VOXEL_APP_SECRET"); 
					if(interstitialEnabled > 0)
						VoxelSDK.prepareCampaign(clientConnectionOptionCampaignId); 
				}
				
			}
			
		} catch(JSONException jsonEx) {
			if(popupAdListener != null)
				popupAdListener.didFailToLoad(jsonEx);
		}
		
		// Only non-empty html is shown; an empty string here also covers a missing reply or a
		// parse failure before html was read.
		if(html.length() > 0) {
			state = AdState.MNGAdStateDisplayed;
			
			// Bare fragments get a page with a viewport and no margin; the test looks only for the
			// exact text <html>.
			if(!html.contains("<html>"))
				html = "<html><head><style type=\"text/css\">* {-webkit-tap-highlight-color: " +
					"transparent;}</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
					"maximum-scale=1.0, user-scalable=no\" /></head><body style=\"margin:0px;\">"+html+"</body></html>";
			
			Intent intent = new Intent(context, PopupAdActivity.class);
	        intent.putExtra("html", html);
	        intent.putExtra("width", contentWidth);
	        intent.putExtra("height", contentHeight);
	        intent.putExtra("orientation", parentOrientation);
	        intent.putExtra("rotation", parentRotation);
	        intent.putExtra("force_rotate", forceOrientation);
	        intent.putExtra("win_url", winUrl);
	        intent.putExtra("external_args", externalArgs);
	        intent.putExtra("click_url", clickUrl);
	        intent.putExtra("custom_frame", customFrame);
	        
	        // Cleared so that the next makeRequest goes to the network instead of reusing this
	        // reply.
	        cachedResponse = null; // reset the cached response
	        
	        if(popupAdListener != null)
	        	popupAdListener.willAppear();
	        
	        // Uses the AdManager from this instance's last makeRequest.
	        manager.increaseSessionDepthCount(zoneId);
	        
			// Only an Activity can receive AD_WILL_DISAPPEAR_CODE; any other context starts the
			// activity without a result.
			if(context instanceof Activity) {
				Activity activity = (Activity)context;
				activity.startActivityForResult(intent, AD_WILL_DISAPPEAR_CODE);
				activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			else
				context.startActivity(intent);
			
			
			if(forceOrientation) {
				Runnable run = new Runnable(){
		            public void run() {
		            	unlockOrientation();
		            }
		        };
		        
		        // Six seconds after launch, unlockOrientation hands the orientation back to the
		        // user setting.
		        worker.schedule(run, 6, TimeUnit.SECONDS); 
			}
		}
		else {
			// Back to Created so that the next presentAd sends a new request.
			state = AdState.MNGAdStateCreated; // reset the state
			
	        cachedResponse = null; // reset the cached response
	        
	        if(popupAdListener != null)
	        	popupAdListener.didFailToLoad(new Exception("HTML Content Empty. Can not display Ad."));
		}
        
	}
	
	/**
	 * Unlock the locked orientation
	 */
	private void unlockOrientation() {
		Activity activity = (Activity)context;
		// Called on the scheduler thread, not the UI thread.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
	}
	
	/**
	 * Cache the ad image
	 */
	
	public void cacheAdImage(String response) {
		// Takes the src of the first img tag in the reply's html and fetches that image in the
		// background; when no tag matches, the url passed on is empty.
		try {
			JSONObject parentJson = new JSONObject(response);
			
			String htmlString = parentJson.optString("html", "");
			
			// Example: <img class="a" src='x.png'> yields x.png in group 1.
			String imageRegex = "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>"; // To match any image and to convert string to only image urls
			
			Pattern p = Pattern.compile(imageRegex);
			Matcher m = p.matcher(htmlString);
			String adImageUrl = "";
			if (m.find()) {
				adImageUrl = m.group(1);
			}
			
			new ImageCacheTask(new ImageCacheTask.ImageCacheTaskCallback() {
				@Override
				public void onTaskDone(String imageUrl, String imageBitmap) {
					setImageCache(imageUrl, imageBitmap);
					
					// When presentAd was called during preloading, the ad is shown only after the
					// image fetch reports back.
					if(autoDisplay)
						showAd();
				}
			}).execute(adImageUrl);
			
		} catch (JSONException e) {
			e.printStackTrace();
			
			Log.i(TAG, "pre_cache  JSONException: "+e.getMessage());
		}finally {
			// Runs right after the fetch starts, not after it ends; a preload ends in Created, so
			// a later presentAd requests again and finds cachedResponse set.
			if (state != AdState.MNGAdStateLoaded)
				state = AdState.MNGAdStateCreated;
		}
	}
	
	/**
	 * Show the ad if it is loaded, otherwise request it and
	 * show it as soon as it is available.
	 */
	
	public void presentAd() {
		
		// Created starts a request with display on arrival; Loading and PreLoading only ask for
		// display; Loaded and Displayed call showAd, which, with the reply already cleared,
		// reports empty HTML and resets to Created.
		switch(state) {
		case MNGAdStateCreated:
			autoDisplay = true;
			state = AdState.MNGAdStateLoading;
			new AdRequestTask().execute();
		break;
		case MNGAdStateLoading:
			autoDisplay = true;
		break;
		case MNGAdStateLoaded:
			showAd();
		break;
		case MNGAdStateDisplayed:
			showAd();
		break;
		case MNGAdStatePreLoading:
			autoDisplay = true;
		break;
		}
		
	}
	
	/**
	 * Reset State of PopupAd
	 */
	public void resetState() {
		// State is static, so this resets every instance.
		state = AdState.MNGAdStateCreated;
	}
	
	/**
	 * Set the test mode of popup
	 * @param isTestMode boolean for testing mode of the ad
	 */
	public void testMode(boolean isTestMode) {
		// Takes effect on the next makeRequest; the constructor's request has already started
		// before this can be set.
		this.isTestMode = isTestMode;
	}
	
	/**
	 * Send the next bid requests to the test ad host
	 * @param isDevMode boolean for development mode of the ad
	 */
	public void devMode(boolean isDevMode) {
		this.isDevMode = isDevMode;
	}
	
}
