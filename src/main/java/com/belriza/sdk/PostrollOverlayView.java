/*
 * Shows an end-of-ad overlay for one app: a heading, the app's name and its cached icon, then
 * either a timed message or a button, with everything in mContainer rotated to match the UI. The
 * constructor works out the layout orientation and then builds the views. A timer, the button, a
 * tap on a tappable creative or a touch hit-tested in onTouchEvent can each end the postroll. All
 * of them go through dispatchCompletion, which clears the listener after calling it, so one
 * registered listener hears completion once.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;
import com.belriza.api.model.AppIcon;
import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;
import com.belriza.util.RotationUtils;

import java.io.File;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PostrollOverlayView extends AppOverlayView {
	protected static final String TAG = PostrollOverlayView.class.getSimpleName();
	
	public interface CompletionListener {
		public void onPostrollCompleted();
	}
	
	private Button mButton;
	
	private boolean mLandscape;
	
	private CompletionListener mListener;
	
	private ImageView mAppIcon;

	private TextView mAppName;
	
	private TextView mHeading;
	
	private TextView mMessage;
	
	private LinearLayout mSpinnerContainer;
	
	ProgressWheel mSpinner;
	
	private int mUIRotation;
	
	/**
	 * Only the full constructor can build this view; this one calls super and then always throws.
	 */
	public PostrollOverlayView(Context context) {
		super(context);
		throw new IllegalArgumentException("This constructor is not implemented");
	}
	
	/**
	 * uiRotation is in degrees and is passed to RotationUtils.applyRotation; onTouchEvent and
	 * translatePoint treat 0 as "not rotated".
	 */
	public PostrollOverlayView(Context activity, CampaignInfo campaignInfo, AppInfo appInfo, boolean landscape, int uiRotation) {
		super(activity, campaignInfo, appInfo);
		
		// A UI rotated by 90 or 270 degrees swaps the orientation
		if(uiRotation == 0 || uiRotation == 180) {
			// Together with the next assignment, the flag is kept as passed for 0 or 180 and
			// inverted for any other value. For example, landscape=true with uiRotation=90 gives
			// mLandscape=false, and with 180 gives true.
			landscape = !landscape;
		}
		
		mLandscape = !landscape;
		mUIRotation = uiRotation;
		
		// Runs last because createSubviews reads mLandscape and mUIRotation.
		createSubviews();
	}
	
	protected void createSubviews() {
		super.createSubviews();
		
		LinearLayout.LayoutParams containerLayoutParams = null;
		int iconMargin = 0;
		int bottomMargin = 0;
		
		// Landscape uses a 350dp-wide container with 15dp icon spacing and a 30dp gap under the
		// icon; portrait uses 300dp, 20dp and 40dp.
		if(mLandscape) {
			containerLayoutParams = new LinearLayout.LayoutParams(dpToPixels(350), LinearLayout.LayoutParams.WRAP_CONTENT);
			iconMargin = dpToPixels(15);
			bottomMargin = dpToPixels(30);
		} else {
			containerLayoutParams = new LinearLayout.LayoutParams(dpToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT);
			iconMargin = dpToPixels(20);
			bottomMargin = dpToPixels(40);
		}
		
		mContainer.setLayoutParams(containerLayoutParams);
		mContainer.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Turns off clipping so children are not cut at the container's bounds.
		mContainer.setClipChildren(false);
		
		
		mHeading = new TextView(getContext());
		LinearLayout.LayoutParams headingLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		headingLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		mHeading.setLayoutParams(headingLayoutParams);
		mHeading.setTextColor(getTextColor());
		mHeading.setTextSize(19);
		mHeading.setText("Thanks for playing");
		
		mContainer.addView(mHeading);
		
		
		mAppName = new TextView(getContext());
		LinearLayout.LayoutParams appNameLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		appNameLayoutParams.topMargin = iconMargin;
		appNameLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		mAppName.setLayoutParams(appNameLayoutParams);
		mAppName.setTextColor(getTextColor());
		mAppName.setTextSize(19);
		mAppName.setTypeface(Typeface.DEFAULT_BOLD);
		mAppName.setText(mAppInfo.getName());
		
		mContainer.addView(mAppName);
		
		
		mAppIcon = new ImageView(getContext());
		int iconSize = dpToPixels(70);
		LinearLayout.LayoutParams appIconLayoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		appIconLayoutParams.topMargin = iconMargin;
		appIconLayoutParams.bottomMargin = bottomMargin;
		mAppIcon.setLayoutParams(appIconLayoutParams);
		mAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		AppIcon icon = mAppInfo.getIcon();
		
		// With no icon in AppInfo, no icon view is added. With an icon whose cached file is
		// missing, an empty 70dp image view still takes its place.
		if(icon != null) {
			File iconFile = VoxelSDK.getAssetManager().getCachedFile(icon.getAssetKey());
			
			if(iconFile != null) {
				BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconFile.getAbsolutePath());
				mAppIcon.setImageDrawable(iconDrawable);
			}
			
			mContainer.addView(mAppIcon);
		}
		
		// TIMER postrolls show an icon and the overlay text and end on their own. Any other type
		// shows a button that the user must press.
		if(mCampaignInfo.getPostrollType() == CampaignInfo.PostrollType.TIMER) {
			mSpinnerContainer = new LinearLayout(getContext());
			LinearLayout.LayoutParams spinnerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mSpinnerContainer.setLayoutParams(spinnerLayoutParams);
			mSpinnerContainer.setOrientation(LinearLayout.HORIZONTAL);
			mSpinnerContainer.setGravity(Gravity.CENTER_VERTICAL);
			
			ImageView gpIcon = new ImageView(getContext());
			int gpIconSize = dpToPixels(25);
			gpIcon.setLayoutParams(new LinearLayout.LayoutParams(gpIconSize, gpIconSize));
			// Loads the GOOGLE_PLAY_ICON static asset from the SDK's cache; if it is not cached,
			// the view stays blank at 25dp.
			File file = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.GOOGLE_PLAY_ICON.getAssetKey());
			
			if(file != null) {
				gpIcon.setImageDrawable(new BitmapDrawable(getContext().getResources(), file.getAbsolutePath()));
			}
			gpIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			mSpinnerContainer.addView(gpIcon);
			
			mMessage = new TextView(getContext());
			LinearLayout.LayoutParams msgLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			msgLayoutParams.leftMargin = dpToPixels(8);
			// Weight 2 lets the message take the row's spare width beside the fixed-size icon.
			msgLayoutParams.weight = 2;
			mMessage.setLayoutParams(msgLayoutParams);
			mMessage.setTextColor(getTextColor());
			mMessage.setTextSize(19);
			mMessage.setText(mCampaignInfo.getPostrollOverlayText());
			
			mSpinnerContainer.addView(mMessage);
			
			// Schedules completion as soon as the view is built, not when it is shown.
			startTimer();
			
			mContainer.addView(mSpinnerContainer);
		} else {
			mButton = new Button(getContext());
			LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(dpToPixels(200), LinearLayout.LayoutParams.WRAP_CONTENT);
			mButton.setLayoutParams(buttonLayoutParams);
			mButton.setBackgroundDrawable(createButtonDrawable());
			mButton.setTextColor(Color.WHITE);
			mButton.setText(mCampaignInfo.getPostrollOverlayText());
			mButton.setTextSize(18);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dispatchCompletion();
				}
			});
			
			mContainer.addView(mButton);
		}
		
		// On a tappable creative, a click anywhere on the overlay also ends the postroll.
		if(mCampaignInfo.isTappableCreative()) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dispatchCompletion();
				}
			});
		}

		// Applied after all children are added, so the whole container turns as one.
		RotationUtils.applyRotation(mContainer, mUIRotation);
	}
	
	/**
	 * Any trigger may fire after another has already done so. Nulling the listener makes the later
	 * calls do nothing, so completion reaches a given listener at most once.
	 */
	protected void dispatchCompletion() {
		if(mListener != null) {
			mListener.onPostrollCompleted();
		}
		mListener = null;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		
		// Only needed when the UI is rotated and a button exists. The raw touch is mapped back
		// through translatePoint and compared with the button's on-screen bounds from
		// getLocationOnScreen. The strict comparisons mean a touch exactly on an edge misses.
		if(mUIRotation != 0 && mButton != null) {
			int[] buttonPos = new int[2];
			mButton.getLocationOnScreen(buttonPos);
			
			int[] touchPos = new int[2];
	        touchPos[0] = (int) event.getRawX();
	        touchPos[1] = (int) event.getRawY();
	        
	        translatePoint(touchPos);
	        
	        if(touchPos[0] > buttonPos[0] && touchPos[1] > buttonPos[1] && touchPos[0] < buttonPos[0]+mButton.getWidth() && touchPos[1] < buttonPos[1]+mButton.getHeight()) {
		        // We touched inside the button
	        	
	        	if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
	        		mButton.setPressed(true);
	        	} else if(event.getActionMasked() == MotionEvent.ACTION_UP) {
	        		mButton.setPressed(false);
	        		dispatchCompletion();
	        	}
	        }
		}
        
        // Always consumes the event, whether or not it hit the button.
        return true;
	}
	
	public void setCompletionListener(CompletionListener listener) {
		this.mListener = listener;
	}
	
	protected void startTimer() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				dispatchCompletion();
			}
		}, mCampaignInfo.getPostrollOverlayDuration() * 1000);
	}
	
	/**
	 * Translate a point based on the actual rotation of the UI. 
	 * @param point The point to translate (point in X, Y coordinates)
	 */
	protected void translatePoint(int[] point) {
		// Removes this view's window offset, rotates the point about the view's centre, then adds
		// the offset back. Rotation applies only for a positive mUIRotation.
		int[] windowLoc = new int[2];
		this.getLocationInWindow(windowLoc);
		
		point[0] -= windowLoc[0];
		point[1] -= windowLoc[1];
		
		if(mUIRotation > 0) {
			// Undoes the UI rotation, so a point drawn at +90 degrees is rotated by -90.
			float normalizedInverseRotation = RotationUtils.normalizeDegrees(0 - mUIRotation);
			int width = this.getWidth();
			int height = this.getHeight();
	
			int originX = width/2;
			int originY = height/2;
			
		    // Converts degrees to radians for Math.cos and Math.sin.
		    float radians = (float) ((normalizedInverseRotation * Math.PI) / 180.0); // Value in radians
		    float cos = (float)Math.cos(radians);
		    float sin = (float)Math.sin(radians);
	
	    	// Let's zero out the origin point, then rotate, then -as it were- "replace" the origin point
		    float x1 = point[0] - originX;
		    float y1 = point[1] - originY;
	    	
		    // Standard 2D rotation about the centre. For a 400x200 view at 90 degrees, cos≈0 and
		    // sin=-1, so a point 100px right of the centre (x1=100, y1=0) moves to x2≈0, y2=-100.
		    float x2 = (cos*(x1) - sin*(y1));
		    float y2 = (sin*(x1) + cos*(y1));
		    // The int cast truncates toward zero, so tiny float errors such as -4e-6 become 0. The
		    // example point ends up at (200, 0) before the window offset returns.
		    point[0] = (int) x2 + originX;
		    point[1] = (int) y2 + originY;
		}	
		
		point[0] += windowLoc[0];
		point[1] += windowLoc[1];
	}

}
