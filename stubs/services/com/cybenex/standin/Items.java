// Stand-in for the app's backend server: the records the backend stand-in keeps besides accounts
// (see Backend). Lists inside them are the backend's own, read them only.
package com.cybenex.standin;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Items {

	private Items() {
	}

	/** A file uploaded through /account/file/upload, served at {@code url}. */
	public record StoredFile(String hash, String ownerId, String fileName, String contentType, byte[] data,
			int width, int height, String url, Date date) {
		public boolean isImage() {
			return contentType != null && contentType.startsWith("image/");
		}
	}

	/**
	 * A shared file: made by /space from an uploaded file, with one Share per pair of people it
	 * was shared between (the sender and each recipient, then each forward).
	 */
	public record MediaItem(long id, String hash, StoredFile file, String senderId, String comment,
			Set<String> emails, List<Share> shares, Date date) {
		public boolean involves(String cybenexId) {
			return senderId.equals(cybenexId) || shares.stream().anyMatch(s -> s.involves(cybenexId));
		}

		public Share shareBetween(String a, String b) {
			return shares.stream().filter(s -> s.involves(a) && s.involves(b)).findFirst().orElse(null);
		}
	}

	/** The media as shared from one person to another, in the space of that pair, with its comments. */
	public record Share(String fromId, String toId, String spaceHash, List<Comment> comments, Date date) {
		public boolean involves(String cybenexId) {
			return fromId.equals(cybenexId) || toId.equals(cybenexId);
		}

		public String other(String cybenexId) {
			return fromId.equals(cybenexId) ? toId : fromId;
		}
	}

	public record Comment(long id, String authorId, String content, Date date) {
	}

	/**
	 * A timeline event: "content" (a media shared or forwarded by author to the audience) or
	 * "friendship" (two people became contacts; author is the one who accepted).
	 */
	public record Event(long id, String type, String authorId, Set<String> audience, MediaItem media, Date date) {
	}

	public record FriendRequest(String fromJid, String toJid, String message, Date date) {
	}

	public record ChatMessage(long id, String fromJid, String toJid, String body, Date date) {
	}

	/** A call from caller to callee (cybenexIds); not answered means missed for the callee. */
	public record CallRecord(long id, String callerId, String calleeId, Date begin, boolean answered) {
	}

	/** A device registered for push by GCMIntentService (the form it posts). */
	public record Registration(String app, String deviceId, String registrationId, String cybenexId, Date date) {
	}

	/**
	 * A Facebook or Google identity: signing in with it yields accessToken. friends are its
	 * contacts as a gateway shows them: jid (x@facebook.jabber.app.example) to name.
	 */
	public record Identity(String provider, String accessToken, String email, String firstName, String lastName,
			Map<String, String> friends) {
	}
}
