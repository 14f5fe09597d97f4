/*
 * Runs the screen for one audio/video call. Once the views are bound, it registers itself as the
 * call handler, creates the remote and local video surfaces, and either places an outgoing call to
 * remoteJid or accepts an incoming one. Events from the call client and the capturer then drive
 * which surfaces are visible and re-run onResize, which sizes the remote video and places the
 * local preview over it. The local preview can be dragged, and the position where it is released
 * is kept for later resizes. Hang-up, back, a closed or failed call and destruction all go through
 * end, which does its work at most once.
 */
package com.cybenex.prace;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cybenex.api.Renderer;
import com.cybenex.prace.api.CybenexManager;
import com.cybenex.prace.api.call.CallClient;
import com.cybenex.prace.api.call.CallHandler;
import com.cybenex.prace.utils.Constants;
import com.cybenex.prace.utils.NotificationHelper;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.Fullscreen;
import org.androidannotations.annotations.ViewById;
import org.webrtc.videoengine.VideoCaptureAndroid;

@EActivity(R.layout.videocall)
@Fullscreen  
public class VideoCall extends Activity implements Constants, CallHandler, View.OnTouchListener, VideoCaptureAndroid.EventHandler {

	private static final String TAG = "CallActivity";	

	@ViewById
	RelativeLayout main_layout;
	
	@ViewById
	FrameLayout layout_local;
	@ViewById
	FrameLayout layout_remote;

	@ViewById
	LinearLayout status_layout;

	@ViewById(R.id.zoom_btn)
	ImageButton mZoomBtn;
	@ViewById(R.id.cam_switch_btn)
	ImageButton mSwitchCam;

	@ViewById(R.id.cam_mute_btn)
	ImageButton mCamMuteBtn;
	@ViewById(R.id.mic_switch_btn)
	ImageButton mMuteButton;

	/**
	 * Read in afterView: false places an outgoing call to remoteJid, true accepts an incoming one.
	 */
	@Extra
	Boolean incoming = false;

	/**
	 * Must be non-empty: afterView finishes the activity before creating renderers or starting a
	 * call when it is null or "".
	 */
	@Extra
	String remoteJid;
	
	CallClient mCallClient;
	/**
	 * Lets end do its work only once, even though hang-up, back, the call callbacks and onDestroy
	 * can each reach it.
	 */
	boolean mEnding = false;
	/**
	 * Starts true and is cleared when the client reports the call closed or failed, so end then
	 * skips endCall and only resets the handler.
	 */
	private boolean mIsInCall = true;
	private SurfaceView mLocalVideo = null;
	private SurfaceView mRemoteVideo = null;

	/**
	 * Width-to-height ratios used by onResize; onPeerRatioRender replaces the remote one and
	 * onCapturerOrientationChange replaces the local one.
	 */
	private double mRemoteRatio = 1.33;
	private double mLocalRatio = 1.33;

	/**
	 * True fits the remote video inside the screen, false fills the screen and crops; zoom toggles
	 * it.
	 */
	private boolean mFitRemote = true;
	private boolean mAudioMute = false;
	private boolean mLocalCamMute = false;
	/**
	 * First front and first back camera index found in onCreate, or -1 when the device has none of
	 * that kind.
	 */
	private int indexFront = -1, indexBack = -1;

	/**
	 * Offset from the touch point to the preview's margins, taken on ACTION_DOWN so the preview
	 * moves with the finger instead of jumping its corner under it.
	 */
	private int _xDelta;
	private int _yDelta;

	private GestureDetector mGesDetect = null;

	/**
	 * Picks which of indexFront or indexBack is passed to setCamera; the call starts on the front
	 * camera.
	 */
	private Boolean mCameraFront = true;

	/**
	 * Left and top margins where the preview was last released; onResize clamps them into the
	 * visible area.
	 */
	private int localXPosition = 0;
	private int localYPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get tracker.
		((CybenexManager) getApplication())
				.getTracker(CybenexManager.TrackerName.APP_TRACKER);

		// Scans every camera once and keeps only the first index of each facing, reusing a single
		// CameraInfo object for each query.
		int numOfCams = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for (int i = 0; i < numOfCams; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (indexFront < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				indexFront = i;
			if (indexBack < 0 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				indexBack = i;
		}

		overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
		
		
		// Keeps the display on for the whole call; the call notification shown next is removed
		// again in finish.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NotificationHelper.showCallNotification(this);
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is set right after super.finish so it applies to this close, and the
		// notification is hidden on every finish, including the early one for a missing jid.
		overridePendingTransition(R.anim.stay, android.R.anim.fade_out);
		NotificationHelper.hideCallNotification(this);
	}

	@AfterViews
	public void afterView() {
		
		
		CybenexManager.getInstance().changeBackground(this);
		
		// The mask equals the flags, so exactly these four are set, letting the call show over the
		// lock screen and wake the display.
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		


		// Switching needs both cameras, so the button is hidden when either index is missing.
		if (indexFront < 0 || indexBack < 0)
			mSwitchCam.setVisibility(View.INVISIBLE);

		layout_remote.invalidate();
		layout_local.invalidate();
		layout_local.bringToFront();

		// The client is a shared instance; registering this activity routes call and render events
		// to the callbacks below.
		mCallClient = CallClient.getInstance();
		
		mCallClient.setCallHandler(this);
		mCallClient.setCamera(mCameraFront ? indexFront : indexBack);
		
		
		if (remoteJid == null || "".equals(remoteJid)) {
			Log.e(TAG, "Cannot initialize call without a valid remote jid");
			this.finish();
			return;
		}

		// Then we insert the renderer
		mRemoteVideo = Renderer.CreateRenderer();
		// Both surfaces start hidden; onPeerActiveRender and onCapturerActive show them once video
		// is actually flowing.
		mRemoteVideo.setVisibility(View.INVISIBLE);
		layout_remote.addView(mRemoteVideo);

		mLocalVideo = Renderer.CreateLocalRenderer(this);
		// Gives the preview surface to the capturer and registers this activity for its
		// orientation events.
		VideoCaptureAndroid.setLocalPreview(mLocalVideo, this);
		mLocalVideo.setVisibility(View.INVISIBLE);
		layout_local.addView(mLocalVideo);

		if (!incoming)
			mCallClient.call(remoteJid);
		else
			mCallClient.callAccepted();

		// The status panel stays visible until onCallEstablished hides it.
		status_layout.setVisibility(View.VISIBLE);

		// Sizes are 0 until the first layout pass, so the direct onResize call below may size
		// everything to 0. This listener repeats it after every layout that changes the size,
		// including rotation; onResize sets layout params, so repeating it on every layout would
		// ask for another layout for ever.
		ViewTreeObserver vto = main_layout.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			// Last size seen by the listener; both start at 0, so the first real layout always
			// triggers onResize.
			private int width, height;

			public void onGlobalLayout() {
				if (main_layout.getWidth() != width || main_layout.getHeight() != height) {
					width = main_layout.getWidth();
					height = main_layout.getHeight();
					onResize();
				}
			}
		});

		// Only the local preview can be dragged; onTouch moves it by changing its margins.
		mLocalVideo.setOnTouchListener(this);

		onResize();
	}

	@Click(R.id.end_button)
	void hang_up() {
		Log.d(TAG, "hang_up");
		// end runs while mIsInCall is still true, so endCall is sent before the screen closes.
		end();
		finish();
	}

	public void stopCall() {
		Log.d(TAG, "stopCall");
		mCallClient.endCall();
	}

	//CallHandler
	@Override
	public void onCallAccepted() {
		Log.d(TAG, "onCallAccepted");
	}

	/**
	 * Fits the remote view into main_layout, then sizes and places the local preview. With mFitRemote
	 * true it fits inside: a 1080x1920 view at ratio 1.33 gives 1080x812. With mFitRemote false it fills
	 * and may overflow: height 1920 gives width 2553, centred and cropped.
	 */
	public void onResize() {

		int viewWidth = main_layout.getWidth();
		int viewHeight = main_layout.getHeight();

		int frameHeight;
		int frameWidth;
		if (!mFitRemote) {
			frameHeight = viewHeight;
			frameWidth = (int) (frameHeight * mRemoteRatio);
			// The video is widened to the view's width when the height-based width would still
			// leave bars at the sides, so it covers both dimensions.
			if (viewWidth > frameWidth) {
				frameWidth = viewWidth;
				frameHeight = (int) ((frameWidth) / mRemoteRatio);
			}

			FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER);

			mRemoteVideo.setLayoutParams(imageViewLayoutParams);

		} else {
			frameWidth = viewWidth;
			frameHeight = (int) ((frameWidth) / mRemoteRatio);
			// A width-based frame that is too tall is limited by height instead: a landscape
			// 1920x1080 view at 1.33 gives 1443 high, which becomes 1436x1080.
			if (frameHeight > viewHeight) {
				frameHeight = viewHeight;
				frameWidth = (int) (frameHeight * mRemoteRatio);
			}

			FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER);

			mRemoteVideo.setLayoutParams(imageViewLayoutParams);

		}

		// The preview is a third of the remote frame's height, with its width from the local
		// ratio: 812/3 gives 270 high and 270*1.33 gives 359 wide.
		frameHeight = frameHeight / 3;
		frameWidth = (int) (frameHeight * mLocalRatio);

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);

		// Keeps the whole preview inside main_layout: with a width of 1080 and a preview width of
		// 359, an x of 900 becomes 721 and -50 becomes 0.
		if (localXPosition > viewWidth - frameWidth)
			lParams.leftMargin = viewWidth - frameWidth;
		else if (localXPosition < 0)
			lParams.leftMargin = 0;
		else
			lParams.leftMargin = localXPosition;

		if (localYPosition > viewHeight - frameHeight)
			lParams.topMargin = viewHeight - frameHeight;
		else if (localYPosition < 0)
			lParams.topMargin = 0;
		else
			lParams.topMargin = localYPosition;

		mLocalVideo.setLayoutParams(lParams);

		layout_remote.invalidate();
		layout_local.invalidate();
		layout_local.bringToFront();
	}

	@Override
	public void onPeerNeedRender(String peerJid, boolean need) {
		Log.d(TAG, "onPeerNeedRender");
		// The remote surface is attached to the peer's stream only when rendering is requested; a
		// false request changes nothing here.
		if(need)
			mCallClient.setView(peerJid, mRemoteVideo);
	}
	
	@Override
	public void onPeerActiveRender(String peerJid, boolean active) {
		Log.d(TAG, "onPeerActiveRender");
		mRemoteVideo.setVisibility(active? View.VISIBLE : View.INVISIBLE);
	}
	
	@Override
	public void onPeerRatioRender(String peerJid, Float ratio) {
		Log.d(TAG, "onPeerRatioRender");
		// A new remote ratio re-runs onResize so the remote frame and the preview size follow it.
		mRemoteRatio = ratio;
		onResize();
	}

	@Override
	public void onCapturerActive(boolean active) {
		Log.d(TAG, "onCapturerActive");
		mLocalVideo.setVisibility(active? View.VISIBLE : View.INVISIBLE);
	}
	
	//CallHandler
	@Override
	public void onCallEstablished() {
		status_layout.setVisibility(View.GONE);
	}

	//CallHandler
	@Override
	public void onCallClosed() {
		Log.d(TAG, "onCallClosed");
		// Cleared before end, so no endCall is sent for a call the client has already reported as
		// closed.
		mIsInCall = false;
		end();
		finish();
	}

	//CallHandler
	@Override
	public void onCallFailed() {
		Log.d(TAG, "onCallFailed");
		mIsInCall = false;
		end();
		finish();
	}

	private void end() {
		Log.e(TAG, "end");
		if (!mEnding) {
			mEnding = true;

			// Only a call still running is ended; the handler reset after it runs on the first end
			// in every case, detaching this activity from the shared client.
			if (mIsInCall) {
				stopCall();
				mIsInCall = false;
			}

			Log.d(TAG, "end -> resetCallHandler");
			mCallClient.resetCallHandler();
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		end();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Covers destruction without an earlier exit; after any other exit, end has already run
		// and does nothing more.
		Log.d(TAG, "onDestroy");
		this.end();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Raw screen coordinates are used with the offset from ACTION_DOWN, and returning true
		// consumes every event so the whole gesture keeps coming here.
		final int X = (int) event.getRawX();
		final int Y = (int) event.getRawY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
				_xDelta = X - lParams.leftMargin;
				_yDelta = Y - lParams.topMargin;
				break;
			case MotionEvent.ACTION_UP:

				// Only the release position is stored, so later onResize calls keep the preview
				// where it was dropped, after clamping.
				localXPosition = X - _xDelta;
				localYPosition = Y - _yDelta;

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

				layoutParams.topMargin = localYPosition;
				layoutParams.leftMargin = localXPosition;
				mLocalVideo.setLayoutParams(layoutParams);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves follow the finger live without storing the position, so a resize during a
				// drag uses the last released position.
				FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) view.getLayoutParams();

				layoutParams1.leftMargin = X - _xDelta;
				layoutParams1.topMargin = Y - _yDelta;
				layoutParams1.rightMargin = -250;
				layoutParams1.bottomMargin = -250;
				view.setLayoutParams(layoutParams1);
				break;
		}
		return true;
	}

	@Override
	public void onCapturerOrientationChange() {
		// The capturer's new preview ratio resizes the local frame, for example after a rotation
		// swaps its width and height.
		mLocalRatio = VideoCaptureAndroid.getLocalPreviewRatio();
		Log.d(TAG, "onCapturerOrientationChange mLocalRatio:" + mLocalRatio);
		this.onResize();
	}

	@Click(R.id.cam_switch_btn)
	protected void switchCamera() {
		mCameraFront = !mCameraFront;
		// The toggled flag picks the other camera index and passes it to the client.
		mCallClient.setCamera(mCameraFront ? indexFront : indexBack);
	}

	@Click(R.id.zoom_btn)
	protected void zoom() {
		// Toggles between fitting and filling the remote video, re-lays out, then updates the
		// button icon to match.
		mFitRemote = !mFitRemote;
		onResize();

		mZoomBtn.setImageResource(mFitRemote ? R.drawable.btn_zoom_page_normal : R.drawable.btn_zoom_page_reverse);
	}

	@Click(R.id.mic_switch_btn)
	protected void muteMic() {
		mAudioMute = !mAudioMute;
		mMuteButton.setImageResource(mAudioMute ? R.drawable.ic_mic_mute : R.drawable.ic_mic);
		// Microphone and camera mute share CallClient.mute and differ only in the last flag, false
		// here and true in muteLocalCam.
		mCallClient.mute(mAudioMute, true, false);
	}

	@Click(R.id.cam_mute_btn)
	protected void muteLocalCam() {
		mLocalCamMute = !mLocalCamMute;
		mCamMuteBtn.setImageResource(mLocalCamMute ? R.drawable.ic_cam_mute : R.drawable.ic_cam);
		mCallClient.mute(mLocalCamMute, true, true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics start here pairs with the stop reported in onStop.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		CybenexManager.getInstance().sendFacebookEvents(this, "Call", null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
