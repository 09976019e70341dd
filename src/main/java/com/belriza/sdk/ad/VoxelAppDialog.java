package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

/**
 * A dialog that plays one Voxel session.
 */
public interface VoxelAppDialog {

    public enum FinishReason {
        USER_CLOSED,
        INSTALL_REQUESTED,
        TIMER_FINISHED,
        FAILED
    }

    public interface StateListener {
        public void onSessionStarted();

        /**
         * @return true if the listener handled the finish, so the SDK opens no store page
         */
        public boolean onSessionFinished(FinishReason reason, int totalSecsElapsed);
    }

    public void setAppConfig(int campaignId);

    public void setAppConfig(VoxelAppConfig appConfig);

    public void setStateListener(StateListener listener);

    public void show();
}
