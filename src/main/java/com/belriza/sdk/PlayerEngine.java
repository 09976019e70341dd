/*
 * Drives one remote streaming session through a native player and acts as the OpenGL renderer that
 * draws it. The constructor creates the native handle and an audio track, and setPlayerOptions
 * pushes a JSON connection message to the native side. connectToVM then starts a looper thread
 * that connects and afterwards runs event sends. Public on... callbacks take in frames, audio,
 * stream size, failures and disconnects. They move the session through the State values and notify
 * weakly held listeners on the main thread. Surface and stream size changes set sizeChanged, so
 * scale and margins are recomputed on the next onDrawFrame.
 */
package com.belriza.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CVMEvent;
import com.belriza.api.model.CampaignInfo;
import com.belriza.util.Point;
import com.belriza.util.RotationUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.FROYO)
public class PlayerEngine implements GLSurfaceView.Renderer
{
	/**
	 * Dispatch methods move only STOPPED to STARTED, and STOPPED or STARTED to FAILED or FINISHED;
	 * once FAILED or FINISHED, no further listener callback is posted.
	 */
	private enum State
	{
		STOPPED,
		STARTED,
		FINISHED,
		FAILED		
	}
		
	/**
	 * Listeners receive these values as ordinals through the same int parameter that
	 * onSessionFailed passes through unchanged, so reordering the constants changes the codes they
	 * see.
	 */
	public enum ErrorCode
	{
		NONE,          // No error
		WEBSOCKET_CONNECT, // Could not connect the websocket
		UDP_HOLE_PUNCH,    // UDP hole punching failed
		RTP_CONNECT,       // RTP session could not be negotiated
		API_CONNECT,       // Could not connect to the API
		TIMEOUT,           // The connect timeout was reached
		NO_FRAME           // The stream ended before receiving a frame
	}
		
	private static final String TAG = PlayerEngine.class.getSimpleName();
	/**
	 * Playback is 48000 Hz stereo 16-bit PCM, so one frame is 4 bytes.
	 */
	private static final int AUDIO_SAMPLE_RATE = 48000;
	/**
	 * Milliseconds before the timeout runnable fails a session that has not started.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * Lower bound in bytes for the audio buffer: 16000 bytes is 4000 frames, about 83 ms at 48000
	 * Hz.
	 */
	private static final int DEFAULT_AUDIO_BUFFER_SIZE = 16000;
	
	private AppInfo mAppInfo;
	private CampaignInfo mCampaignInfo;
	private byte[] mAudioOutBuffer;
	private AudioTrack mAudioTrack;
	/**
	 * Bound to the looper of the thread started by connectToVM; null before connecting and after
	 * stop, which also lets a later connect start a new thread.
	 */
	private Handler mEngineHandler;
	private Handler mMainHandler;
	/**
	 * Handle returned by native_player_init and passed to every native call; finalize resets it to
	 * 0 after destroying it.
	 */
	private long mNativePointer;
	private PlayerOptions mPlayerOptions;
	/**
	 * Weak references let listeners be collected; dispatch skips any whose referent is gone.
	 */
	private List<WeakReference<SessionListener>> mSessionListeners;
	private String mSessionToken;
	private State mState;
	private GLSurfaceView mSurfaceView;
	/**
	 * Set when the session starts; dispatchSessionFinished subtracts it to get the duration in
	 * seconds.
	 */
	private long mTimeStarted;

	// Size of the content region
	private int contentWidth;
	private int contentHeight;

	// Size of the containing view
	private int containerWidth;
	private int containerHeight;

	// Scale of the content to render
	private float scale;
	
	// left/top margin to center the content in the container
	private int marginLeft;
	private int marginTop;

	// Clockwise degrees of the rotation of the device orientation relative to portrait.
	// For example, if the device is in portrait, deviceRotation is 0.
	// If the device is in landscape, deviceRotation is 90.
	private int mDeviceRotation;

	// Clockwise degrees of the rotation used to render the virtual machine.
	private int mSurfaceRotation;

	// flag to indicate if we need to compute the rotation at the next frame
	private boolean sizeChanged;

	// flag to indicate if a frame has been rendered
	private boolean mFrameRendered;

	// flag to enable/disable audio. True by default
	private boolean mAudioEnabled;

	/**
	 * The native handle is created first because every other native call needs it. The audio track
	 * is created stopped and only starts playing on the first onAudioReady.
	 */
	public PlayerEngine(String connectionMessage)
	{
		mNativePointer = native_player_init(connectionMessage);
		mSessionListeners = Collections.synchronizedList(new ArrayList<WeakReference<SessionListener>>());
		mState = State.STOPPED;
		mMainHandler = new Handler(Looper.getMainLooper());
		mFrameRendered = false;
		mAudioEnabled = true;

		// For example, if the platform reports a minimum of 7680 bytes, the buffer is raised to
		// 16000.
		int bufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if(bufferSize < DEFAULT_AUDIO_BUFFER_SIZE) {
            bufferSize = DEFAULT_AUDIO_BUFFER_SIZE;
        }

		mAudioOutBuffer = new byte[bufferSize];
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, mAudioOutBuffer.length, AudioTrack.MODE_STREAM);
	}

	public void addSessionListener(SessionListener sessionListener)
	{
		mSessionListeners.add(new WeakReference<SessionListener>(sessionListener));
	}
	
	private native long native_player_init(String connectionMessage);
	
	private native void native_player_set_connection_message(long nativePointer, String connectionMessage);
	
	private native void native_player_connect(long nativePointer, String host, int port, String sessionToken);
	
	private native void native_player_disconnect(long nativePointer);
	
	private native void native_player_destroy(long nativePointer);
	
	private native void native_gl_resize(long engineHandle, int width, int height, int marginLeft, int marginTop, int rotation);
	
	private native void native_gl_render(long engineHandle);
	
	private native void native_gl_set_blur_enabled(long engineHandle, boolean enabled);
	
	private native void native_send_event(long nativePointer, CVMEvent event, boolean acknowledge);

	private native void native_send_json(long nativePointer, String json);


    /**
     * Portrait gives rotation 0. Landscape uses the negated app orientation when the app is
     * landscape, otherwise the negated device rotation; the result is then normalized. Only 0 and
     * 90 are ever stored in mDeviceRotation, by onSurfaceChanged.
     */
    protected void configureRotation()
	{
		boolean deviceIsLandscape = mDeviceRotation != 0 && mDeviceRotation != 180;

		if (!deviceIsLandscape)
		{
			mSurfaceRotation = 0;
		}
		else
		{
			if (mAppInfo != null && mAppInfo.isLandscape())
			{
				mSurfaceRotation = 0 - (mAppInfo.getOrientation());
			}
			else
			{
				mSurfaceRotation = 0 - (mDeviceRotation);
			}
		}

		mSurfaceRotation = RotationUtils.normalizeDegrees(mSurfaceRotation);

		// The resize is deferred to onDrawFrame so native_gl_resize runs on the GL thread.
		sizeChanged = true;
	}

	public void connectToVM(String host, int port, String sessionToken)
	{
		connectToVM(host, port, sessionToken, CONNECT_TIMEOUT);
	}

	/**
	 * The token is stored before setPlayerOptions because that method embeds it in the connection
	 * message. Width and height come from the last onSurfaceChanged; if no surface size is known
	 * yet they are 0, and toJSON leaves them out.
	 */
	public void connectToVM(final String host, final int port, final String sessionToken, final int timeout)
	{
		this.mSessionToken = sessionToken;
		PlayerOptions playerOptions = mPlayerOptions;
		
		if(playerOptions == null) {
			playerOptions = new PlayerOptions();
			playerOptions.setProtocol("rtp");
			playerOptions.setBitRate(1536);
			playerOptions.setFecType("w8n2");
		}
		
		playerOptions.setWidth(containerWidth);
		playerOptions.setHeight(containerHeight);
		
		setPlayerOptions(playerOptions);
		
		// No new thread is started while an engine handler exists or after the session finished.
		if(mState != State.FINISHED && mEngineHandler == null)
		{
			// create a new thread with the appropriate engine handler
			new Thread()
			{
				@Override
				public void run()
				{
					// The looper must be prepared before the Handler is created on this thread.
					// Work posted to mEngineHandler waits until native_player_connect returns and
					// Looper.loop starts; loop blocks until stop quits it.
					Looper.prepare();
					mEngineHandler = new Handler();
					native_player_connect(mNativePointer, host, port, mSessionToken);
					Looper.loop();
				}

			}.start();
		}

        // Posted on every call; it is removed when the session starts, fails, finishes or stops.
        mMainHandler.postDelayed(mTimeoutRunnable, timeout);
	}
	
	/**
	 * Creates a point that is normalized relative to the top left corner of the content. In some
	 * cases, the content may not start in the top left corner because of margins in portrait. Also, the content
	 * may need to be rotated to the correct orientation.
	 * @param x The x position of the touch
	 * @param y The y position of the touch
	 * @return A normalized translated Point
	 */
	protected Point createNormalizedPoint(float x, float y)
	{
		// translate the points down and to the left because of any margins
		x -= marginLeft;
		y -= marginTop;

		// Rotation is applied only for a positive surface rotation, using the inverse angle around
		// the centre of a square whose side is the smaller container side below 180 degrees and
		// the larger one otherwise.
		if (mSurfaceRotation > 0)
		{
			// rotate the points relative to the mSurfaceRotation
			float rotation = RotationUtils.normalizeDegrees(0 - mSurfaceRotation);
			
			// get the rotation point
			// for portrait, this is the minimum. for landscape, this is the max
			int rotationPoint;
			
			if(rotation < 180) {
				rotationPoint = Math.min(containerWidth, containerHeight);
			} else {
				rotationPoint = Math.max(containerWidth, containerHeight);
			}
			
			// normalize to the center of the image
			int rotationX = rotationPoint / 2;
			int rotationY = rotationPoint / 2;

			rotation = (float) (rotation * Math.PI / 180);
			float cosRot = (float) Math.cos(rotation);
			float sinRot = (float) Math.sin(rotation);

			x -= rotationX;
			y -= rotationY;
			float unrotatedX = x;
			float unrotatedY = y;

			x = (cosRot * unrotatedX) - (sinRot * unrotatedY) + rotationX;
			y = (sinRot * unrotatedX) + (cosRot * unrotatedY) + rotationY;
		}

		Point point = new Point();
		// Dividing by scale turns view pixels into content pixels: with marginLeft 0 and scale 2,
		// a touch at x 300 gives 150.
		point.x = (int) (x / scale);
		point.y = (int) (y / scale);

		// clamp the points
		if (point.x < 0)
		{
			point.x = 0;
		}
		if (point.x > contentWidth)
		{
			point.x = contentWidth;
		}

		if (point.y < 0)
		{
			point.y = 0;
		}
		if (point.y > contentHeight)
		{
			point.y = contentHeight;
		}

		// normalize relative to the content width (not the containing layout)
		point.x = point.x / contentWidth;
		point.y = point.y / contentHeight;

		return point;
	}

	/**
	 * The state is set before posting, so a later failure or finish in the same turn is dropped
	 * even though listeners have not yet been called.
	 */
	protected void dispatchSessionFailed(final int errorCode, final String message)
	{
		if(mState == State.FAILED || mState == State.FINISHED)
		{
			return;
		}

		mState = State.FAILED;
		mMainHandler.removeCallbacks(mTimeoutRunnable);
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(WeakReference<SessionListener> listenerRef : mSessionListeners)
				{
					SessionListener listener = listenerRef.get();

					if(listener != null)
					{
						listener.onSessionFailed(errorCode, message);
					}
				}
			}
		});
	}

	protected void dispatchSessionFailed(ErrorCode errorCode, String message)
	{
		dispatchSessionFailed(errorCode.ordinal(), message);
	}

	/**
	 * Called from stop only after a frame was rendered, so mTimeStarted has been set by then.
	 */
	protected void dispatchSessionFinished()
	{
		if(mState == State.FAILED || mState == State.FINISHED)
		{
			return;
		}

		final long sessionSeconds = (System.currentTimeMillis() - mTimeStarted) / 1000;

		mState = State.FINISHED;
		mMainHandler.removeCallbacks(mTimeoutRunnable);
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(WeakReference<SessionListener> listenerRef : mSessionListeners)
				{
					SessionListener listener = listenerRef.get();

					if(listener != null)
					{
						listener.onSessionFinished((int) sessionSeconds);
					}
				}
			}
		});
	}

	/**
	 * Only a session still STOPPED can start; this also cancels the pending connect timeout.
	 */
	protected void dispatchSessionStarted()
	{
		if(mState != State.STOPPED)
		{
			return;
		}
		
		mTimeStarted = System.currentTimeMillis();
		mState = State.STARTED;
		mMainHandler.removeCallbacks(mTimeoutRunnable);
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for(WeakReference<SessionListener> listenerRef : mSessionListeners)
				{
					SessionListener listener = listenerRef.get();
					
					if(listener != null)
					{
						listener.onSessionStarted(mAppInfo, mCampaignInfo);
					}
				}
			}
		});
	}

	/**
	 * Resetting the handle to 0 keeps native_player_destroy from running twice on the same handle.
	 */
	@Override
	public void finalize()
	{
		if(mNativePointer != 0)
		{
			native_player_destroy(mNativePointer);
			mNativePointer = 0;
		}
	}

	public AppInfo getAppInfo()
	{
		return mAppInfo;
	}

	public int getDeviceRotation()
	{
		return mDeviceRotation;
	}

	public int getSurfaceRotation()
	{
		return mSurfaceRotation;
	}

	public boolean isRunning()
	{
		return mState == State.STARTED;
	}

	public void onAudioReady(byte[] buffer, int size)
	{
		// Taken into a local because stop sets mAudioTrack to null on the main thread while audio
		// may still arrive.
		AudioTrack audioTrack = mAudioTrack;
		if(!mAudioEnabled || audioTrack == null || mState == State.FINISHED) {
            return;
        }

		try {
			// Playback starts lazily on the first buffer that arrives after the track is created.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
				audioTrack.play();
			}

			audioTrack.write(buffer, 0, size);
		} catch(IllegalStateException e) {
			// ignore errors
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		// Runs on the GL thread, so size changes flagged elsewhere are applied here before the
		// frame is drawn.
		if (sizeChanged)
		{
			configureNativeSize();
			sizeChanged = false;
		}

		if (mSurfaceView != null)
		{
			native_gl_render(mNativePointer);
		}
	}

	/**
	 * The first ready frame starts the session. mFrameRendered is set only when a view is
	 * attached, and stop uses it to choose between finishing and a NO_FRAME failure.
	 */
	public void onRenderReady()
	{
		if(mState == State.STOPPED)
		{
			dispatchSessionStarted();
		}

		if (mSurfaceView != null)
		{
			mFrameRendered = true;
			mSurfaceView.requestRender();
		}
	}

	public void onSessionFailed(int errorCode, String message)
	{
		dispatchSessionFailed(errorCode, message);
	}

	public void onStreamDisconnected()
	{
		stop();
	}

	/**
	 * Width and height keep their previous values when a key is absent. If a present value is not
	 * an int, the exception is logged, but any earlier assignment stays.
	 */
	public void onStreamInfoReceived(String json)
	{
		final String TAG_WIDTH = "width";
		final String TAG_HEIGHT = "height";

		if (json != null)
		{
			JSONObject streamInfo = null;

			try
			{
				streamInfo = new JSONObject(json);
				if (streamInfo.has(TAG_WIDTH))
					contentWidth = streamInfo.getInt(TAG_WIDTH);
				if (streamInfo.has(TAG_HEIGHT))
					contentHeight = streamInfo.getInt(TAG_HEIGHT);

				mAppInfo.setWidth(contentWidth);
				mAppInfo.setHeight(contentHeight);

				configureRotation();
			}
			catch (JSONException e)
			{
				Log.e(TAG, "Could not parse JSON: " + json);
			}
		}
	}

	/**
	 * Requires setView before the GL surface changes, since the display rotation is read through
	 * the view's context.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		containerWidth = width;
		containerHeight = height;

		WindowManager windowManager = (WindowManager) mSurfaceView.getContext().getSystemService(Context.WINDOW_SERVICE);
		int rotation = windowManager.getDefaultDisplay().getRotation();

		// device rotation 0 == portrait, 90 == landscape
		switch (rotation)
		{
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				mDeviceRotation = 0;
				break;
			case Surface.ROTATION_90:
			case Surface.ROTATION_270:
				mDeviceRotation = 90;
				break;
			default:
				mDeviceRotation = 0;
		}

		configureRotation();
	}
	
	/**
	 * Skipped until both the stream size and the surface size are known. For a 1280x720 stream in
	 * a 1080x1920 portrait container, the scales are 0.84375 and about 2.67, so scale is 0.84375.
	 * That gives 1080x607 and marginTop (1920-607)/2 = 656.
	 */
	private synchronized void configureNativeSize()
	{
		if (contentWidth != 0 && containerWidth != 0)
		{
			// swap sizes if we are at a 90 degree rotation
			int effectiveWidth = contentWidth;
			int effectiveHeight = contentHeight;

			// In landscape the content dimensions are swapped before fitting, because the content
			// is drawn rotated.
			if (mDeviceRotation != 0 && mDeviceRotation != 180)
			{
				effectiveWidth = contentHeight;
				effectiveHeight = contentWidth;
			}

			float widthScale = (containerWidth * 1.0f) / effectiveWidth;
			float heightScale = (containerHeight * 1.0f) / effectiveHeight;

			scale = Math.min(widthScale, heightScale);

			int resizedWidth = (int) (effectiveWidth * scale);
			int resizedHeight = (int) (effectiveHeight * scale);

			marginLeft = (containerWidth - resizedWidth) / 2;
			marginTop = (containerHeight - resizedHeight) / 2;
			
			native_gl_resize(mNativePointer, resizedWidth, resizedHeight, marginLeft, marginTop, mSurfaceRotation);
		}
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	/**
	 * Matching is by identity. Passing null removes references whose listener was already
	 * collected. Matches are gathered first and removed afterwards, so the list is not changed
	 * while it is being iterated.
	 */
	public void removeSessionListener(SessionListener sessionListener)
	{
		List<WeakReference<SessionListener>> referencesToRemove = new ArrayList<WeakReference<SessionListener>>();
		
		for(WeakReference<SessionListener> listenerRef : mSessionListeners)
		{
			if(listenerRef.get() == sessionListener)
			{
				referencesToRemove.add(listenerRef);
			}
		}
		
		mSessionListeners.removeAll(referencesToRemove);
	}

	/**
	 * Dropped unless the session is STARTED. The send is posted so it runs on the engine thread
	 * that made the connection, and reliable is passed as the acknowledge flag.
	 */
	protected void sendEvent(final CVMEvent event, final boolean reliable)
	{
		if (isRunning())
		{
			mEngineHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					native_send_event(mNativePointer, event, reliable);
				}
			});
		}
	}

	protected void sendJSON(final JSONObject jsonObj)
	{
		if (isRunning())
		{
			mEngineHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					native_send_json(mNativePointer, jsonObj.toString());
				}
			});
		}
	}

	public void setAppInfo(AppInfo appInfo, CampaignInfo campaignInfo) {
		this.mAppInfo = appInfo;
		this.mCampaignInfo = campaignInfo;
	}
	
	public void setAudioEnabled(boolean enabled) {
		mAudioEnabled = enabled;
	}
	
	public void setBlurEnabled(boolean enabled)
	{
		native_gl_set_blur_enabled(mNativePointer, enabled);
	}
	
	/**
	 * A null or unserializable options object falls back to an empty JSON object, to which the
	 * start action and the token are added. With a null token that key is left out, because
	 * org.json's put removes a key given a null value.
	 */
	public void setPlayerOptions(PlayerOptions playerOptions) {
		this.mPlayerOptions = playerOptions;
		
		JSONObject playerJSON = null;
		
		if(playerOptions != null) {
			try {
				playerJSON = playerOptions.toJSON();
			} catch(JSONException e) {
				Log.e(TAG, "Could not serialize playerOptions", e);
			}
		}
		
		if(playerJSON == null) {
			playerJSON = new JSONObject();
		}
		
		try {
			playerJSON.put("action", "start");
			playerJSON.put("session_token", mSessionToken);
		} catch (JSONException e) {
		}
		
		native_player_set_connection_message(mNativePointer, playerJSON.toString());
	}
	
	
	
	public void setView(GLSurfaceView surfaceView)
	{
		mSurfaceView = surfaceView;
	}

	/**
	 * Audio is stopped on the main thread, while the disconnect runs on the engine thread after
	 * any sends already queued. The outcome is a finish if a frame was rendered and a NO_FRAME
	 * failure otherwise; both are ignored if the session is already FAILED or FINISHED.
	 */
	public void stop()
	{
		Log.i(TAG, "Stopping native player");
		
		mMainHandler.removeCallbacks(mTimeoutRunnable);

		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				
				if(mAudioTrack != null) {
					try {
						mAudioTrack.stop();
					} catch (IllegalStateException e) {
						Log.e(TAG, "Error stopping audiotrack", e);
					}
				}
				
				mAudioTrack = null;
			}
		});

		if (mEngineHandler != null)
		{
			mEngineHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					native_player_disconnect(mNativePointer);
					// Quitting ends Looper.loop in the thread started by connectToVM, so that
					// thread can exit.
					Looper.myLooper().quit();
				}
			});
			
			mEngineHandler = null;
		}
		
		if(mFrameRendered)
		{
			dispatchSessionFinished();
		}
		else
		{
			dispatchSessionFailed(ErrorCode.NO_FRAME, "Session ended before receiving a frame");
		}
	}

    /**
     * Runs on the main thread; a session that has not started by then fails with TIMEOUT, unless
     * it has already failed or finished.
     */
    private Runnable mTimeoutRunnable = new Runnable()
    {
        @Override
        public void run() {
            if(mState != State.STARTED) {
                dispatchSessionFailed(ErrorCode.TIMEOUT, "Could not connect after timeout");
            }
        }
    };
	
	/**
	 * The library loads when the class is initialized, before the constructor's first native call.
	 */
	static
	{
		System.loadLibrary("vxlnative");
	}
}
