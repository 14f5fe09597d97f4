// Stand-in for the WebRTC video engine's VideoCaptureAndroid (the fork shipped with the call
// engine): no camera is opened. It keeps the local preview view and its event handler and the
// chosen camera; the capture is 640x480, so the preview ratio is 4:3, or 3:4 while the preview's
// screen is in portrait. Choosing a camera tells the handler, on the main thread, that the
// capturer's orientation may have changed.
package org.webrtc.videoengine;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class VideoCaptureAndroid {

	public interface EventHandler {
		void onCapturerOrientationChange();
	}

	private static final int CAPTURE_WIDTH = 640;
	private static final int CAPTURE_HEIGHT = 480;

	private static volatile SurfaceView sLocalPreview;
	private static volatile EventHandler sEventHandler;
	private static volatile int sCamera = -1;

	private VideoCaptureAndroid() {
	}

	public static void setLocalPreview(SurfaceView localPreview, EventHandler eventHandler) {
		sLocalPreview = localPreview;
		sEventHandler = eventHandler;
	}

	public static double getLocalPreviewRatio() {
		SurfaceView preview = sLocalPreview;
		boolean portrait = preview != null
				&& preview.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		return portrait ? (double) CAPTURE_HEIGHT / CAPTURE_WIDTH : (double) CAPTURE_WIDTH / CAPTURE_HEIGHT;
	}

	public static void setCamera(int camera) {
		sCamera = camera;
		final EventHandler handler = sEventHandler;
		if (handler != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handler.onCapturerOrientationChange();
				}
			});
		}
	}

	/** The camera last chosen with setCamera, -1 before any. */
	public static int getCamera() {
		return sCamera;
	}
}
