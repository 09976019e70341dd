/*
 * Shows a campaign's cached static creative as a tappable full-image dialog sized to the screen,
 * with a close button that appears after the campaign's preroll close delay. The constructor picks
 * a creative for the current orientation, loads it through the asset manager, builds the views and
 * sizes the window, throwing FileNotFoundException when the creative is not cached. Tapping the
 * image reports "will_play", dismisses this dialog and opens a session dialog for the same
 * campaign with the same state listener. The close button and back press report "will_not_play".
 * show() schedules the close button and dismiss() cancels that schedule.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;

import java.io.File;
import java.io.FileNotFoundException;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VoxelStaticPreroll extends Dialog {
    /**
     * Sets the close button's width and height; half of it is used as the margin around the image
     * frame, so the top-right close button overlaps the image's corner.
     */
    private static final int BUTTON_SIZE_DP = 30;
    private static final String TAG = VoxelStaticPreroll.class.getSimpleName();

    private Button mButton;
    private Button mCloseButton;
    private DisplayMetrics mMetrics;
    private VoxelAppDialog.StateListener mStateListener;
    private RelativeLayout mDialogView;
    private BitmapDrawable mDrawable;
    private CampaignInfo mCampaignInfo;
    private boolean mLandscape;

    private Runnable mEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mCloseButton.setVisibility(View.VISIBLE);
        }
    };

    public VoxelStaticPreroll(Context context, CampaignInfo campaignInfo) throws FileNotFoundException {
        super(context);
        mCampaignInfo = campaignInfo;
        setupViews();
    }

    /**
     * Fits the bitmap's aspect ratio inside a box of 95% of the visible frame's long side and 82%
     * of its short side. For example, a 1000x2000 portrait frame gives 820x1900 (ratio about
     * 0.43), and a 600x800 bitmap (ratio 0.75) is wider, so the height becomes 820 / 0.75 = 1093.
     */
    private void adjustViewSize() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        float widthRatio = mLandscape ? 0.95f : 0.82f;
        float heightRatio = mLandscape ? 0.82f : 0.95f;

        int width = (int) (frame.width() * widthRatio);
        int height = (int) (frame.height() * heightRatio);
        float aspectRatio = mDrawable.getBitmap().getWidth() * 1.0f / mDrawable.getBitmap().getHeight();
        float containerRatio = width * 1.0f / height;
        if (aspectRatio < containerRatio) {
            width = (int) (height * aspectRatio);
        } else {
            height = (int) (width / aspectRatio);
        }

        // The window and the root layout get the same size, so the image fills the dialog without
        // extra space.
        ViewGroup.LayoutParams rlParams = mDialogView.getLayoutParams();
        WindowManager.LayoutParams wlParams = getWindow().getAttributes();
        wlParams.width = width;
        rlParams.width = width;
        wlParams.height = height;
        rlParams.height = height;

        getWindow().setAttributes(wlParams);
        mDialogView.setLayoutParams(rlParams);
    }

    /**
     * Called whenever the user taps on the interstitial.
     * Dismisses this dialog and shows a session dialog for the campaign.
     */
    private void onInterstitialClicked() {
        VoxelSDK.reportEvent("will_play", mCampaignInfo);
        // Passing the listener on lets the caller follow the session that replaces this preroll.
        VoxelAppDialog dialog = VoxelSDK.createSessionDialog(getContext(), this.mCampaignInfo.getCampaignId());
        dismiss();
        dialog.setStateListener(mStateListener);
        dialog.show();
    }

    private void setupViews() throws FileNotFoundException {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setCanceledOnTouchOutside(false);

        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Orientation is read once here and is used both to choose the creative and later by
        // adjustViewSize.
        mLandscape = frame.width() > frame.height();

        // Preload image
        String assetKey;
        CampaignInfo.Creative creative = mCampaignInfo.getCreativeByOrientation(mLandscape ? Config.Orientation.LANDSCAPE : Config.Orientation.PORTRAIT);
        // When no creative matches the orientation, the first creative is used instead.
        if (creative == null) {
            creative = mCampaignInfo.getCreatives().get(0);
        }
        assetKey = creative.getAssetKey();
        File file = VoxelSDK.getAssetManager().getCachedFile(assetKey);
        // Throwing here lets VoxelSDK.displayInterstitial return false instead of showing an empty
        // dialog.
        if (file == null) {
            Log.w(TAG, "Could not create dialog, creative not loaded");
            throw new FileNotFoundException("Could not find asset " + assetKey);
        }
        mDrawable = new BitmapDrawable(getContext().getResources(), file.getAbsolutePath());

        int padPixels = dpToPixels(BUTTON_SIZE_DP);

        mDialogView = new RelativeLayout(getContext());
        FrameLayout fl = new FrameLayout(getContext());
        RelativeLayout.LayoutParams flParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        flParams.topMargin = padPixels / 2;
        flParams.rightMargin = padPixels / 2;
        flParams.leftMargin = padPixels / 2;
        flParams.bottomMargin = padPixels / 2;
        fl.setLayoutParams(flParams);
        fl.setBackgroundColor(Color.TRANSPARENT);
        mDialogView.addView(fl);

        mButton = new Button(getContext());
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mButton.setLayoutParams(buttonParams);
        mButton.setBackgroundDrawable(mDrawable);
        mButton.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
            public void onClick(View v) {
                onInterstitialClicked();
            }
        });

        fl.addView(mButton);

        mCloseButton = new Button(getContext());
        File closeFile = VoxelSDK.getAssetManager().getCachedFile(StaticAsset.INTERSTITIAL_CLOSE_BUTTON.getAssetKey());
        // Without a cached close image the button keeps its default look but still works.
        if (closeFile != null) {
            BitmapDrawable closeButtonDrawable = new BitmapDrawable(getContext().getResources(), closeFile.getAbsolutePath());
            mCloseButton.setBackgroundDrawable(closeButtonDrawable);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(padPixels, padPixels);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mCloseButton.setLayoutParams(params);
        // Kept hidden until show() runs mEnableCloseRunnable.
        mCloseButton.setVisibility(View.INVISIBLE);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
                dismiss();
            }
        });
        mDialogView.addView(mCloseButton);

        setContentView(mDialogView);

        adjustViewSize();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Drops a still-pending delayed runnable so the close button is not made visible after the
        // dialog is gone.
        mCloseButton.removeCallbacks(mEnableCloseRunnable);
    }

    protected int dpToPixels(float dp) {
        if (mMetrics == null) {
            mMetrics = getContext().getResources().getDisplayMetrics();
        }
        // Adding 0.5 rounds to the nearest pixel; for example, density 1.5 and 30dp give 45.5,
        // which becomes 45.
        return (int) (mMetrics.density * dp + 0.5f);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
    }

    public void setStateListener(VoxelAppDialog.StateListener stateListener) {
        mStateListener = stateListener;
    }

    @Override
    public void show() {
        super.show();

        // The delay is in seconds. A value of 0 shows the button at once, 5 posts it after 5000
        // ms, and a negative value leaves it hidden, so then only back or a tap on the image
        // leaves the dialog.
        int delay = mCampaignInfo.getPrerollCloseDelay();
        if (delay == 0) {
            mEnableCloseRunnable.run();
        } else if (delay > 0) {
            mCloseButton.postDelayed(mEnableCloseRunnable, delay * 1000);
        }
    }
}
