/*
 * Reads campaign settings from a JSON object, with each getter fetching its key, and a default
 * where one is given, on every call. Creatives are parsed once, on first use, from the "creatives"
 * object into a cached list. Each gets an asset key built from the campaign id and the creative
 * type. getCreativeByOrientation picks the first creative whose type equals the lowercased device
 * type and orientation. The preroll and postroll integers are mapped to the enums by ordinal
 * position.
 */
package com.belriza.api.model;

import com.belriza.sdk.Config;
import com.belriza.util.JSONWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CampaignInfo {

    /**
     * Creatives are created only by fromJSON. loadCreatives assigns the asset key, and callers set
     * the cached flag.
     */
    public static class Creative {

        private String assetKey;

        private int height;

        private String imageURL;

        private boolean isCached;

        private String type;

        private int width;

        private Creative() {
        }

        private static Creative fromJSON(JSONWrapper data) {
            // A null object yields no creative.
            if (data == null)
                return null;

            Creative creative = new Creative();
            creative.type = data.getString("creative_type");
            creative.width = data.getInt("width", 0);
            creative.height = data.getInt("height", 0);
            creative.imageURL = data.getString("image_url");
            return creative;
        }

        public String getAssetKey() {
            return assetKey;
        }

        public int getHeight() {
            return height;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getType() {
            return type;
        }

        public int getWidth() {
            return width;
        }

        public boolean isCached() {
            return isCached;
        }

        public void setCached(boolean isCached) {
            this.isCached = isCached;
        }

    }

    public static enum PostrollType {
        NONE,
        TIMER,
        BUTTON,
    }

    public static enum PrerollType {
        NONE,
        STATIC,
        BLURRED_APP,
    }

    private List<Creative> mCreatives;

    private JSONWrapper mData;

    public CampaignInfo(JSONWrapper data) {
        mData = data;
    }

    public AppInfo getAppInfo() {
        JSONWrapper appData = mData.getObject("app");
        return appData == null ? null : new AppInfo(appData);
    }

    public long getCampaignId() {
        return mData.getLong("campaign_id");
    }

    public int getCloseDelay() {
        return mData.getInt("close_delay", 0);
    }

    public Creative getCreativeByOrientation(Config.Orientation orientation) {
        loadCreatives();

        // Both parts are lowercased, so a device type printing "Tablet" and an orientation
        // printing "Portrait" give "tablet_portrait". If no creative type matches, null is
        // returned.
        String expectedCreativeType = String.format("%s_%s", Config.getDeviceType().toString(), orientation.toString()).toLowerCase();

        for (Creative creative : mCreatives) {
            if (expectedCreativeType.equals(creative.getType())) {
                return creative;
            }
        }
        return null;
    }

    /**
     * Returns the cached list itself, so changes made by callers affect later lookups.
     */
    public List<Creative> getCreatives() {
        loadCreatives();
        return mCreatives;
    }

    public int getDuration() {
        return mData.getInt("duration", 0);
    }

    public String getFailureURL() {
        return mData.getString("failure_url");
    }

    public int getPostrollOverlayDuration() {
        return mData.getInt("postroll_overlay_duration", 0);
    }

    public String getPostrollOverlayText() {
        return mData.getString("postroll_overlay_text");
    }

    public PostrollType getPostrollType() {
        // The number is matched to declaration order: 0 is NONE, 1 is TIMER and 2 is BUTTON. Any
        // other value, or a missing key, gives NONE, and reordering the constants would change
        // this mapping.
        int ordinal = mData.getInt("postroll_type", 0);
        for (PostrollType type : PostrollType.values()) {
            if (ordinal == type.ordinal()) {
                return type;
            }
        }
        return PostrollType.NONE;
    }

    /**
     * 
     * @return true if the preroll audio setting is enabled, false otherwise
     */
    public boolean getPrerollAudioEnabled() {
        return mData.getBoolean("preroll_audio_enabled", false);
    }

    public String getPrerollButtonText() {
        return mData.getString("preroll_button");
    }

    public int getPrerollCloseDelay() {
        return mData.getInt("preroll_close_delay", 0);
    }

    public String getPrerollDescription() {
        return mData.getString("preroll_description");
    }

    public String getPrerollOverlayStyle() {
        return mData.getString("preroll_overlay_style");
    }

    public PrerollType getPrerollType() {
        // The same rule applies here: 0 is NONE, 1 is STATIC and 2 is BLURRED_APP, and anything
        // else gives NONE.
        int ordinal = mData.getInt("preroll_type", 0);
        for (PrerollType type : PrerollType.values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return PrerollType.NONE;
    }

    public String getStore() {
        return mData.getString("store");
    }

    public String getStoreId() {
        return mData.getString("store_id");
    }

    public String getSuccessURL() {
        return mData.getString("success_url");
    }

    public boolean hasPostroll() {
        return getPostrollType() != PostrollType.NONE;
    }

    public boolean hasPreroll() {
        return getPrerollType() != PrerollType.NONE;
    }

    public boolean isTappableCreative() {
        // Creatives are tappable unless the key is present and false.
        return mData.getBoolean("tappable_creative", true);
    }

    protected void loadCreatives() {
        // The null check makes parsing happen only once; later lookups use the cached list.
        if (mCreatives == null) {
            mCreatives = new ArrayList<CampaignInfo.Creative>();
            JSONWrapper creativesData = mData.getObject("creatives");
            if (creativesData != null) {
                Iterator<String> itr = creativesData.keys();
                Creative creative;
                while (itr.hasNext()) {
                    creative = Creative.fromJSON(creativesData.getObject(itr.next()));
                    // For example, campaign 42 with type "phone_landscape" gets the asset key
                    // "campaign_42_phone_landscape_img".
                    creative.assetKey = String.format("campaign_%d_%s_img", getCampaignId(), creative.getType());
                    mCreatives.add(creative);
                }
            }
        }
    }

    /**
     * 
     * @return true if the store button should be displayed on the advertisement
     */
    public boolean shouldDisplayStoreButton() {
        return mData.getBoolean("display_store_button", true);
    }

}
