// Stand-in for the native XMPP/WebRTC engine: the other side of it, for tests (see
// ShadowWebrtcClient). All static; the state is the current backend's, so it is fresh in each test.
// Events reach the app through the main looper (AppTestCase.await runs it).
//
// The far side (needs an open session, AppTestCase.startCallService and a sign-in; else it throws):
//   setPresence(jid, Presence)  kept by the backend; reported on the roster when jid is a contact,
//                               a gateway contact or an anonymous caller (works unconnected too)
//   sendMessage(fromJid, text)  stored with the backend, delivered as an incoming chat message
//   ring(fromJid)               an incoming call: INCOMINGCALL_EVENT with the jid, then INCOMING
//   accept()                    the callee takes the outgoing call: REMOTEACCEPTED, INCALL, render
//   decline(), end(), busy(), fail()   the far side refuses the outgoing call, hangs up (any
//                               state), is busy (OCCUPIED), or the call fails (FAILED)
//   closeSocket()               the server drops the connection (the service reconnects in 5 s)
// What the device did:
//   connectedJid() (null when closed), refusedLogins(), messagesSent(), friendRequestsSent(),
//   mood(), moodPresence(), callState(), callJid(), micMuted(), cameraOff(), cameraId(),
//   cameraRotation(), remoteView(), gatewayConnected(domain)
package com.cybenex.engine;

import static com.cybenex.engine.ShadowWebrtcClient.*;

import android.view.SurfaceView;

import com.cybenex.rtcclient.Presence;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.rtcclient.state.CallState;
import com.cybenex.rtcclient.state.XmppError;

import java.util.ArrayList;
import java.util.List;

public final class Peer {

	/** A chat message the device sent. */
	public record Message(String to, String text) {
	}

	/** A friend request the device sent (appData: the sender's cybenexId, as SearchActivity sends it). */
	public record FriendRequest(String to, String message, String appData) {
	}

	private Peer() {
	}

	public static void setPresence(String jid, Presence presence) {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			s.backend.setPresence(jid, presence.name());
			if (s.jid != null && sees(s, jid))
				report(s, jid);
		}
	}

	public static void sendMessage(String fromJid, String text) {
		synchronized (ShadowWebrtcClient.class) {
			State s = connected();
			s.backend.storeChatMessage(fromJid, s.jid, text);
		}
		chat(bare(fromJid), text);
	}

	/** False when a call is already going on (the caller gets a busy signal). */
	public static boolean ring(String fromJid) {
		synchronized (ShadowWebrtcClient.class) {
			State s = connected();
			if (s.call != CallState.CLOSED)
				return false;
			startCall(s, bare(fromJid), false, CallState.INCOMING);
			return true;
		}
	}

	public static void accept() {
		synchronized (ShadowWebrtcClient.class) {
			State s = calling();
			event(WebrtcClient.REMOTEACCEPTED_EVENT, 0, null);
			inCall(s);
		}
	}

	public static void decline() {
		synchronized (ShadowWebrtcClient.class) {
			endCall(calling(), CallState.CLOSED);
		}
	}

	public static void busy() {
		synchronized (ShadowWebrtcClient.class) {
			State s = calling();
			event(WebrtcClient.OCCUPIEDCALL_EVENT, 0, null);
			endCall(s, CallState.CLOSED);
		}
	}

	public static void end() {
		synchronized (ShadowWebrtcClient.class) {
			State s = connected();
			if (s.call == CallState.CLOSED)
				throw new IllegalStateException("no call going on");
			endCall(s, CallState.CLOSED);
		}
	}

	public static void fail() {
		synchronized (ShadowWebrtcClient.class) {
			State s = connected();
			if (s.call == CallState.CLOSED)
				throw new IllegalStateException("no call going on");
			endCall(s, CallState.FAILED);
		}
	}

	public static void closeSocket() {
		synchronized (ShadowWebrtcClient.class) {
			close(connected(), XmppError.SOCKET.ordinal());
		}
	}

	public static String connectedJid() {
		synchronized (ShadowWebrtcClient.class) {
			return state().jid;
		}
	}

	/** Logins refused (wrong password or no user) so far. */
	public static int refusedLogins() {
		synchronized (ShadowWebrtcClient.class) {
			return state().refusedLogins;
		}
	}

	public static List<Message> messagesSent() {
		synchronized (ShadowWebrtcClient.class) {
			return new ArrayList<>(state().messages);
		}
	}

	public static List<FriendRequest> friendRequestsSent() {
		synchronized (ShadowWebrtcClient.class) {
			return new ArrayList<>(state().friendRequests);
		}
	}

	/** The last mood text sent (rtcChangeMood), or null. */
	public static String mood() {
		synchronized (ShadowWebrtcClient.class) {
			return state().mood;
		}
	}

	public static Presence moodPresence() {
		synchronized (ShadowWebrtcClient.class) {
			return state().moodPresence;
		}
	}

	public static CallState callState() {
		synchronized (ShadowWebrtcClient.class) {
			return state().call;
		}
	}

	/** The jid of the call going on, or null. */
	public static String callJid() {
		synchronized (ShadowWebrtcClient.class) {
			return state().callJid;
		}
	}

	public static boolean micMuted() {
		synchronized (ShadowWebrtcClient.class) {
			return state().micMuted;
		}
	}

	public static boolean cameraOff() {
		synchronized (ShadowWebrtcClient.class) {
			return state().cameraOff;
		}
	}

	/** The camera set last (rtcSetCamera), -1 before. */
	public static int cameraId() {
		synchronized (ShadowWebrtcClient.class) {
			return state().cameraId;
		}
	}

	public static int cameraRotation() {
		synchronized (ShadowWebrtcClient.class) {
			return state().rotation;
		}
	}

	/** The view the app gave for the peer's video in the call going on, or null. */
	public static SurfaceView remoteView() {
		synchronized (ShadowWebrtcClient.class) {
			return state().view;
		}
	}

	/** False after the app disconnected that gateway domain (e.g. googleplus.jabber.app.example). */
	public static boolean gatewayConnected(String domain) {
		synchronized (ShadowWebrtcClient.class) {
			return !state().gatewaysOff.contains(domain);
		}
	}

	private static State connected() {
		State s = state();
		if (s.jid == null)
			throw new IllegalStateException("engine not connected: startCallService() before the sign-in");
		return s;
	}

	/** The session with an outgoing call waiting for the far side. */
	private static State calling() {
		State s = connected();
		if (s.call != CallState.OUTGOING)
			throw new IllegalStateException("no outgoing call waiting: " + s.call);
		return s;
	}
}
