package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CVMTouch;
import com.belriza.api.model.CVMTouchEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.api.model.CreateSessionResponse;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * VoxelAppView is the user interface component that plays a Voxel session and
 * forwards touch events to it.  Note that the view must be prepared for playing
 * by passing in an application configuration:
 * <pre>
 *     {@code
 *     mVoxelAppView = new VoxelAppView(this);
 *     mVoxelAppView.setAppConfig(appConfig);
 *     }
 * </pre>
 * <p>
 * It is important to manage the lifecycle of this view:
 * <pre>
 *     {@code
 *     protected void onPause() {
 *       // shut down the view
 *       mVoxelAppView.stop();
 *       super.onPause();
 *     }
 *     protected void onResume() {
 *       super.onResume();
 *       // start up the view
 *       mVoxelAppView.start();
 *     }
 *     }
 * </pre>
 */

@TargetApi(Build.VERSION_CODES.FROYO)
public class VoxelAppView extends RelativeLayout implements SurfaceHolder.Callback, SessionListener {
    public static final String TAG = VoxelAppView.class.getSimpleName();

    /**
     * Current state of the VoxelAppView
     */
    public static enum State {
        /**
         * STOPPED, then PREPARED via setAppConfig, STARTING via start, and STARTED once the server
         * grants a session, or FAILED when it does not; stop returns to STOPPED.
         */
        STOPPED, PREPARED, STARTING, STARTED, FAILED
    };

    private GLSurfaceView mSurfaceView;
    private PlayerEngine mPlayerEngine;

    private VoxelAppConfig mAppConfig;

    protected long mSessionId;
    protected String mSessionToken;

    protected State mState;

    protected SessionStats mSessionStats;

    /**
     * Starts at 1 and grows with every event sent. It is not reset by stop or setAppConfig.
     */
    private int mEventSequence;
    /**
     * Ids of pointers currently down; every event reports all of them. As a HashSet, report order
     * is unspecified.
     */
    private Set<Integer> mActivePointers;


    /**
     * Class constructor
     *
     * @param context The Android Context which owns this view
     */
    public VoxelAppView(Context context) {
        super(context);
        initialize();
    }

    /**
     * Class constructor
     *
     * @param context The Android Context
     * @param attrs   Element attributes object
     */
    public VoxelAppView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * Class constructor
     *
     * @param context  The Android Context
     * @param attrs    Element attributes object
     * @param defStyle Element style
     */
    public VoxelAppView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Creates and initializes view
     */
    private void initialize() {
        createSubViews();

        mEventSequence = 1;
        mActivePointers = new HashSet<Integer>();

        mState = State.STOPPED;

        mSessionStats = new SessionStats(getContext());
    }

    /**
     * Consumes every touch. processEvent drops events unless the state is STARTED.
     */
    View.OnTouchListener mTouchEventHandler = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            processEvent(event);
            return true;
        }
    };

    // Process the incoming touch event
    private void processEvent(MotionEvent event) {
        if (mState != State.STARTED) {
            return;
        }
        // Create a new touch event object (type 0)
        CVMEvent cvmEvent = new CVMEvent();
        cvmEvent.setType(0);

        // Get timestamp
        cvmEvent.setTimestamp(System.currentTimeMillis());

        // Set sequence for client-side replay
        cvmEvent.setSequence(mEventSequence++);

        // Create a new touch structure
        CVMTouchEvent touchEvent = new CVMTouchEvent();

        // Track the pointers that are down so every active pointer is reported with each event
        final int action = event.getActionMasked();
        final int actionIndex = event.getActionIndex();
        final int pointerId = event.getPointerId(actionIndex);
        final boolean newTouch = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN;
        if (newTouch) {
            // Added before the loop so a new pointer appears in the event that reports its down.
            mActivePointers.add(pointerId);
        }
        // Removal waits until after the loop, because removing from the HashSet while iterating
        // would throw ConcurrentModificationException.
        final List<Integer> removePointerIds = new ArrayList<Integer>();

        // Touch types: 0 = down, 1 = move, 2 = up
        boolean isValidEvent = false;
        // findPointerIndex maps each pointer id to this event's index, since indices shift between
        // events and ids don't.
        for (int activePointerId : mActivePointers) {
            CVMTouch touch = new CVMTouch();
            touch.setIndex(activePointerId);

            int index = event.findPointerIndex(activePointerId);
            Point p = mPlayerEngine.createNormalizedPoint(event.getX(index), event.getY(index));
            touch.setX(p.x);
            touch.setY(p.y);
            touch.setPressure(event.getPressure(index));
            touch.setRadius(5.0f);
            // UP and CANCEL end the gesture, so every remaining pointer is reported as up and
            // cleared.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                touch.setType(2);
                isValidEvent = true;
                removePointerIds.add(activePointerId);
            } else if (pointerId == activePointerId) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        touch.setType(0);
                        isValidEvent = true;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        touch.setType(2);
                        isValidEvent = true;
                        removePointerIds.add(activePointerId);
                        break;
                    default:
                        touch.setType(1);
                }
            } else {
                touch.setType(1);
            }
            touchEvent.addTouch(touch);
        }
        mActivePointers.removeAll(removePointerIds);
        cvmEvent.setTouchEvent(touchEvent);
        // isValidEvent stays false when the event reports only moves.
        mPlayerEngine.sendEvent(cvmEvent, isValidEvent);

    }

    /**
     * Attach a session listener to this VoxelAppView
     *
     * @param listener SessionListener to handle playback events
     */
    public void addSessionListener(SessionListener listener) {
        mPlayerEngine.addSessionListener(listener);
    }

    public void removeSessionListener(SessionListener listener) {
        mPlayerEngine.removeSessionListener(listener);
    }

    /**
     * Creates internal subviews (child views) as necessary
     */
    protected void createSubViews() {
        mSurfaceView = new GLSurfaceView(this.getContext());
        mPlayerEngine = new PlayerEngine(getContext().getCacheDir().toString());

        mSurfaceView.setEGLContextClientVersion(2);
        mSurfaceView.setRenderer(mPlayerEngine);
        mSurfaceView.getHolder().addCallback(this);
        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Give the player engine a pointer to the surface view
        mPlayerEngine.setView(mSurfaceView);

        // Register as a session listener
        addSessionListener(this);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);


        addView(mSurfaceView, params);
    }

    /**
     * Returns the app configuration, if set
     *
     * @return Application configuration
     */
    public VoxelAppConfig getAppConfig() {
        return mAppConfig;
    }

    /**
     * Gets the orientation that the control should navigate to as normalized degrees.
     * This should be used in order to place any interface items around the edge of the
     * control in order to direct the user's attention to the various edges of the screen.
     *
     * @return Normalized rotation angle in degrees.
     */
    public int getControlRotation() {
        // App orientation minus device rotation, then normalized. With no app info yet, the app
        // orientation counts as 0.
        int rotationDeg = mPlayerEngine.getAppInfo() != null ? mPlayerEngine.getAppInfo().getOrientation() : 0;
        rotationDeg -= mPlayerEngine.getDeviceRotation();
        rotationDeg = RotationUtils.normalizeDegrees(rotationDeg);

        return rotationDeg;
    }

    /**
     * Returns current state of view
     *
     * @return The state property of this view
     */
    public State getState() {
        return mState;
    }

    /**
     * Utility method to log a session event to the remote server
     *
     * @param eventName Name of the event to associate with the log entry
     */
    protected void logSessionEvent(String eventName) {
        // Runs on an AsyncTask; the session id and token are read in the background when it runs.
        new LogSessionEventTask().execute(eventName);
    }

    private class LogSessionEventTask extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... messages) {
            Map<String,Object> eventInfo = new HashMap<String,Object>();

            eventInfo.put("source", "android_client");
            // Seconds since the epoch.
            eventInfo.put("source_time", System.currentTimeMillis() / 1000L);
            eventInfo.put("name", messages[0]);

            VoxelSDK.getApiClient().logSessionEvent(mSessionId, mSessionToken, eventInfo);

            return null;
        }
    }

    /**
     * SessionListener implementation - fired when a session fails
     */
    @Override
    public void onSessionFailed(int errorCode, String reason) {
        // The flag passed to updateSessionMetrics is false for a failure and true for start and
        // finish.
        new UpdateMetricsTask().execute( false );
        logSessionEvent( String.format("session failed with code: %d, message: %s", errorCode, reason) );
    }

    /**
     * SessionListener implementation - fired when the session finishes
     */
    @Override
    public void onSessionFinished(int elapsedSeconds) {
        new UpdateMetricsTask().execute( true );
        logSessionEvent( String.format("session finished after %d", elapsedSeconds) );
    }

    /**
     * SessionListener implementation - fired when the session starts
     */
    @Override
    public void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo) {
        // Closes the timer that onPostExecute opened when the API granted the session.
        mSessionStats.finishTimerFor("connect_delay_vm");

        new UpdateMetricsTask().execute( true );
        logSessionEvent( "frame received from client, session started" );
    }

    /**
     * Sets the application configuration based on the given campaign ID.
     *
     * @param campaignId Numeric identifier campaign UID
     */
    public void setAppConfig(int campaignId)
    {
        VoxelAppConfig appConfig = new VoxelAppConfig();
        appConfig.setCampaignId(campaignId);

        setAppConfig(appConfig);
    }

    /**
     * Sets the application configuration to be played and marks the view as prepared.
     *
     * @param appConfig Fully-specified {@link VoxelAppConfig} object
     */
    public void setAppConfig(VoxelAppConfig appConfig) {
        // Resets to PREPARED from any state. This is the only way to make a stopped view startable
        // again.
        mAppConfig = appConfig;
        mState = State.PREPARED;
    }

    /**
     * Sets whether audio should be enabled.
     *
     * @param audioEnabled False if audio should be disabled
     */
    protected void setAudioEnabled(boolean audioEnabled) {
        mPlayerEngine.setAudioEnabled(audioEnabled);
    }

    /**
     * Sets whether blur should be enabled
     *
     * @param blurEnabled True if blurred, false otherwise
     */
    protected void setBlurEnabled(boolean blurEnabled) {
        mPlayerEngine.setBlurEnabled(blurEnabled);
    }

    /**
     * Start playing the configured session.  It is necessary to call
     * {@link #setAppConfig} in order to properly configure the session
     * prior to playback.  This requests a session from the server and,
     * when received, connects to a Voxel virtual machine.
     *
     * @throws IllegalStateException The view has not been prepared
     */
    public void start() {
        // Don't start if we've either started or are starting
        if (mState == State.STARTED || mState == State.STARTING) {
            return;
        }

        // You must call setAppConfig prior to this function

        if ( mState != State.PREPARED ) {
            throw new IllegalStateException("VoxelAppView has not been prepared");
        }

        mState = State.STARTING;

        // A stopped view's surface was paused and taken from the engine
        mPlayerEngine.setView(mSurfaceView);
        mSurfaceView.onResume();
        mSurfaceView.setOnTouchListener(mTouchEventHandler);

        List<String> datacenters = VoxelSDK.getConnectionMonitor().getBestDatacenters();
        Log.i(TAG, "starting session with preferred DCs: " + datacenters);
        // Writes the datacenter list into the caller's config object before the request.
        mAppConfig.setDatacenters(datacenters);

        new CreateSessionTask().execute( mAppConfig );
        logSessionEvent("requesting session with: " + mAppConfig);
    }

    private class UpdateMetricsTask extends AsyncTask<Boolean, Void, Void>
    {
        @Override
        protected Void doInBackground(Boolean... status) {
            try {
                // Failures are only logged, never rethrown.
                VoxelSDK.getApiClient().updateSessionMetrics(mSessionId, mSessionToken, status[0], mSessionStats.getStats());
            } catch ( IOException ex ) {
                Log.w(TAG, "Could not log session stats");
            } catch ( Exception ex ) {
                Log.w(TAG, "Exception while recording session data");
            }

            return null;
        }
    }

    private class CreateSessionTask extends AsyncTask<VoxelAppConfig, Void, CreateSessionResponse>
    {
        @Override
        protected CreateSessionResponse doInBackground(VoxelAppConfig... appConfig) {
            CreateSessionResponse response = null;

            try {
                if ( VoxelSDK.getApiClient() != null ) {
                    mSessionStats.startTimerFor("connect_delay_api");
                    response = VoxelSDK.getApiClient().createSession(appConfig[0]);
                }
            } catch ( IOException ex ) {
                mPlayerEngine.dispatchSessionFailed(PlayerEngine.ErrorCode.API_CONNECT, "Could not connect to API server");
            }

            return response;
        }

        @Override
        protected void onPostExecute(CreateSessionResponse response) {
            // A view stopped while the request was in flight stays stopped
            if ( mState != State.STARTING ) {
                return;
            }
            if ( response != null && response.isSuccess() ) {
                mSessionId = response.getSessionId();
                mSessionToken = response.getSessionToken();

                mSessionStats.finishTimerFor("connect_delay_api");
                mSessionStats.startTimerFor("connect_delay_vm");

                mState = State.STARTED;

                mPlayerEngine.setAppInfo(response.getAppInfo(), response.getCampaignInfo());
                mPlayerEngine.connectToVM(response.getHost(), response.getStartPort(), response.getSessionToken());
                logSessionEvent("connecting to VM");
            } else {
                Log.e(TAG, "Received failure from server");
                mState = State.FAILED;
            }
        }

    }

    /**
     * Stops playback and releases session resources.  The VoxelAppView
     * cannot be played again without setting it up via a call to
     * {@link #setAppConfig}.
     */
    public void stop() {
        // Don't stop if we've not started
        if (mState != State.STARTED && mState != State.STARTING) {
            return;
        }
        mState = State.STOPPED;
        if (mSurfaceView != null) {
            mSurfaceView.setOnTouchListener(null);
            mSurfaceView.onPause();
        }
        mPlayerEngine.stop();
        mPlayerEngine.setView(null);
        // The touch listener is gone, so the pointers that are down will report no up
        mActivePointers.clear();
    }

    /**
     * Called back from Android when the underlying surface changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Called when the surface is first created and our view has been attached to
     * it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Called when the surface is destroyed.  We simply call {@link #stop} to clean
     * up resources.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surface destroyed, stopping");
        // The surface view is kept, so a later start can use it again.
        mSurfaceView.setOnTouchListener(null);
        stop();
    }
}
