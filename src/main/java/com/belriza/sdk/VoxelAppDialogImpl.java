/*
 * Shows a Voxel session in a dialog sized to the screen and drives it through an optional blurred
 * preroll, a timed playback and an optional postroll. show() or showBlurredPreroll() starts the
 * embedded VoxelAppView. When that view reports a started session, the dialog resizes to the app's
 * aspect ratio and either starts the countdown at once or waits for the preroll button. The timer
 * end, the close button, back and install all go through stopWithReason, which records the reason.
 * The later session-finished callback reads that reason to report events, notify the state
 * listener, dismiss the dialog and possibly open the store.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;
import com.belriza.sdk.ad.VoxelAppDialog;
import com.belriza.sdk.view.AppDialogView;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class VoxelAppDialogImpl extends Dialog implements SessionListener, VoxelAppDialog {
    public static final String TAG = VoxelAppDialogImpl.class.getSimpleName();

    /**
     * Counts down the campaign duration and drives the progress bar on each tick. On finish it
     * shows the postroll overlay and stops only when that overlay completes, or it stops at once.
     */
    protected class AdTimer extends CountDownTimer
    {
        private long duration;

        public AdTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // Kept because updateTimer divides the elapsed time by the full length to get the
            // progress fraction.
            duration = millisInFuture;
        }

        @Override
        public void onFinish() {
            // Forces the bar to full and the label to "0", because the last tick can arrive before
            // zero is reached.
            updateTimer(0);

            // Postroll flow
            if ( ! mCampaignInfo.getPostrollType().equals(CampaignInfo.PostrollType.NONE) &&
                mAppInfo != null && mCampaignInfo != null ) {
                PostrollOverlayView postrollView = new PostrollOverlayView(getContext(), mCampaignInfo,
                        mAppInfo, mLandscape, mAppView.getVoxelView().getControlRotation());
                postrollView.setCompletionListener(new PostrollOverlayView.CompletionListener() {
                    @Override
                    public void onPostrollCompleted() {
                        stopWithReason(FinishReason.TIMER_FINISHED);
                    }
                });
                // Blurs the session behind the overlay, so the postroll is shown over a
                // frozen-looking background until its completion listener stops the dialog.
                mAppView.getVoxelView().setBlurEnabled(true);
                mAppView.getVoxelView().addView(postrollView);
            } else {
                stopWithReason(FinishReason.TIMER_FINISHED);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimer(millisUntilFinished);
        }

        public void updateTimer(long millisUntilFinished) {
            // For a 30000 ms timer at 12400 ms left, the label is round(12.4) = "12" and the
            // progress is (30000 - 12400) / 30000 ≈ 0.587.
            int remainingSeconds = (int)Math.round(millisUntilFinished * 0.001);
            float progress = (float)(duration - millisUntilFinished) / duration;

            mAppView.setProgress(progress, Integer.toString(remainingSeconds));
        }
    }

    /**
     * Posted on mAppView, so removeCallbacks on that same view cancels a pending reveal.
     */
    private Runnable mDelayEnableCloseRunnable = new Runnable() {
        @Override
        public void run() {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        }
    };

    /**
     * Set only by showBlurredPreroll, which makes onSessionStarted wait for the preroll button
     * instead of starting the timer.
     */
    private boolean mBlurredPreroll = false;

    private VoxelAppDialog.StateListener mStateListener;

    /**
     * Written by stopWithReason and read by onSessionFinished to choose events and the store
     * launch. It stays null if the session finishes without a stop request.
     */
    private VoxelAppDialog.FinishReason mReason;

    private AdTimer mAdTimer;

    private AppInfo mAppInfo;

    private CampaignInfo mCampaignInfo;

    private boolean mLandscape;

    private AppDialogView mAppView;

    /**
     * Keeps startSession from running twice. It also tells stopWithReason whether the stop came
     * during the preroll.
     */
    private boolean mSessionStarted = false;

    PrerollOverlayView mPrerollOverlay;

    private RelativeLayout mBackgroundView;

    /**
     * The window gets no title and a translucent black background instead of the system dim, and
     * it ignores outside touches. requestFeature has to run before setContentView.
     */
    public VoxelAppDialogImpl(Context context) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#A0000000")));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setCanceledOnTouchOutside(false);

        Rect displayFrame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        // Orientation is fixed here for the dialog's lifetime; a 1920x1080 visible frame gives
        // landscape.
        mLandscape = displayFrame.width() > displayFrame.height();

        mAppView = new AppDialogView(context, mLandscape);
        mAppView.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopWithReason(FinishReason.USER_CLOSED);
            }
        });

        mAppView.getInstallButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopWithReason(FinishReason.INSTALL_REQUESTED);
            }
        });


        mAppView.getVoxelView().addSessionListener(this);

        mBackgroundView = new RelativeLayout(getContext());
        mBackgroundView.setGravity(Gravity.CENTER);
        mBackgroundView.addView(mAppView);

        configureViews();

        setContentView(mBackgroundView);
    }

    /**
     * The delay is in seconds: 0 shows the button now, 5 hides it and shows it after 5000 ms, and
     * a negative value hides it for good. A pending reveal is removed first so an earlier call
     * cannot show the button early.
     */
    private void configureCloseButtonWithDelay(int delay) {
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);

        if (delay == 0) {
            mAppView.getCloseButton().setVisibility(View.VISIBLE);
        } else if (delay > 0) {
            mAppView.getCloseButton().setVisibility(View.GONE);
            mAppView.postDelayed(mDelayEnableCloseRunnable, delay * 1000);
        } else {
            mAppView.getCloseButton().setVisibility(View.GONE);
        }
    }

    /**
     * The window fills the visible frame while the app view takes 92% of the long side and 80% of
     * the short side. In landscape 1920x1080 that is 1766x864. The flags assignment replaces all
     * copied flags with FLAG_LAYOUT_IN_SCREEN.
     */
    private void configureViews() {
        // Get display size
        Rect visibleBounds = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleBounds);

        // Resize containing dialog based on display size
        float widthPct = mLandscape ? .92f : .80f;
        float heightPct = mLandscape ? .80f : .92f;

        int dialogWidth = (int)(visibleBounds.width() * widthPct);
        int dialogHeight = (int)(visibleBounds.height() * heightPct);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = visibleBounds.width();
        layoutParams.height = visibleBounds.height();
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        getWindow().setAttributes(layoutParams);
        getWindow().setGravity(Gravity.CENTER);

        // Adjust size of contained app display view
        RelativeLayout.LayoutParams appLayout = new RelativeLayout.LayoutParams(dialogWidth, dialogHeight);
        mAppView.setLayoutParams(appLayout);
    }

    /**
     * Picks the campaign success URL if it is non-empty, else a market URL from the campaign store
     * id, else one from the app bundle id. It does nothing without app info and ignores a missing
     * handler activity.
     */
    private void launchAppStore() {
        if (mAppInfo != null) {

            try {
                String url = null;

                if ( mCampaignInfo != null ) {
                    if ( mCampaignInfo.getSuccessURL() != null && mCampaignInfo.getSuccessURL().length() > 0 ) {
                        url = mCampaignInfo.getSuccessURL();
                    } else if ( mCampaignInfo.getStoreId() != null ) {
                        url = "market://details?id=" + mCampaignInfo.getStoreId();
                    }
                }

                if ( url == null ) {
                    url = "market://details?id=" + mAppInfo.getBundleId();
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));

                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
            }
        }
    }

    /**
     * Fits the app's frame into the voxel view, keeping its ratio and adding the top bar. An app
     * of 720x1280 (ratio 0.5625) in an 800x1000 view (0.8) is limited by the long side, giving
     * 562x1000 before the bar.
     */
    private void updateViewSize(int width, int height) {
        double videoAspectRatio = width * 1.0 / height;

        VoxelAppView appView = mAppView.getVoxelView();
        int min = Math.min(appView.getWidth(), appView.getHeight());
        int max = Math.max(appView.getWidth(), appView.getHeight());
        double desiredVideoAspectRatio = min * 1.0 / max;

        // width holds the short side, height the long side
        if (videoAspectRatio < desiredVideoAspectRatio) {
            width = (int)(max * videoAspectRatio);
            height = max;
        } else {
            width = min;
            height = (int)(min / videoAspectRatio);
        }

        // Factor in width of top bar
        if (mLandscape) {
            // In landscape the bar runs along the side, so its width is what adds to the long
            // side.
            height += mAppView.getTopBar().getWidth();
        } else {
            height += mAppView.getTopBar().getHeight();
        }

        ViewGroup.LayoutParams params = mAppView.getLayoutParams();

        WindowManager.LayoutParams wlp = getWindow().getAttributes();

        // width and height hold the short and long sides, so landscape swaps them onto the
        // horizontal and vertical axes.
        if (mLandscape) {
            wlp.width = height;
            params.width = height;
            wlp.height = width;
            params.height = width;
        } else {
            wlp.width = width;
            params.width = width;
            wlp.height = height;
            params.height = height;
        }
        mAppView.setLayoutParams(params);
        getWindow().setAttributes(wlp);
    }

    /**
     * Cancels the pending close reveal so it cannot run after dismissal. An
     * IllegalArgumentException from dismiss is logged rather than propagated.
     */
    protected void cleanupDialog() {
        mAppView.removeCallbacks(mDelayEnableCloseRunnable);
        if (isShowing()) {
            try {
                dismiss();
            } catch (IllegalArgumentException ex) {
                Log.e(TAG, "Exception during dismiss", ex);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        stopWithReason(FinishReason.USER_CLOSED);
    }

    @Override
    public void onSessionFailed(int errorCode, String reason) {
        if ( mAdTimer != null ) {
            mAdTimer.cancel();
        }

        if (mStateListener != null) {
            mStateListener.onSessionFinished(FinishReason.FAILED, 0);
        }

        cleanupDialog();
    }

    @Override
    public void onSessionFinished(int elapsedSeconds) {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("duration", elapsedSeconds);

        VoxelSDK.reportEvent("play_finished", mCampaignInfo, params);

        boolean handled = false;
        if (mStateListener != null) {
            handled = mStateListener.onSessionFinished(mReason, elapsedSeconds);
        }

        cleanupDialog();

        if ( mReason != FinishReason.USER_CLOSED ) {
            VoxelSDK.reportEvent("show_app_store", mCampaignInfo, params);
        }

        if (!handled && mReason != FinishReason.USER_CLOSED) {
            launchAppStore();
        }
    }

    @Override
    public void onSessionStarted(AppInfo app, CampaignInfo campaign) {
        if (mStateListener != null) {
            mStateListener.onSessionStarted();
        }

        mAppInfo = app;
        mCampaignInfo = campaign;

        // Needs the view to have a size already, since updateViewSize derives its ratio from the
        // voxel view's current width and height.
        updateViewSize(app.getWidth(), app.getHeight());

        // In preroll mode the session runs blurred behind the overlay and only the preroll close
        // delay applies until the button starts the session.
        if (mBlurredPreroll) {
            configureCloseButtonWithDelay(mCampaignInfo.getPrerollCloseDelay());
        } else {
            startSession();
        }
    }

    @Override
    public void setAppConfig(int campaignId) {
        mAppView.getVoxelView().setAppConfig(campaignId);
    }

    @Override
    public void setAppConfig(VoxelAppConfig appConfig) {
        mAppView.getVoxelView().setAppConfig(appConfig);
    }

    @Override
    public void setStateListener(VoxelAppDialog.StateListener listener) {
        mStateListener = listener;
    }

    @Override
    public void show() {
        // setAppConfig must have been called first, because VoxelAppView.start throws
        // IllegalStateException unless it is prepared. It returns early if already starting, so
        // repeated show calls are harmless there.
        mAppView.getVoxelView().setBlurEnabled(mBlurredPreroll);
        mAppView.getVoxelView().start();
        super.show();
    }

    /**
     * The flag and campaign are set before show so that show enables blur. Audio follows the
     * campaign's preroll setting until startSession turns it on. The overlay button removes the
     * overlay, starts the session and reports will_play.
     */
    public void showBlurredPreroll(CampaignInfo campaignInfo) {
        mBlurredPreroll = true;
        mCampaignInfo = campaignInfo;

        mPrerollOverlay = new PrerollOverlayView(getContext(), mCampaignInfo, mLandscape);
        mPrerollOverlay.setOnButtonClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAppView.getVoxelView().removeView(mPrerollOverlay);
                startSession();

                VoxelSDK.reportEvent("will_play", mCampaignInfo);
            }
        });

        mAppView.getVoxelView().setAudioEnabled(mCampaignInfo.getPrerollAudioEnabled());
        mAppView.getVoxelView().addView(mPrerollOverlay);
        show();
    }

    /**
     * A campaign duration of 0 hides the progress bar and runs with no timer. A duration of 30
     * runs a 30000 ms timer ticking every 100 ms.
     */
    protected void startSession() {
        if (mCampaignInfo != null && ! mSessionStarted ) {
            mSessionStarted = true;

            // Fade out the blurred image
            mAppView.getVoxelView().setBlurEnabled(false);
            mAppView.getVoxelView().setAudioEnabled(true);

            // Start session countdown timer
            if (mCampaignInfo.getDuration() == 0) {
                mAppView.getProgressContainer().setVisibility(View.GONE);
            } else {
                mAppView.setProgress(0, Integer.toString(mCampaignInfo.getDuration()));
                mAppView.getProgressContainer().setVisibility(View.VISIBLE);
                mAdTimer = new AdTimer(mCampaignInfo.getDuration() * 1000, 100);
                mAdTimer.start();
            }

            configureCloseButtonWithDelay(mCampaignInfo.getCloseDelay());

            if (mCampaignInfo.shouldDisplayStoreButton()) {
                mAppView.getInstallButton().setVisibility(View.VISIBLE);
            }

            // If there is no close button but there is a store button, re-anchor the
            // install button since it will otherwise be the only item there.
            if (mCampaignInfo.getCloseDelay() < 0 && mCampaignInfo.shouldDisplayStoreButton()) {
                Button installButton = mAppView.getInstallButton();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)installButton.getLayoutParams();
                if (mLandscape) {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else {
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                }
                installButton.setLayoutParams(layoutParams);
            }


            // Turns the bars and buttons to the control rotation reported by the voxel view, so
            // they point toward the edge the user should use.
            mAppView.setUIRotation(mAppView.getVoxelView().getControlRotation());
        }
    }

    /**
     * May run more than once, for example from a button and then the timer; each call overwrites
     * mReason and cancels the timer again. will_not_play is reported only when a preroll was shown
     * and the session never began.
     */
    protected void stopWithReason(FinishReason reason) {

        if ( mAdTimer != null ) {
            mAdTimer.cancel();
        }

        Log.i(TAG, "Stopping session for reason: " + reason);

        mReason = reason;
        mAppView.getVoxelView().stop();

        // Stopped during the preroll, before the session was started
        if ( mBlurredPreroll && ! mSessionStarted ) {
            VoxelSDK.reportEvent("will_not_play", mCampaignInfo);
        }
    }
}
