/*
 * Robolectric tests of an outgoing video call to Bob, built as VideoCall_ with Bob's JID and
 * incoming set to false, while Peer plays Bob accepting, declining or failing. Two cameras are
 * registered before each test, so switching can be checked through Peer.cameraId(). The tests
 * check the ongoing-call notification, the mic, camera, switch and zoom buttons, hang-up and the
 * call history. A screen opened with no remote JID must finish without placing a call.
 */
package com.cybenex.prace;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import com.cybenex.engine.Peer;
import com.cybenex.rtcclient.state.CallState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/** J19: the video call placed from the strip: established, its controls acting on the call, hung up; closed or failed by the far side. */
public class CallsVideoCallTest extends CallsTestCase {

	@Before
	public void backAndFrontCameras() {
		// Registers the back and front cameras under ids equal to their facing constants, so a
		// camera id compares directly against CAMERA_FACING_FRONT or CAMERA_FACING_BACK.
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			ShadowCamera.addCameraInfo(facing, info);
		}
	}

	/** Opens the call screen as HomeFragment's strip does. */
	private VideoCall_ callBob() {
		VideoCall_ call = Robolectric.buildActivity(VideoCall_.class,
				VideoCall_.intent(app).remoteJid(bob.getJid()).incoming(false).get()).setup().get();
		await("the call placed", () -> Peer.callState() == CallState.OUTGOING);
		assertEquals(bob.getJid(), Peer.callJid());
		return call;
	}

	@Test
	public void aPlacedCallIsEstablishedControlledAndHungUp() throws Exception {
		VideoCall_ call = callBob();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, Peer.cameraId());
		assertEquals(View.VISIBLE, call.status_layout.getVisibility());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification exists while the call is up, and it must be gone after hang-up.
		assertEquals(1, shadowOf(manager).size());

		Peer.accept();
		await("the call established", () -> call.status_layout.getVisibility() == View.GONE);
		await("bob's video shown", () -> Peer.remoteView() != null && Peer.remoteView().getVisibility() == View.VISIBLE);
		screenshot(call, "videocall");
		call.findViewById(R.id.mic_switch_btn).performClick();
		assertTrue(Peer.micMuted());
		call.findViewById(R.id.cam_mute_btn).performClick();
		assertTrue(Peer.cameraOff());
		call.findViewById(R.id.cam_switch_btn).performClick();
		assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, Peer.cameraId());
		// The remote view's fitted height is kept, so that zoom can be shown to both change it and
		// make it match main_layout's height.
		int fitted = Peer.remoteView().getLayoutParams().height;
		call.findViewById(R.id.zoom_btn).performClick();
		assertEquals(call.main_layout.getHeight(), Peer.remoteView().getLayoutParams().height);
		assertNotEquals(fitted, Peer.remoteView().getLayoutParams().height);

		call.findViewById(R.id.end_button).performClick();
		assertEquals(CallState.CLOSED, Peer.callState());
		assertTrue(call.isFinishing());
		assertEquals(0, shadowOf(manager).size());
		// The first history entry is this call, recorded as answered.
		assertTrue(backend.callHistory(ann).get(0).answered());
	}

	@Test
	public void aDeclinedOrFailedCallClosesTheScreen() {
		VideoCall_ declined = callBob();
		Peer.decline();
		await("the screen closed", declined::isFinishing);
		VideoCall_ failed = callBob();
		Peer.fail();
		await("the screen closed", failed::isFinishing);
		// Both the declined and the failed call are recorded in the history.
		assertEquals(2, backend.callHistory(ann).size());
	}

	@Test
	public void withNoRemoteIdTheScreenClosesAndPlacesNoCall() {
		// A null and an empty JID are each treated as no id: the screen finishes at once and the
		// call state stays CLOSED.
		for (String none : new String[] { null, "" }) {
			VideoCall_ call = Robolectric.buildActivity(VideoCall_.class,
					VideoCall_.intent(app).remoteJid(none).incoming(false).get()).setup().get();
			assertTrue(call.isFinishing());
			assertEquals(CallState.CLOSED, Peer.callState());
		}
		assertTrue(backend.callHistory(ann).isEmpty());
	}
}
