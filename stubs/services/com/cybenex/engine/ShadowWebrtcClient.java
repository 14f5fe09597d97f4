// Stand-in for the native XMPP/WebRTC engine (library webrtcclient) behind
// com.cybenex.rtcclient.WebrtcClient: a Robolectric shadow (robolectric.properties) of its private
// loadLibrary (answers true) and rtc* natives. It is the device's side of the XMPP session and of
// calls; it reports only through WebrtcClient's own dispatchWcEvents, dispatchWcChat and
// dispatchWcArchive, and keeps presence, mood, friend requests, chat messages and calls with the
// backend stand-in (Backend.current()). Its own state (session, call) is kept per backend, so each
// test starts afresh. The other side is played by a test through Peer.
//
// - rtcConnect(jid, password, ..., turnServer, turnUser, turnPassword): XMPP states START,
//   OPENING; a password the backend did not issue for that jid: XMPP_ERROR UNAUTHORIZED, CLOSED
//   and a socket close; else OPEN, the account shows AVAILABLE, and one ROSTER_CHANGE per contact
//   and gateway contact ("jid:status:name", code the Presence ordinal; status is their mood).
//   rtcDisconnect: CLOSED and a roster reset. Everything below needs an open session (else it is
//   dropped; a call fails); calls also fail without the TURN login /call/turninfo handed out.
// - rtcChangeMood(text, presence ordinal) (CallClient.changeMood passes the mood text as the
//   "username"): the account's mood and presence. rtcSaveConvers(requestId, "body"|"false"|
//   "issaved"): the account's saveConvers on or off ("issaved" asks; no event carries the answer).
//   rtcConnectGateway(name, requestId, domain): the gateway contacts of that domain reported with
//   their presence; an empty name disconnects them (reported OFFLINE, left out of later rosters).
// - rtcSendFriendRequest / rtcAcceptFriendRequest (both become contacts, the roster reports the new
//   one) / rtcDeleteFriendRequest (reported OFFLINE): the backend's friend requests.
// - rtcSendChatMessage: stored with the backend. rtcGetArchiveData(jid, requestId, count, before):
//   {"firstIndex": index of the page's oldest message, "first": its id (the next "before"),
//   "msgs": [{"content", "from": true when the contact wrote it}]}, the count messages before the
//   message with id before ("" for the newest page), oldest first.
// - Calls: rtcInitiateCall -> OUTGOING, then as the Peer says (accept: REMOTEACCEPTED, INCALL, the
//   capturer active and PEER_STATE "need view"; decline/end: CLOSED; busy: OCCUPIED then CLOSED;
//   fail: FAILED). A ring (Peer.ring): INCOMMINGCALL with the jid, INCOMING; rtcAcceptCall ->
//   INITIALISED, rtcCallReady -> INCALL as above; rtcDeclineCall and rtcEndCall -> CLOSED.
//   rtcSetView for the peer: PEER_STATE active and PEER_RATIO 1.33. rtcMute(on, speaker, camera):
//   camera true mutes/unmutes the camera (capturer event), false the microphone. rtcSetCamera,
//   rtcRotateCamera are kept. Each call that ends is added to the backend's call history.
package com.cybenex.engine;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

import com.cybenex.rtcclient.Presence;
import com.cybenex.rtcclient.WebrtcClient;
import com.cybenex.rtcclient.state.CallState;
import com.cybenex.rtcclient.state.XmppError;
import com.cybenex.rtcclient.state.XmppState;
import com.cybenex.standin.Account;
import com.cybenex.standin.Backend;
import com.cybenex.standin.Items.ChatMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.*;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = WebrtcClient.class, isInAndroidSdk = false)
public class ShadowWebrtcClient {

	private static final String TAG = "EngineStandIn";
	private static final int NEED_VIEW = 2, ACTIVE_VIEW = 1;

	/** The engine's state for one backend: the device's XMPP session and its call. */
	static final class State {
		final Backend backend;
		String jid; // the session's bare jid, null when closed
		boolean turnValid;
		int refusedLogins;
		final Set<String> gatewaysOff = new HashSet<>();
		String callJid;
		CallState call = CallState.CLOSED;
		boolean outgoing, answered;
		Date begin;
		boolean micMuted, cameraOff;
		int cameraId = -1, rotation;
		SurfaceView view;
		String mood;
		Presence moodPresence;
		final List<Peer.Message> messages = new ArrayList<>();
		final List<Peer.FriendRequest> friendRequests = new ArrayList<>();

		State(Backend backend) {
			this.backend = backend;
		}
	}

	private static State state;

	static synchronized State state() {
		Backend backend = Backend.current();
		if (state == null || state.backend != backend)
			state = new State(backend);
		return state;
	}

	// ------------------------------------------------------------------ natives

	@Implementation
	protected boolean loadLibrary(String libraryName) {
		return true;
	}

	@Implementation
	protected void rtcInit(Context ctx) {
	}

	@Implementation
	protected void rtcSetContext(Context ctx) {
	}

	@Implementation
	protected void rtcSetOption(String option, String value) {
	}

	@Implementation
	protected void rtcConnect(String xmppUser, String xmppPass, String xmppServer, int xmppPort, boolean xmppUseSsl,
			String stunServer, String turnServer, String turnUser, String turnPassword) {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.jid != null)
				return; // already open
			event(WebrtcClient.XMPP_STATE_EVENT, XmppState.START.ordinal(), null);
			event(WebrtcClient.XMPP_STATE_EVENT, XmppState.OPENING.ordinal(), null);
			String jid = bare(xmppUser);
			if (jid == null || jid.isEmpty() || !s.backend.checkXmppPassword(jid, xmppPass)) {
				XmppError error = jid == null || jid.isEmpty() ? XmppError.MISSING_USERNAME : XmppError.UNAUTHORIZED;
				s.refusedLogins++;
				event(WebrtcClient.XMPP_ERROR_EVENT, error.ordinal(), null);
				event(WebrtcClient.XMPP_STATE_EVENT, XmppState.CLOSED.ordinal(), null);
				event(WebrtcClient.XMPP_SOCKET_CLOSE_EVENT, error.ordinal(), null);
				return;
			}
			s.jid = jid;
			s.turnValid = turnUser != null && turnPassword != null && s.backend.checkTurnCredentials(turnUser, turnPassword);
			s.backend.setPresence(jid, Presence.AVAILABLE.name());
			event(WebrtcClient.XMPP_STATE_EVENT, XmppState.OPEN.ordinal(), null);
			for (Account contact : s.backend.contactsOf(me(s)))
				report(s, contact.getJid());
			for (String gatewayJid : gatewayContacts(s).keySet())
				report(s, gatewayJid);
		}
	}

	@Implementation
	protected void rtcDisconnect() {
		synchronized (ShadowWebrtcClient.class) {
			close(state(), -1);
		}
	}

	@Implementation
	protected void rtcRelease() {
	}

	@Implementation
	protected void rtcInitiateCall(String jid) {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call != CallState.CLOSED) {
				Log.w(TAG, "a call is already going on");
				return;
			}
			if (s.jid == null || !s.turnValid) {
				event(WebrtcClient.CALL_STATE_EVENT, CallState.FAILED.ordinal(), null);
				return;
			}
			startCall(s, bare(jid), true, CallState.OUTGOING);
		}
	}

	@Implementation
	protected void rtcAcceptCall() {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call != CallState.INCOMING)
				return;
			if (!s.turnValid) {
				endCall(s, CallState.FAILED);
				return;
			}
			s.answered = true;
			s.call = CallState.INITIALISED;
			event(WebrtcClient.CALL_STATE_EVENT, CallState.INITIALISED.ordinal(), null);
		}
	}

	@Implementation
	protected void rtcCallReady() {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call == CallState.INITIALISED)
				inCall(s);
		}
	}

	@Implementation
	protected void rtcSetView(String remoteUsername, SurfaceView remoteView) {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call != CallState.INCALL || !s.callJid.equals(bare(remoteUsername)))
				return;
			s.view = remoteView;
			event(WebrtcClient.PEER_STATE_EVENT, ACTIVE_VIEW, remoteUsername);
			event(WebrtcClient.PEER_RATIO_EVENT, 133, remoteUsername);
		}
	}

	@Implementation
	protected void rtcDeclineCall() {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call == CallState.INCOMING)
				endCall(s, CallState.CLOSED);
		}
	}

	@Implementation
	protected void rtcEndCall() {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (s.call != CallState.CLOSED)
				endCall(s, CallState.CLOSED);
		}
	}

	@Implementation
	protected void rtcMute(boolean micro, boolean speaker, boolean pause) {
		synchronized (ShadowWebrtcClient.class) {
			State s = state();
			if (!pause) {
				s.micMuted = micro;
			} else {
				s.cameraOff = micro;
				if (s.call == CallState.INCALL)
					event(WebrtcClient.CAPTURER_STATE_EVENT, micro ? 0 : 1, null);
			}
		}
	}

	@Implementation
	protected void rtcSetCamera(int cameraId) {
		synchronized (ShadowWebrtcClient.class) {
			state().cameraId = cameraId;
		}
	}

	@Implementation
	protected void rtcRotateCamera(int rotation) {
		synchronized (ShadowWebrtcClient.class) {
			state().rotation = rotation;
		}
	}

	@Implementation
	protected void rtcSendChatMessage(String jid, String message) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("chat message");
			if (s == null)
				return;
			s.backend.storeChatMessage(s.jid, jid, message);
			s.messages.add(new Peer.Message(bare(jid), message));
		}
	}

	@Implementation
	protected void rtcGetArchiveData(String jid, String startDate, int count, String before) {
		String answer;
		synchronized (ShadowWebrtcClient.class) {
			State s = open("archive request");
			if (s == null)
				return;
			List<ChatMessage> all = s.backend.chatMessages(s.jid, jid);
			int end = all.size();
			if (before != null && !before.isEmpty()) {
				end = 0;
				for (int i = 0; i < all.size(); i++)
					if (String.valueOf(all.get(i).id()).equals(before))
						end = i;
			}
			int first = Math.max(0, end - Math.max(count, 0));
			List<Map<String, Object>> msgs = new ArrayList<>();
			for (ChatMessage m : all.subList(first, end))
				msgs.add(Map.of("content", m.body(), "from", !m.fromJid().equals(s.jid)));
			Map<String, Object> page = new LinkedHashMap<>();
			page.put("firstIndex", first);
			page.put("first", first < end ? String.valueOf(all.get(first).id()) : before == null ? "" : before);
			page.put("msgs", msgs);
			try {
				answer = new ObjectMapper().writeValueAsString(page);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		call("dispatchWcArchive", new Class<?>[] { String.class }, answer);
	}

	@Implementation
	protected void rtcChangeMood(String username, int mood) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("mood");
			if (s == null)
				return;
			s.mood = username;
			s.moodPresence = Presence.fromInteger(mood);
			me(s).setMood(username);
			s.backend.setPresence(s.jid, s.moodPresence.name());
		}
	}

	@Implementation
	protected void rtcSaveConvers(String id, String params) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("conversation preference");
			if (s != null && ("body".equals(params) || "false".equals(params)))
				me(s).setSaveConvers("body".equals(params));
		}
	}

	@Implementation
	protected void rtcSendFriendRequest(String jid, String message, String appdata) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("friend request");
			if (s == null)
				return;
			s.friendRequests.add(new Peer.FriendRequest(bare(jid), message, appdata));
			s.backend.sendFriendRequest(s.jid, jid, message);
			if (s.backend.accountByJid(jid) != null && s.backend.areContacts(me(s), s.backend.accountByJid(jid)))
				report(s, bare(jid)); // they had asked first: now contacts
		}
	}

	@Implementation
	protected void rtcDeleteFriendRequest(String jid) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("friend request removal");
			if (s == null)
				return;
			s.backend.deleteFriendRequest(s.jid, jid);
			event(WebrtcClient.ROSTER_CHANGE_EVENT, Presence.OFFLINE.ordinal(), bare(jid));
		}
	}

	@Implementation
	protected void rtcAcceptFriendRequest(String jid) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("friend request acceptance");
			if (s != null && s.backend.acceptFriendRequest(s.jid, jid))
				report(s, bare(jid));
		}
	}

	@Implementation
	protected void rtcConnectGateway(String username, String password, String domaine) {
		synchronized (ShadowWebrtcClient.class) {
			State s = open("gateway");
			if (s == null || domaine == null)
				return;
			boolean off = username == null || username.isEmpty();
			if (off)
				s.gatewaysOff.add(domaine);
			else
				s.gatewaysOff.remove(domaine);
			for (Map.Entry<String, String> c : s.backend.gatewayContacts(me(s)).entrySet())
				if (c.getKey().endsWith("@" + domaine))
					event(WebrtcClient.ROSTER_CHANGE_EVENT, off ? Presence.OFFLINE.ordinal() : presence(s, c.getKey()).ordinal(),
							c.getKey() + "::" + clean(c.getValue()));
		}
	}

	// ------------------------------------------------------------------ for Peer

	/** The session's state when it is open, else null (logged). */
	static State open(String what) {
		State s = state();
		if (s.jid == null)
			Log.w(TAG, what + " dropped: not connected");
		return s.jid == null ? null : s;
	}

	static Account me(State s) {
		return s.backend.accountByJid(s.jid);
	}

	/** True when a presence of jid reaches the session: a contact, a connected gateway contact, an anonymous caller. */
	static boolean sees(State s, String jid) {
		Account a = s.backend.accountByJid(jid);
		return (a != null && (a.isAnonym() || s.backend.areContacts(me(s), a))) || gatewayContacts(s).containsKey(bare(jid));
	}

	/** One roster entry: "jid:status:name" with the jid's presence. */
	static void report(State s, String jid) {
		Account a = s.backend.accountByJid(jid);
		String status = a == null ? "" : clean(a.getMood());
		String name = a == null ? clean(gatewayContacts(s).get(bare(jid))) : clean(a.getFullName());
		event(WebrtcClient.ROSTER_CHANGE_EVENT, presence(s, jid).ordinal(), bare(jid) + ":" + status + ":" + name);
	}

	static void startCall(State s, String jid, boolean outgoing, CallState callState) {
		s.callJid = jid;
		s.outgoing = outgoing;
		s.answered = false;
		s.begin = new Date();
		s.call = callState;
		if (!outgoing)
			event(WebrtcClient.INCOMINGCALL_EVENT, 0, jid);
		event(WebrtcClient.CALL_STATE_EVENT, callState.ordinal(), null);
	}

	static void inCall(State s) {
		s.answered = true;
		s.call = CallState.INCALL;
		event(WebrtcClient.CALL_STATE_EVENT, CallState.INCALL.ordinal(), null);
		if (!s.cameraOff)
			event(WebrtcClient.CAPTURER_STATE_EVENT, 1, null);
		event(WebrtcClient.PEER_STATE_EVENT, NEED_VIEW, s.callJid);
	}

	/** Ends the call (CLOSED or FAILED) and adds it to the backend's call history. */
	static void endCall(State s, CallState end) {
		boolean wasInCall = s.call == CallState.INCALL;
		String me = s.jid, other = s.callJid;
		s.backend.addCall(s.outgoing ? me : other, s.outgoing ? other : me, s.begin, s.answered);
		s.call = CallState.CLOSED;
		s.callJid = null;
		s.view = null;
		if (wasInCall)
			event(WebrtcClient.CAPTURER_STATE_EVENT, 0, null);
		event(WebrtcClient.CALL_STATE_EVENT, end.ordinal(), null);
	}

	/** Closes the session: the call ends, the account goes offline, CLOSED and a roster reset; socketError >= 0 also reports a socket close. */
	static void close(State s, int socketError) {
		if (s.jid == null)
			return;
		if (s.call != CallState.CLOSED)
			endCall(s, CallState.CLOSED);
		s.backend.setPresence(s.jid, Presence.OFFLINE.name());
		s.jid = null;
		event(WebrtcClient.XMPP_STATE_EVENT, XmppState.CLOSED.ordinal(), null);
		event(WebrtcClient.ROSTER_RESET_EVENT, 0, null);
		if (socketError >= 0)
			event(WebrtcClient.XMPP_SOCKET_CLOSE_EVENT, socketError, null);
	}

	static Presence presence(State s, String jid) {
		return Presence.valueOf(s.backend.presence(jid));
	}

	static void event(int what, int code, String data) {
		call("dispatchWcEvents", new Class<?>[] { int.class, int.class, String.class }, what, code, data);
	}

	static void chat(String from, String content) {
		call("dispatchWcChat", new Class<?>[] { String.class, String.class }, from, content);
	}

	/** Calls a private dispatch method of the app's WebrtcClient, when there is one. */
	private static void call(String method, Class<?>[] types, Object... args) {
		WebrtcClient client = WebrtcClient.getCurrentInstance();
		if (client == null)
			return;
		try {
			Method m = WebrtcClient.class.getDeclaredMethod(method, types);
			m.setAccessible(true);
			m.invoke(client, args);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The gateway contacts of the session's linked identities, those of disconnected gateways left out. */
	private static Map<String, String> gatewayContacts(State s) {
		Map<String, String> out = new LinkedHashMap<>(s.backend.gatewayContacts(me(s)));
		out.keySet().removeIf(jid -> s.gatewaysOff.contains(jid.substring(jid.indexOf('@') + 1)));
		return out;
	}

	/** Roster fields are separated by ':'. */
	private static String clean(String field) {
		return field == null ? "" : field.replace(':', ' ').trim();
	}

	static String bare(String jid) {
		return jid == null ? null : jid.split("/")[0].trim().toLowerCase();
	}
}
