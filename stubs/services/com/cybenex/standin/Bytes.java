// Stand-in for the app's backend server: byte-level helpers of the backend stand-in (multipart
// bodies, query strings, data URIs, image headers, the default profile picture as PNG).
package com.cybenex.standin;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Bytes {

	private Bytes() {
	}

	/** One part of a multipart/form-data body. */
	record Part(String name, String fileName, String contentType, byte[] data) {
	}

	/** The parts of a multipart/form-data body by name; empty when the body is not multipart. */
	static Map<String, Part> multipart(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
		if (!b.find()) return parts;
		byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break; // closing delimiter
			start += 2; // CRLF after the delimiter
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headersEnd < 0 || next < 0) break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(dataEnd, headersEnd + 4));
			String name = header(headers, "(?i)content-disposition:.*?\\bname=\"([^\"]*)\"");
			if (name != null)
				parts.put(name, new Part(name, header(headers, "(?i)content-disposition:.*?\\bfilename=\"([^\"]*)\""),
						header(headers, "(?im)^content-type:\\s*([^\\r\\n;]+)"), data));
			at = next;
		}
		return parts;
	}

	private static String header(String headers, String regex) {
		Matcher m = Pattern.compile(regex).matcher(headers);
		return m.find() ? m.group(1).trim() : null;
	}

	static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * A query string's parameters. Only %XX escapes are decoded and a '+' stays a '+': the app's
	 * REST template encodes a space as %20, and an address like a+b@x.example must arrive whole.
	 */
	static Map<String, String> query(String rawQuery) {
		return pairs(rawQuery, false);
	}

	/** An application/x-www-form-urlencoded body's fields ('+' is a space). */
	static Map<String, String> form(String body) {
		return pairs(body, true);
	}

	private static Map<String, String> pairs(String raw, boolean plusIsSpace) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(k, plusIsSpace), decode(v, plusIsSpace));
		}
		return map;
	}

	static String decode(String s, boolean plusIsSpace) {
		return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	/** The bytes of a base64 data URI ({@code data:image/jpeg;base64,...}) and its type, or null. */
	static Object[] dataUri(String uri) {
		Matcher m = Pattern.compile("(?s)^data:([^;,]*)(;[^,]*)?;base64,(.*)$").matcher(uri == null ? "" : uri.trim());
		if (!m.matches()) return null;
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(m.group(3));
			String type = m.group(1).isEmpty() ? imageType(bytes) : m.group(1);
			return bytes.length == 0 ? null : new Object[] { bytes, type };
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The image content type the bytes start with, else application/octet-stream. */
	static String imageType(byte[] b) {
		if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
		if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
		if (b.length > 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
		return "application/octet-stream";
	}

	/** Width and height read from a PNG, GIF or JPEG header; {0, 0} when unknown. */
	static int[] imageSize(byte[] b) {
		switch (imageType(b)) {
		case "image/png":
			return b.length >= 24 ? new int[] { int32(b, 16), int32(b, 20) } : new int[2];
		case "image/gif":
			return new int[] { (b[6] & 0xFF) | (b[7] & 0xFF) << 8, (b[8] & 0xFF) | (b[9] & 0xFF) << 8 };
		case "image/jpeg":
			int i = 2;
			while (i + 9 < b.length) {
				if ((b[i] & 0xFF) != 0xFF) {
					i++;
					continue;
				}
				int marker = b[i + 1] & 0xFF;
				if (marker == 0xFF || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD8)) {
					i += marker == 0xFF ? 1 : 2;
					continue;
				}
				if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC)
					return new int[] { uint16(b, i + 7), uint16(b, i + 5) };
				i += 2 + uint16(b, i + 2);
			}
			return new int[2];
		default:
			return new int[2];
		}
	}

	private static int int32(byte[] b, int i) {
		return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
	}

	private static int uint16(byte[] b, int i) {
		return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
	}

	/**
	 * The default profile picture: a square PNG of the given side, a light silhouette (head and
	 * shoulders) on a background whose colour follows the seed.
	 */
	static byte[] defaultPicture(int side, String seed) {
		int h = seed.hashCode();
		int r = 90 + (h & 0x3F), g = 110 + (h >> 6 & 0x3F), bl = 130 + (h >> 12 & 0x3F);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		double c = side / 2.0, head = side * 0.2;
		for (int y = 0; y < side; y++) {
			raw.write(0); // filter: none
			for (int x = 0; x < side; x++) {
				double dx = x - c, dy = y - side * 0.4, by = y - side * 1.05;
				boolean figure = dx * dx + dy * dy < head * head || (dx * dx) / (side * side * 0.1) + (by * by) / (side * side * 0.16) < 1;
				raw.write(figure ? 235 : r);
				raw.write(figure ? 235 : g);
				raw.write(figure ? 235 : bl);
			}
		}
		try {
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
				raw.writeTo(z);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			chunk(png, "IHDR", new byte[] { 0, 0, (byte) (side >> 8), (byte) side, 0, 0, (byte) (side >> 8), (byte) side, 8, 2, 0, 0, 0 });
			chunk(png, "IDAT", idat.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, data.length);
		out.writeBytes(t);
		out.writeBytes(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
