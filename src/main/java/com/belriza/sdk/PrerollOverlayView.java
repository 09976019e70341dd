/*
 * Builds the overlay shown before an ad: the app's icon, bold name and a two-line description in a
 * top row, with a full-width action button below, all inside the base class's mContainer. The
 * orientation passed to the constructor picks one of two layouts. Landscape puts the icon on the
 * left with the text beside it; portrait stacks everything centred. Clicks are attached afterwards
 * through setOnButtonClickedListener.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belriza.api.model.AppIcon;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.view.AppOverlayView;

import java.io.File;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class PrerollOverlayView extends AppOverlayView {
	/**
	 * The RIGHT_OF and BELOW rules refer to these ids. They only need to differ within mTopRow.
	 */
	private static final int APP_ICON_ID = 1;
	private static final int APP_NAME_ID = 2;
	/**
	 * In dp, converted with dpToPixels for each layout.
	 */
	private static final int ICON_SIZE = 80;
	
	private Button mButton;
	private boolean mLandscape;
	
	private ImageView mAppIcon;
	private TextView mAppName;
	private TextView mDescription;
	private RelativeLayout mTopRow;
	
	public PrerollOverlayView(Context activity, CampaignInfo campaignInfo, boolean landscape) {
		// campaignInfo must be non-null, since its AppInfo is read before anything else.
		super(activity, campaignInfo, campaignInfo.getAppInfo());
		mLandscape = landscape;
		createSubviews();
	}
	
	private void configureLandscape() {
		LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = dpToPixels(12);
		// Padding is 12dp on three sides and half that, 6dp, at the bottom.
		mContainer.setPadding(padding, padding, padding, padding / 2);
		mContainer.setLayoutParams(containerLayoutParams);
		
		// The top row gets a fixed 300dp width, with 280dp as its minimum.
		LinearLayout.LayoutParams topRowLayoutParams = new LinearLayout.LayoutParams(dpToPixels(300), LinearLayout.LayoutParams.WRAP_CONTENT);
		mTopRow.setMinimumWidth(dpToPixels(280));
		mTopRow.setLayoutParams(topRowLayoutParams);
		
		int iconSize = dpToPixels(ICON_SIZE);
		RelativeLayout.LayoutParams appIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		// The icon is pinned at the top-left, with 15dp separating it from the text column.
		appIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		appIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		appIconLayoutParams.rightMargin = dpToPixels(15);
		mAppIcon.setLayoutParams(appIconLayoutParams);
		
		RelativeLayout.LayoutParams appNameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		appNameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The name sits at the top, to the right of the icon. The description below sits under the
		// name and to its right as well.
		appNameLayoutParams.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
		appNameLayoutParams.bottomMargin = dpToPixels(5);
		mAppName.setLayoutParams(appNameLayoutParams);
		
		RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descriptionLayoutParams.addRule(RelativeLayout.RIGHT_OF, APP_ICON_ID);
		descriptionLayoutParams.addRule(RelativeLayout.BELOW, APP_NAME_ID);
		descriptionLayoutParams.bottomMargin = dpToPixels(10);
		mDescription.setLayoutParams(descriptionLayoutParams);
	}
	
	private void configurePortrait() {
		// The container fills the parent's width, with 30dp padding on every side.
		LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = dpToPixels(30);
		mContainer.setPadding(padding, padding, padding, padding);
		mContainer.setLayoutParams(containerLayoutParams);
		
		LinearLayout.LayoutParams topRowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mTopRow.setMinimumWidth(dpToPixels(280));
		mTopRow.setLayoutParams(topRowLayoutParams);
		mTopRow.setGravity(Gravity.CENTER_HORIZONTAL);
		
		int iconSize = dpToPixels(ICON_SIZE);
		RelativeLayout.LayoutParams appIconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		appIconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The icon, name and description each centre horizontally and stack below one another.
		appIconLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		appIconLayoutParams.bottomMargin = dpToPixels(15);
		mAppIcon.setLayoutParams(appIconLayoutParams);
		
		RelativeLayout.LayoutParams appNameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		appNameLayoutParams.addRule(RelativeLayout.BELOW, APP_ICON_ID);
		appNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		appNameLayoutParams.bottomMargin = dpToPixels(5);
		mAppName.setLayoutParams(appNameLayoutParams);
		// The name and description fill the row's width, so their text is centred with gravity.
		// The CENTER_HORIZONTAL rule alone would not move the text.
		mAppName.setGravity(Gravity.CENTER_HORIZONTAL);
		
		RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		descriptionLayoutParams.addRule(RelativeLayout.BELOW, APP_NAME_ID);
		descriptionLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		descriptionLayoutParams.bottomMargin = dpToPixels(10);
		mDescription.setLayoutParams(descriptionLayoutParams);
		mDescription.setGravity(Gravity.CENTER_HORIZONTAL);
	}
	
	protected void createSubviews() {
		super.createSubviews();
		
		mTopRow = new RelativeLayout(getContext());
		AppIcon icon = null;
		String appName = null;
		
		// With no AppInfo, both stay null. The icon then stays empty and setText(null) shows an
		// empty name.
		if(mAppInfo != null) {
			icon = mAppInfo.getIcon();
			appName = mAppInfo.getName();
		}
		
		// App Icon Header Image
		mAppIcon = new ImageView(getContext());
		mAppIcon.setId(APP_ICON_ID);
		mAppIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// An icon whose cached file is missing also leaves the image view empty.
		if(icon != null) {
			File iconFile = VoxelSDK.getAssetManager().getCachedFile(icon.getAssetKey());
			
			if(iconFile != null) {
				BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconFile.getAbsolutePath());
				mAppIcon.setImageDrawable(iconDrawable);
			}
		}
		
		// App Title
		mAppName = new TextView(getContext());
		mAppName.setId(APP_NAME_ID);
		mAppName.setText(appName);
		mAppName.setTextSize(19);
		mAppName.setTextColor(getTextColor());
		mAppName.setTypeface(Typeface.DEFAULT_BOLD);
		
		// Description
		mDescription = new TextView(getContext());
		mDescription.setText(mCampaignInfo.getPrerollDescription());
		mDescription.setTextSize(15);
		mDescription.setTextColor(getTextColor());
		
		// The 1.2 line-spacing multiplier adds extra space between the two lines.
		mDescription.setLineSpacing(0, 1.2f);
		// Always takes exactly two lines of height, whatever the description's length.
		mDescription.setLines(2);
	
		// Play Button
		mButton = new Button(getContext());
		// These are LinearLayout params because the button goes straight into mContainer, below
		// mTopRow.
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.topMargin = dpToPixels(15);
		mButton.setLayoutParams(buttonLayoutParams);
		mButton.setText(mCampaignInfo.getPrerollButtonText());
		mButton.setTextColor(Color.WHITE);
		mButton.setTextSize(16);
		mButton.setBackgroundDrawable(createButtonDrawable());
		
		// Lay out for the current orientation
		if(mLandscape) {
			configureLandscape();
		} else {
			configurePortrait();
		}
		
		// The top row goes in first, then the button, so the button appears below it.
		mContainer.addView(mTopRow);
		mTopRow.addView(mAppIcon);
		mTopRow.addView(mAppName);
		mTopRow.addView(mDescription);
		mContainer.addView(mButton);
	}
	
	/**
	 * Call only after construction, since mButton is created there. Each call replaces the
	 * previous listener. On a tappable creative, the same listener also handles clicks anywhere on
	 * the overlay.
	 */
	public void setOnButtonClickedListener(View.OnClickListener listener) {
		mButton.setOnClickListener(listener);
		if(mCampaignInfo.isTappableCreative()) {
			setOnClickListener(listener);
		}
	}
}
