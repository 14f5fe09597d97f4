/*
 * Wraps the key and jid for the XMPP password request and unwraps the encrypted password from the
 * answer. A caller makes a key with generateKey, sends the result of encodeKeyB64, then passes the
 * answer and the same key to decodeResponse, so the key must be kept between the two calls. Every
 * failure is reported as null rather than as an exception.
 */
package com.cybenex.prace.api.call;

import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the XMPP password exchange (CallService.getCredentials):
 * <ol>
 * <li>{@link #generateKey()}: a fresh AES-128 key, 16 bytes from SecureRandom.</li>
 * <li>{@link #encodeKeyB64}: Base64 (NO_WRAP) of the 16 key bytes followed by the UTF-8 bytes of
 * the jid. This is the raw body POSTed to /account/jtoken?loginToken=...</li>
 * <li>The backend answers, in the response's data, Base64 of a 16-byte IV followed by the
 * AES/CBC/PKCS5Padding ciphertext of the UTF-8 password under that key and IV;
 * {@link #decodeResponse} returns the password.</li>
 * </ol>
 */
public final class XmppTokenExchange {

	static final int KEY_LENGTH = 16;
	private static final int IV_LENGTH = 16;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * A single SecureRandom instance serves every generateKey call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private XmppTokenExchange() {
	}

	/**
	 * A new random AES-128 key (16 bytes).
	 */
	public static byte[] generateKey() {
		byte[] key = new byte[KEY_LENGTH];
		RANDOM.nextBytes(key);
		return key;
	}

	/**
	 * Base64 (NO_WRAP) of key followed by the UTF-8 bytes of jid; null when key is not 16 bytes or
	 * jid is null or empty.
	 */
	public static String encodeKeyB64(byte[] key, char[] jid) {
		if (key == null || key.length != KEY_LENGTH || jid == null || jid.length == 0) {
			return null;
		}
		// The chars are encoded directly from the array, so no String of the jid is built.
		ByteBuffer jidBytes = UTF8.encode(CharBuffer.wrap(jid));
		// Example: a 10-character ASCII jid packs to 26 bytes, which Base64 turns into 36
		// characters.
		byte[] packed = new byte[KEY_LENGTH + jidBytes.remaining()];
		System.arraycopy(key, 0, packed, 0, KEY_LENGTH);
		// remaining() is evaluated before get advances the buffer, so every jid byte is copied.
		jidBytes.get(packed, KEY_LENGTH, jidBytes.remaining());
		String encoded = Base64.encodeToString(packed, Base64.NO_WRAP);
		// The key is secret: no copy of it stays behind.
		Arrays.fill(packed, (byte) 0);
		return encoded;
	}

	/**
	 * The password in the backend's answer: Base64 of IV (16 bytes) + AES/CBC/PKCS5Padding
	 * ciphertext of the UTF-8 password under key. Null when an argument is null, the key is not 16
	 * bytes, the answer is malformed or does not decrypt under the key, or the password is empty.
	 */
	public static String decodeResponse(String encryptedPasswordB64, byte[] key) {
		if (encryptedPasswordB64 == null || key == null || key.length != KEY_LENGTH) {
			return null;
		}
		try {
			byte[] data = Base64.decode(encryptedPasswordB64, Base64.DEFAULT);
			int cipherLength = data.length - IV_LENGTH;
			// The ciphertext must be a non-empty whole number of 16-byte AES blocks. Example: 48
			// decoded bytes leave 32, two blocks; 40 would leave 24 and be rejected.
			if (cipherLength <= 0 || cipherLength % 16 != 0) {
				Log.e("Cybenex", "XmppTokenExchange: malformed answer");
				return null;
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, IV_LENGTH));
			byte[] plain = cipher.doFinal(data, IV_LENGTH, cipherLength);
			String password = new String(plain, UTF8);
			// The decrypted bytes are zeroed once the String is built; the String itself cannot be
			// cleared.
			Arrays.fill(plain, (byte) 0);
			// An empty password is also returned as null, so callers need only one check.
			return password.length() > 0 ? password : null;
		} catch (Exception e) {
			// IllegalArgumentException for bad Base64, GeneralSecurityException for a wrong key or padding
			Log.e("Cybenex", "XmppTokenExchange: cannot decode answer: " + e);
			return null;
		}
	}
}
