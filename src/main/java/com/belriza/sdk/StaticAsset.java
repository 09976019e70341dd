package com.belriza.sdk;

public enum StaticAsset {
	INTERSTITIAL_CLOSE_BUTTON("close_button.png"),
	DIALOG_CLOSE_BUTTON("dialog_close_button.png"),
	GOOGLE_PLAY_ICON("google_play_icon.png");

	private String name;
	
	// Private constructor for enum attributes
	private StaticAsset(String name) {
		this.name = name;
	}
	
	/**
	 * The key comes from the constant name, not the file name, for example
	 * "static_asset_google_play_icon". Renaming a constant changes its cache key.
	 */
	public String getAssetKey() {
		return "static_asset_" + toString().toLowerCase();
	}
	
	/**
	 * Get the name for this static asset (which is a relative URL on S3 too)
	 * @return String name of static asset
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * @return the fully qualified URL to request this asset
	 */
	public String getRemoteURL() {
		// The name is appended unencoded.
		return "https://s3-us-west-2.amazonaws.com/cloudvm-public/android-sdk/" + this.name;
	}
}
