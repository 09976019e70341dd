/*
 * Shows a full-screen interstitial ad and picks one of three paths in onCreate. If the launching
 * intent carries a "url" extra, a background task follows that address's redirects, opens the
 * result with a view intent and closes the activity. Otherwise the HTML, size, orientation and
 * tracking extras are read. When the external args enable both a campaign id and the interstitial
 * flag, and VoxelSDK can display an ad, the ad is handed to VoxelSDK. In every other case the
 * activity builds a dimmed overlay, a frame, a WebView and a close button. A click relaunches this
 * activity with the click URL as "url", so the redirect path handles it, and finishPopup resets
 * the static state shared with PopupAd.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetec.appsponsorsdk.resource.Drawables;
import com.tordetec.appsponsorsdk.utils.Base64;
import com.belriza.sdk.VoxelSDK;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PopupAdActivity extends Activity {
	private static final String TAG = "PopupAdActivity";
	
	/**
	 * Intent extra keys read by onCreate; EXTRA_CUSTOM_FRAME holds a key into PopupAd.adImageMap,
	 * not image data, and EXTRA_ROTATION holds a Surface rotation constant used by
	 * lockOrientation.
	 */
	public static final String EXTRA_HTML = "html";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";
	public static final String EXTRA_ORIENTATION = "orientation";
	public static final String EXTRA_ROTATION = "rotation";
	public static final String EXTRA_CUSTOM_FRAME = "custom_frame";
	public static final String EXTRA_FORCE_ROTATE = "force_rotate";
	
	/**
	 * Tracking extras: the win URL is fetched when the ad shows, the click URL is passed back to
	 * this activity as "url", and the external args are a JSON string parsed for campaign
	 * settings.
	 */
	public static final String EXTRA_WIN_URL = "win_url";
	public static final String EXTRA_CLICK_URL = "click_url";
	public static final String EXTRA_EXTERNAL_ARGS = "external_args";
	
	
	/**
	 * Result code set when the ad is finished.
	 */
	public static final int RESULT_AD_FINISHED = 3;
	
	/**
	 * Holds a Configuration orientation until lockOrientation replaces it with the ActivityInfo
	 * screen-orientation constant it passes to setRequestedOrientation.
	 */
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private int rotation = Surface.ROTATION_0;
	private boolean forceRotate = false;
	/**
	 * A non-empty value switches onCreate to the redirect path; ResolveAdUrlTask overwrites it
	 * with the resolved address.
	 */
	private String adUrl = "";
	private String winUrl = "";
	private String external_args = "";
	private String clickThroughUrl = "";
	private String clickUrl = "";
	/**
	 * Default ad size in dp, used when the intent gives no size; MAX_SMALL_SIZE is the dp limit
	 * above which the larger frame images are used.
	 */
	private static final int DEFAULT_HEIGHT = 300;
	private static final int DEFAULT_WIDTH = 300;
	private static final int MAX_SMALL_SIZE = 390;
	/**
	 * Starts as an adImageMap key and is replaced in onCreate by the base64 frame image stored
	 * under that key.
	 */
	private String frameEncoded = "";
	/**
	 * Keeps onResume from sending the win URL again when the activity resumes more than once.
	 */
	private boolean winUrlSent = false;
	
	/**
	 * Parsed from the external args, 0 when absent or unparseable; they select the VoxelSDK paths
	 * and the sub4 value.
	 */
	private int voxelCampaignID = 0; 
	private int voxelInterstitialEnabled = 0;
	
	private RelativeLayout rl;
	private WebView webview;
		
	/**
	 * Sets result code 3, gives the listener willDisappear, closes with a fade and clears
	 * PopupAd.autoDisplay and its state. finish() does not return early, so callers can still
	 * start the click intent afterwards.
	 */
	private void finishPopup(){
		Intent returnIntent = new Intent();
		setResult(RESULT_AD_FINISHED, returnIntent);
		if (PopupAd.popupAdListener!=null)
			PopupAd.popupAdListener.willDisappear();
		this.finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		PopupAd.autoDisplay=false;
		PopupAd.state = PopupAd.AdState.MNGAdStateCreated;
		
	}

	
	/**
	 * Encodes the campaign settings as 2 when both are positive, 1 when only the campaign id is,
	 * else 0. For example, campaign 7 with the flag 0 gives "&sub4=1". The leading "&" means the
	 * result only extends a URL that already has a query string.
	 */
	private String	getSub4String(){
		int sub4 = 0;
		
		if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0)
			sub4 = 2;
		else if (voxelCampaignID > 0)
			sub4 = 1;
		
		return "&sub4=" + Integer.toString(sub4);
	}
	
	/**
	 * Fetches each URL with a GET off the main thread. Null or empty URLs are skipped, and
	 * failures are logged so the loop goes on. The body of the last successful response is
	 * returned, or "" when none succeed.
	 */
	private class WinURLPageTask extends AsyncTask<String, Void, String> {
		private static final String TAG = "WinURLPageTask";

		protected String doInBackground(String... urls) {
			String response = "";
			
			for (String urlStr : urls) {
				if (urlStr == null || urlStr.equals("")) continue;
				
				// A new client per URL, so no connection state is shared between requests.
				DefaultHttpClient httpclient = new DefaultHttpClient();

				try {
					HttpGet httpget = new HttpGet(urlStr);
					HttpResponse resp = httpclient.execute(httpget);
					HttpEntity entity = resp.getEntity();

					response = EntityUtils.toString(entity);

					Log.i(TAG, "win url RESPONSE: " + response);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
				} catch (IOException e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					Log.i(TAG, "win url EXCEPTION: " + e.getMessage());
				}
			}
			
			return response;
		}

		/**
		 * The result is only logged; nothing else waits for the win request.
		 */
		protected void onPostExecute(String result) {
			Log.i(TAG, "Win_url sent result: " + result);
		}
	}


	/**
	 * Turns the Configuration orientation plus the Surface rotation into a fixed or reverse
	 * ActivityInfo orientation, so the screen stays as the ad was opened. Example for a portrait
	 * ad on a default device: rotation 0 or 270 gives PORTRAIT, and 90 or 180 gives
	 * REVERSE_PORTRAIT. Any orientation other than portrait or landscape is passed on unchanged.
	 */
	private void lockOrientation() {
		int kindleReverseLandscape = Surface.ROTATION_90;
		int kindleReversePortrait = Surface.ROTATION_270;
			
		// On the two device models matched here, 90 and 270 swap meaning, so the rotations kept as
		// normal orientation are exchanged.
		if (Build.PRODUCT.equals("Kindle Fire")
				&& (Build.MODEL.equals("KFJWI") || Build.MODEL.equals("KFTT"))) {
			kindleReversePortrait = Surface.ROTATION_90;
			kindleReverseLandscape = Surface.ROTATION_270;
		}
		// sets the orientation to the current rotation
		switch (orientation) {
		// portrait
		case Configuration.ORIENTATION_PORTRAIT:
			// Reverse orientations exist only from Gingerbread on; older versions always get the
			// normal orientation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				if (rotation == Surface.ROTATION_0
						|| rotation == kindleReversePortrait) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			break;

		// landscape
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				if (rotation == Surface.ROTATION_0
						|| rotation == kindleReverseLandscape) {
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			break;
		}

		// set the rotation to be locked to the orientation choice above
		this.setRequestedOrientation(orientation);
	}
	
	

	/**
	 * Chooses between the redirect path, the VoxelSDK interstitial and the WebView interstitial.
	 * Only the WebView path calls setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content view is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent src = getIntent();
		Bundle extras = src.getExtras();
		
		// A "url" extra marks a relaunch from a click; the method returns before any layout is
		// built, and ResolveAdUrlTask finishes the activity.
		if (extras.getString("url") != null)
			adUrl = extras.getString("url");
		
		if (adUrl != "") {
			new ResolveAdUrlTask(this).execute();
			return;
		}

		// Kept as floats in dp; they feed applyDimension and the frame-scaling ratios below.
		float adWidth = DEFAULT_WIDTH, adHeight = DEFAULT_HEIGHT;
		String html = null;

		Intent intent = getIntent();
		if (intent != null) {
			html = intent.getStringExtra(EXTRA_HTML);
			adWidth = intent.getIntExtra(EXTRA_WIDTH, DEFAULT_WIDTH);
			adHeight = intent.getIntExtra(EXTRA_HEIGHT, DEFAULT_HEIGHT);

			WindowManager wm = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			// Missing extras fall back to the current configuration orientation and display
			// rotation.
			orientation = intent.getIntExtra(EXTRA_ORIENTATION,
					getResources().getConfiguration().orientation);
			rotation = intent.getIntExtra(EXTRA_ROTATION, wm
					.getDefaultDisplay().getRotation());

			forceRotate = intent.getBooleanExtra(EXTRA_FORCE_ROTATE, false);

			// voxel urls
			winUrl = intent.getStringExtra(EXTRA_WIN_URL);
			external_args = intent.getStringExtra(EXTRA_EXTERNAL_ARGS);
			clickUrl = intent.getStringExtra(EXTRA_CLICK_URL);
				
			// encoded frame
			frameEncoded = intent.getStringExtra(EXTRA_CUSTOM_FRAME);
		}

		// parse ext args
		try {
			// Malformed JSON is ignored, so both campaign values stay 0 and the WebView path is
			// used.
			if (external_args != null && external_args != "") {
				JSONObject externalArgsJson = new JSONObject(external_args);
				voxelCampaignID = externalArgsJson.optInt(
						"VXLClientConnectionOptionCampaignId", 0);
				voxelInterstitialEnabled = externalArgsJson.optInt(
						"VXLInterstitialEnabled", 0);
			}
		} catch (JSONException e) {

		}

		// Calls finish() directly, so no result code is set, no listener is called and PopupAd
		// state is left as it is.
		if (html == null || html.trim().length() == 0) {
			// nothing to do here
			finish();
			return;
		}

		// voxel
		if (voxelCampaignID > 0 && voxelInterstitialEnabled > 0 // use voxel
				&& VoxelSDK.canDisplayAd()) {
			
			// No content view is set here; the activity stays open behind the VoxelSDK
			// interstitial until onSessionFinished calls finishPopup.
			VoxelSDK.displayInterstitial(this, this.voxelCampaignID, new VoxelAppDialog.StateListener() {				
				@Override
				public void onSessionStarted() {
					Log.d(TAG, "onSessionStarted");
					
					// voxel win url
					WinURLPageTask winTask = new WinURLPageTask();
					// Sends the win URL with the sub4 suffix when the session starts; onResume
					// also sends winUrl on the first resume.
					winTask.execute(new String[] { winUrl + getSub4String() });				}
				
				@Override
				public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int totalSecsElapsed) {
					Log.d(TAG, "onSessionFinished");
					
					finishPopup();
					
					// Unless the user closed the session, the click URL is opened through a new
					// instance of this activity, which resolves it on the redirect path.
					if ( reason != VoxelAppDialog.FinishReason.USER_CLOSED ) {
						// click url open in a new activity
						Intent clickIntent = new Intent(getApplicationContext(),
								PopupAdActivity.class);
						// Starting an activity from the application context requires
						// FLAG_ACTIVITY_NEW_TASK.
						clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
						clickIntent.putExtra("url", clickUrl + getSub4String());
						startActivity(clickIntent);						
					}
					
					return true;
				}
			});			
		} else { // show normal AA interstitial
			// lock rotation unless a forced orientation was given
			if (!forceRotate) {
				// Without force_rotate the current orientation is locked; with it, the given value
				// is passed straight to setRequestedOrientation, so the caller must supply an
				// ActivityInfo constant.
				lockOrientation();
			} else {
				this.setRequestedOrientation(orientation);
			}

			// Convert dp to px
			float adWidthPx = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources()
							.getDisplayMetrics());
			// dp become pixels at the screen density; at density 2.0, 300 dp becomes 600 px.
			float adHeightPx = TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, adHeight, getResources()
							.getDisplayMetrics());
			
			// The flag is set before setContentView so it applies to the window when its content
			// is created.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// set the window to be hardware accelerated
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
			
			// set relative layout
			rl = new RelativeLayout(this);
			rl.setPadding(0, 0, 0, 0);
			WindowManager.LayoutParams rl_params = new WindowManager.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rl.setLayoutParams(rl_params);
				
			// OVERLAY
			RelativeLayout.LayoutParams overlayLP = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			View overlay = new View(this);
			// Views get fixed ids so RelativeLayout rules can refer to them; the close button is
			// positioned relative to id 258.
			overlay.setId(256);
			overlay.setBackgroundColor(Color.DKGRAY);
			overlay.setLayoutParams(overlayLP);
			// Before Honeycomb there is no setAlpha, so a 3 ms AlphaAnimation with fillAfter holds
			// the overlay at 0.8 alpha.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				overlay.setAlpha(0.8f);
			} else {
				AlphaAnimation overlayAnimation = new AlphaAnimation(
						1.0f, 0.8f);
				overlayAnimation.setDuration(3);
				overlayAnimation.setFillAfter(true);
				overlay.startAnimation(overlayAnimation);
			}
			rl.addView(overlay);

			// frame
			ImageView frame = new ImageView(this);
			frame.setId(257);
			RelativeLayout.LayoutParams frameLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			frameLP.addRule(RelativeLayout.CENTER_IN_PARENT);
			frame.setLayoutParams(frameLP);
			// Example at density 2.0: the limit is 780 px, so a 300×300 dp ad (600 px) uses the
			// small frame. Because the landscape test is strict, a square ad counts as portrait.
			int maxSmall = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, MAX_SMALL_SIZE, getResources()
							.getDisplayMetrics());
			boolean useBigFrame = (int) Math.max(adWidthPx,
					adHeightPx) > maxSmall;
			boolean isLandscape = adWidthPx > adHeightPx;
			BitmapDrawable frameBitmap = null;
			float defaultWidth = 0;
			float defaultHeight = 0;
			// defaultWidth/defaultHeight are the reference sizes of the chosen frame variant;
			// custom frames not matching the ad size are scaled against them.
			if (useBigFrame) {
				if (isLandscape) {
					frameBitmap = Drawables.FRAME_LANDSCAPE
							.decodeImage(this);
					defaultWidth = 750;
					defaultHeight = 560;
				} else {
					frameBitmap = Drawables.FRAME_PORTRAIT
							.decodeImage(this);
					defaultWidth = 560;
					defaultHeight = 750;
				}
			} else {
				if (isLandscape) {
					frameBitmap = Drawables.FRAME_SMALL_LANDSCAPE
							.decodeImage(this);
					defaultWidth = 390;
					defaultHeight = 200;
				} else {
					frameBitmap = Drawables.FRAME_SMALL_PORTRAIT
							.decodeImage(this);
					defaultWidth = 240;
					defaultHeight = 350;
				}
			}
			
			// A recreated activity can start before any PopupAd has made the image map
			if (frameEncoded != null && !frameEncoded.equals("")) {
				// A missing map or key gives null, which falls through to the built-in frame.
				frameEncoded = PopupAd.adImageMap == null ? null : PopupAd.adImageMap.get(frameEncoded);
			}
	  
			
			// use the dimensions to scale the frame if we have any
			if (frameEncoded != null && frameEncoded.length() > 0) {
				
				byte[] data = Base64.decode(frameEncoded, 0);
		        Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
		       
				BitmapDrawable customFrameDrawable = new BitmapDrawable(getResources(),bm);
				
				Bitmap finalBitmap = null;
				// frame already has the ad size
				if (adWidth == customFrameDrawable.getBitmap().getWidth() && adHeight == customFrameDrawable.getBitmap().getHeight()){
					finalBitmap = Bitmap.createScaledBitmap(
							customFrameDrawable.getBitmap(),
							(int) Math.floor(customFrameDrawable.getBitmap().getWidth()
									* (adWidthPx / adWidth)), (int) Math.floor(customFrameDrawable.getBitmap().getHeight()
											* (adHeightPx / adHeight)), false);
				}else{// frame sized for the default frame dimensions
					// First scale from the reference size to the ad size, then by density.
					// Example: small landscape reference 390×200, ad 300×150 dp, bitmap 420×230:
					// floor(420×300/390)=323 and floor(230×150/200)=172, then ×2 gives 646×344 px.
					Bitmap finalBitmapIntermediate = Bitmap.createScaledBitmap(
							customFrameDrawable.getBitmap(),
							(int) Math.floor(customFrameDrawable.getBitmap().getWidth()
									* (adWidth / defaultWidth)), (int) Math.floor(customFrameDrawable.getBitmap().getHeight()
											* (adHeight / defaultHeight)), false);
					
					finalBitmap = Bitmap.createScaledBitmap(
							finalBitmapIntermediate,
							(int) Math.floor(finalBitmapIntermediate.getWidth()
									* (adWidthPx / adWidth)), (int) Math.floor(finalBitmapIntermediate.getHeight()
											* (adHeightPx / adHeight)), false);
				}
							
				frame.setImageDrawable(new BitmapDrawable(getResources(),finalBitmap));
				frame.getLayoutParams().width = finalBitmap.getWidth();
				frame.getLayoutParams().height = finalBitmap.getHeight();
				// The frame view is exactly the bitmap size and CENTER does no further scaling.
				frame.setScaleType(ImageView.ScaleType.CENTER);
			}
			// default frame
			else {
				// The built-in frame view is 36 px larger than the ad in each direction; this
				// margin is in pixels, so it does not grow with density.
				frame.setImageDrawable(frameBitmap);
				frame.getLayoutParams().width = (int) (36 + adWidthPx);
				frame.getLayoutParams().height = (int) (36 + adHeightPx);				
			}
			
			frame.setPadding(0, 0, 0, 0);
			frame.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			rl.addView(frame);
			
			frame.setVisibility(View.VISIBLE);

			// WEBVIEW SETUP
			webview = new WebView(this);
			webview.setId(258);
			webview.setScrollContainer(false);
		
			// Centered in the parent like the frame, so the ad sits in the middle of the frame.
			RelativeLayout.LayoutParams webLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			// javascript friendly and catch touches
			webLP.addRule(RelativeLayout.CENTER_IN_PARENT, frame.getId());
			webview.setLayoutParams(webLP);
			// Move events are consumed so the page cannot scroll; taps still reach the WebView and
			// can start a click.
			webview.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent me) {
					// consume move events so the webview can't be scrolled
					return me.getAction() == MotionEvent.ACTION_MOVE;
				}
			});
			// Plugin support uses setPluginsEnabled before Froyo and setPluginState from Froyo on.
			webview.getSettings().setJavaScriptEnabled(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
				webview.getSettings().setPluginsEnabled(true);
			} else {
				webview.getSettings().setPluginState(WebSettings.PluginState.ON);
			}

			// get rid of scroll bars
			webview.setHorizontalScrollBarEnabled(false);
			webview.setVerticalScrollBarEnabled(false);

			// Captures the src value of the first img tag in single or double quotes.
			Pattern p = Pattern
					.compile("<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
			Matcher m = p.matcher(html);

			// inline the first cached image as a data url
			if (m.find()) {
				// Only this first match is replaced, and only on Honeycomb or later when the cache
				// has the URL. Example: src="a.png" becomes src="data:image;base64,<cached data>",
				// with the text around it kept.
				String theUrl = m.group(1);
				int theStart = m.start(1);
				int theEnd = m.end(1);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && PopupAd.adImageMap != null && PopupAd.adImageMap.containsKey(theUrl)) {
					String base64Image = PopupAd.adImageMap.get(theUrl);
					// An empty cached entry leaves the HTML unchanged.
					if (base64Image != "") {
						StringBuffer newHtml = new StringBuffer();
						newHtml.append(html.substring(0, theStart));
						newHtml.append("data:image;base64,");
						newHtml.append(base64Image);
						newHtml.append(html.substring(theEnd, html.length()));
						html = newHtml.toString();
					}
				}
			}
			
			// The page is loaded from a data URL; onPageStarted recognizes it by the
			// "data:text/html" text and lets it load.
			try {
				// encode it to base64 and use loadData
				byte[] htmlBytes = html.getBytes("UTF-8");
				String encodedHTML = android.util.Base64.encodeToString(
						htmlBytes, android.util.Base64.DEFAULT);
				webview.loadData(encodedHTML, "text/html; charset=utf-8",
						"base64");
			} catch (UnsupportedEncodingException e) {
				// Fallback if UTF-8 is unavailable, which Java requires every platform to support.
				webview.loadData(html, "text/html", "utf-8");
			}
			// The WebView gets exactly the ad's pixel size; the frame around it is larger.
			webview.getLayoutParams().width = (int) (adWidthPx);
			webview.getLayoutParams().height = (int) (adHeightPx);
			rl.addView(webview);

			// CLOSE BUTTON
			ImageButton closeButton = new ImageButton(this);
			// RIGHT_OF and ABOVE put the button outside the WebView's top-right corner; the -15
			// left and 15 top margins pull it back over the corner. The 50 px added to each side
			// of the image enlarges the touch area around the centered icon.
			closeButton.setId(259);
			closeButton.setPadding(0, 0, 0, 0);
			closeButton.setScaleType(ImageView.ScaleType.CENTER);
			RelativeLayout.LayoutParams closeLP = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			closeLP.addRule(RelativeLayout.RIGHT_OF, webview.getId());
			closeLP.addRule(RelativeLayout.ABOVE, webview.getId());
			closeLP.leftMargin = -15;
			closeLP.topMargin = 15;
			closeButton.setLayoutParams(closeLP);
			closeButton.setBackgroundColor(Color.TRANSPARENT);		
			BitmapDrawable closeBDrawable = Drawables.CLOSE_BUTTON_SMALL.decodeImage(this);
			closeButton.setImageDrawable(closeBDrawable);
			closeButton.getLayoutParams().height = closeBDrawable
					.getBitmap().getHeight() + 50;
			closeButton.getLayoutParams().width = closeBDrawable.getBitmap()
					.getWidth() + 50;
			rl.addView(closeButton);
			
			// The listener receives didCloseInterstitial, then willDisappear from finishPopup.
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (PopupAd.popupAdListener!=null) 
						PopupAd.popupAdListener.didCloseInterstitial();
					
					finishPopup();
				}
			});

			// Navigation is stopped in shouldOverrideUrlLoading, and any page start other than the
			// ad's own data page is handled as a click.
			webview.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false means that you are going to load this url
					// in the webView itself
					// Returning true means that you need to handle what to do
					// with the url e.g. open web page in a Browser
					view.stopLoading();
					return false;

				}

				// A click stops loading and tells the listener. A campaign id with VoxelSDK able
				// to display starts a session, even if the interstitial flag is 0. Otherwise the
				// popup closes and the click URL is reopened through this activity.
				public void onPageStarted(WebView view, String url,
						android.graphics.Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					
					// the base64 encoded ad page itself is let through
					if (url.indexOf("data:text/html") > -1)
						return;
					
					view.stopLoading();

					if (PopupAd.popupAdListener!=null) {
						PopupAd.popupAdListener.didClickInterstitial();
					}

					if ( (voxelCampaignID > 0) && VoxelSDK.canDisplayAd()) {
						Log.i(TAG, "start voxel flow");
						// The ad views are removed before the session dialog is shown; the
						// activity stays open until the session finishes.
						rl.removeAllViews();
						
						VoxelAppDialog voxelAd = VoxelSDK.createSessionDialog(PopupAdActivity.this, voxelCampaignID);
						voxelAd.setStateListener(new VoxelAppDialog.StateListener() {
							@Override
							public void onSessionStarted() { // will be shown
								Log.d(TAG, "onSessionStarted");
							}
							
							@Override
							public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int totalSecsElapsed) {
								Log.d(TAG, "onSessionFinished");
								
								// Here, unlike the interstitial path, the click URL is opened for
								// every finish reason.
								finishPopup();
								
								// click url open in a new activity
								Intent clickIntent = new Intent(getApplicationContext(),
										PopupAdActivity.class);
								clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
								clickIntent.putExtra("url", clickUrl + getSub4String());
								startActivity(clickIntent);
								
								return true;
							}
						});
						
						voxelAd.show();

					} else {
						finishPopup();
						
						// click url open in a new activity
						Intent clickIntent = new Intent(getApplicationContext(),
								PopupAdActivity.class);
						clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
						clickIntent.putExtra("url", clickUrl + getSub4String());
						startActivity(clickIntent);						
					}
				};
			});

			// Reached only on the WebView path; the other paths never set a content view.
			setContentView(rl);
		}
	}

	/**
	 * WebView.onPause is called by reflection, so a missing or failing method is only printed and
	 * the activity still pauses.
	 */
	@Override
	protected void onPause() {
		// pause the webview along with the activity
		super.onPause();

		try {
			if (webview != null) {
				Class.forName("android.webkit.WebView")
						.getMethod("onPause", (Class[]) null)
						.invoke(webview, (Object[]) null);
			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set before the request starts, so only the first resume sends it. On the
	 * redirect path winUrl stays "" and nothing is sent.
	 */
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
		// voxel win url, once for the ad shown
		if (!winUrlSent && winUrl != null && !winUrl.equals("")) {
			winUrlSent = true;
			new WinURLPageTask().execute(new String[] { winUrl + getSub4String() });
		}
		super.onResume();
	}

	
	// ad url
	private class ResolveAdUrlTask extends AsyncTask<String, Integer, String> {
		/**
		 * Shown in onPreExecute and dismissed in onPostExecute before the resolved URL is opened.
		 */
		private ProgressDialog dialog;
		Activity activity;

		/**
		 * The activity is the context for the progress dialog.
		 */
		private ResolveAdUrlTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... urls) {
			// postData overwrites adUrl in the background; onPostExecute reads it afterwards on
			// the main thread.
			postData();
			return null;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (dialog != null) {
				dialog.dismiss();
			}
			// The activity is closed first; startActivity still works, and the new task flag lets
			// the target open on its own.
			finish();
		 
			// replacing https://play.google.com/store/apps/...
			if (adUrl.indexOf("https://play.google.com/store/apps/") > -1)
				adUrl = adUrl.replace("https://play.google.com/store/apps/", "market://");
	
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity, 0);
			dialog.setTitle("");
			dialog.setCancelable(false);
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		// follows redirects to resolve the final ad url
		public void postData() {
			// Market URLs need no network request and are opened as given.
			if (adUrl.indexOf("market://") == 0)
				return;
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(adUrl);
			try {
				HttpContext httpContext = new BasicHttpContext();
				HttpResponse response = httpclient.execute(httpget, httpContext);
				// A non-200 status is thrown and caught below, so adUrl keeps its original value
				// and that address is opened.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().toString());
				}
				
				HttpUriRequest currentReq = (HttpUriRequest) httpContext
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost) httpContext
						.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				adUrl = (currentReq.getURI().isAbsolute()) ? currentReq.getURI()
						.toString() : (currentHost.toURI() + currentReq
						.getURI());
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}	
}
