package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.belriza.api.ApiClient;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.exceptions.UninitializedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class VoxelSDK {
    // Current SDK version
    public static final String VERSION = "1.3.4";
    private static final String TAG = VoxelSDK.class.getSimpleName();
    private static boolean isInitialized = false;
    private static Context appContext;
    private static ApiClient apiClient;
    private static ConnectionMonitor connectionMonitor;
    private static AssetManager assetManager;
    private static AdManager adManager;
    protected static Long overrideCampaignId;

    /**
     * Returns a boolean indicating if an ad can be displayed, i.e. the device is able to connect to the internet.
     * If no ad is ready yet, a fetch is started.
     *
     * @return boolean
     */
    public static boolean canDisplayAd() {
        // Returns true as soon as the device is connectable, even if no ad is cached yet. In that
        // case it only starts a fetch, so a later displayInterstitial call can still find no ad.
        boolean canDisplayAd = canRunSession();
        if (!canDisplayAd) {
            return false;
        }
        if (!adManager.hasAd()) {
            adManager.fetch();
        }
        return true;
    }

    /**
     * Returns a boolean indicating if the device is capable of connecting to the internet. Use this method to determine if
     * prepare, createSessionDialog, or displayInterstitial will succeed.
     *
     * @return boolean
     */
    public static boolean canRunSession() {
        ensureInitialization();
        boolean connected = connectionMonitor.isConnectable();
        if (!connected) {
            // This only triggers a new check. The value returned is the one read before it, so a
            // change in connectivity shows up on a later call.
            connectionMonitor.checkConnectivity();
        }
        return connected;
    }

    /**
     * Creates a {@link VoxelAppDialog} object initialized with the given campaign ID.
     *
     * @param context          the {@link Context}
     * @param defaultCampaign  the campaign ID
     * @return VoxelAppDialog
     */
    public static VoxelAppDialog createSessionDialog(Context context, long defaultCampaign) {
        VoxelAppConfig config = new VoxelAppConfig();
        config.setCampaignId(defaultCampaign);
        return createSessionDialog(context, config);
    }

    /**
     * Creates a {@link VoxelAppDialog} object initialized with the given {@link VoxelAppConfig}.
     *
     * @param context      the {@link Context}
     * @param configObject a configuration object
     * @return VoxelAppDialog
     */
    public static VoxelAppDialog createSessionDialog(Context context, VoxelAppConfig configObject) {
        ensureInitialization();
        VoxelAppDialogImpl dialog = new VoxelAppDialogImpl(context);
        dialog.setAppConfig(configObject);
        return dialog;
    }

    /**
     * Fetches the ad for the given campaign asynchronously and displays it once fetched.
     *
     * @param context
     * @param campaignId
     * @param stateListener {@link VoxelAppDialog.StateListener}
     */
    @SuppressWarnings("unused")
    public static void displayInterstitial(final Context context, long campaignId, final VoxelAppDialog.StateListener stateListener) {
        // Calls adManager directly, without ensureInitialization, so initialize() must already
        // have run. The ad is shown from the fetch callback, and nothing is displayed if the
        // fetched campaign is null.
        adManager.fetch(campaignId, new AdManager.AdFetchListener() {
            public void onAdFetched(CampaignInfo campaignInfo) {
                displayInterstitial(context, campaignInfo, stateListener);
            }
        });
    }

    /**
     * Displays the next available ad as an interstitial.
     *
     * @param context the context in which to display the ad
     * @return <code>true</code> if an ad was displayed, <code>false</code> otherwise
     */
    public static boolean displayInterstitial(Context context) {
        return displayInterstitial(context, (VoxelAppDialog.StateListener) null);
    }

    /**
     * Returns false without showing anything when campaignInfo is null or its static creative is
     * not cached. adManager.displayedAd is recorded only after a dialog has been shown.
     */
    protected static boolean displayInterstitial(Context context, CampaignInfo campaignInfo, VoxelAppDialog.StateListener finishListener) {
        if (campaignInfo != null) {
            if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.STATIC) {
                VoxelStaticPreroll dialog = null;
                try {
                    dialog = new VoxelStaticPreroll(context, campaignInfo);
                } catch (FileNotFoundException e) {
                    return false;
                }
                dialog.setStateListener(finishListener);
                dialog.show();
            } else {
                // The cast holds because createSessionDialog always builds a VoxelAppDialogImpl.
                VoxelAppDialogImpl dialog = (VoxelAppDialogImpl) VoxelSDK.createSessionDialog(context, campaignInfo.getCampaignId());
                dialog.setStateListener(finishListener);
                if (campaignInfo.getPrerollType() == CampaignInfo.PrerollType.BLURRED_APP) {
                    dialog.showBlurredPreroll(campaignInfo);
                } else {
                    dialog.show();
                }
            }
            adManager.displayedAd(campaignInfo);
            return true;
        }

        return false;
    }

    /**
     * Displays an ad as per {@link #displayInterstitial(Context)}, notifying the given {@link AdListener}
     * when the ad is displayed and when it finishes.
     *
     * @param context
     * @param listener {@link AdListener}
     * @return <code>true</code> if an ad was displayed, <code>false</code> otherwise
     */
    public static boolean displayInterstitial(Context context, final AdListener listener) {
        // With no AdListener, no StateListener is attached to the dialog.
        VoxelAppDialog.StateListener finishListener = null;
        if (listener != null) {
            finishListener = new VoxelAppDialog.StateListener() {
                @Override
                public void onSessionStarted() {
                }

                @Override
                public boolean onSessionFinished(VoxelAppDialog.FinishReason reason, int totalSecsElapsed) {
                    listener.onAdFinished();
                    return false;
                }
            };
        }

        boolean result = displayInterstitial(context, finishListener);
        // onAdDisplayed fires right after show() is called, and only if a dialog was actually
        // shown.
        if (result && listener != null) {
            listener.onAdDisplayed();
        }
        return result;
    }

    /**
     * Displays an ad as per {@link #displayInterstitial(Context)}, but with a {@link VoxelAppDialog.StateListener} parameter
     * that receives session state changes.
     *
     * @param context
     * @param stateListener
     * @return <code>true</code> if an ad was displayed, <code>false</code> otherwise
     */
    @SuppressWarnings("unused")
    public static boolean displayInterstitial(final Context context, final VoxelAppDialog.StateListener stateListener) {
        ensureInitialization();
        CampaignInfo campaignInfo = adManager.getNextAd();
        return displayInterstitial(context, campaignInfo, stateListener);
    }

    /**
     * Goes by isInitialized(), which tests apiClient rather than the isInitialized field. After
     * reset(), every guarded entry point therefore throws UninitializedException.
     */
    protected static void ensureInitialization() {
        if (!isInitialized()) {
            throw new UninitializedException();
        }
    }

    /**
     * Unlike getApiClient, these getters do no initialization check. They return null before
     * initialize() and after reset().
     */
    protected static AdManager getAdManager() {
        return adManager;
    }

    protected static ApiClient getApiClient() {
        ensureInitialization();
        return apiClient;
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    protected static ConnectionMonitor getConnectionMonitor() {
        return connectionMonitor;
    }

    /**
     * This method must be called prior to use of any other SDK functionality.
     *
     * @param context   a {@link Context}
     * @param authToken the API authentication token
     * @param secretKey the API secret key
     */
    public static void initialize(Context context, String authToken, String secretKey) {
        // Repeated calls are ignored. The first context, token and key stay in effect until
        // reset().
        if (!isInitialized) {
            isInitialized = true;
            // Keeps the application context so the static field does not hold on to the caller's
            // Activity or other short-lived context.
            appContext = context.getApplicationContext();
            apiClient = new ApiClient();
            apiClient.setToken(authToken);
            apiClient.setSecretKey(secretKey);
            String androidId = Settings.Secure.getString(appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            apiClient.setDeviceId(androidId);
            apiClient.setVersion(VERSION);
            apiClient.setBundleId(appContext.getPackageName());

            connectionMonitor = new ConnectionMonitor();
            connectionMonitor.startMonitoring(appContext);
            File dir = new File(appContext.getCacheDir(), "vxl_assets");
            // A missing asset directory is only logged and initialization carries on. assetManager
            // can stay null, and static prerolls depend on it for cached files.
            try {
                assetManager = new AssetManager(dir);
                assetManager.fetchStaticAssets();
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Could not initialize assets");
            }

            // Created last, and a first ad fetch starts right away.
            adManager = new AdManager();
            adManager.fetch();
        }
    }

    /**
     * Returns true if the {@link #initialize(android.content.Context, String, String)} has been called, false otherwise.
     *
     * @return boolean
     */
    public static boolean isInitialized() {
        // Initialization state comes from apiClient being set, which happens only inside
        // initialize() and is undone by reset().
        return apiClient != null;
    }

    public static void prepare() {
        ensureInitialization();
        adManager.fetch();
        connectionMonitor.checkConnectivity();
    }

    public static void prepareCampaign(long campaignId) {
        ensureInitialization();
        connectionMonitor.checkConnectivity();
        adManager.fetch(campaignId, null);
    }

    protected static void reportEvent(String name, CampaignInfo campaignInfo) {
        reportEvent(name, campaignInfo, null);
    }

    protected static void reportEvent(String name, CampaignInfo campaignInfo, Map<String, Object> payload) {
        // The caller's payload is copied first, so "event", "campaign_id" and "form_factor"
        // overwrite any keys of the same name in it.
        Map<String, Object> data = new HashMap<String, Object>();
        if (payload != null) {
            data.putAll(payload);
        }
        data.put("event", name);
        if (campaignInfo != null) {
            data.put("campaign_id", campaignInfo.getCampaignId());
        }
        data.put("form_factor", Config.getFormFactor());
        // Sent on an AsyncTask background thread. There getApiClient() checks initialization
        // again, so it throws if reset() ran before the task started.
        new ReportEventTask().execute(data);
    }

    /**
     * Returns every static field to its starting value so initialize() can run again.
     */
    protected static void reset() {
        isInitialized = false;
        apiClient = null;
        connectionMonitor = null;
        assetManager = null;
        adManager = null;
        appContext = null;
        overrideCampaignId = null;
    }

    private static class ReportEventTask extends AsyncTask<Map<String, Object>, Void, Void> {

        protected Void doInBackground(Map<String, Object>... payload) {
            // Only the first map passed to execute() is reported.
            if (payload.length != 0) {
                Map<String, Object> data = payload[0];
                getApiClient().reportEvent(data);
            }
            return null;
        }
    }

    public interface AdListener {
        public void onAdDisplayed();
        public void onAdFinished();
    }
}
