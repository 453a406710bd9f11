package com.selsafen.sip.media;

import java.security.SecureRandom;

/**
 * STUN framing of media (RFC 5389 message layout), as UdpAudio sends in wifi mode: a 20-byte
 * header (type, length, magic cookie 0x2112A442, 12-byte transaction id) followed by one DATA
 * attribute (type 0x0013) that carries the encoded audio, padded to a multiple of 4 bytes.
 */
public class Stun {

	/** Send indication: class indication, method Send. */
	public static final int SEND_INDICATION = 0x0016;
	public static final int BINDING_REQUEST = 0x0001;
	public static final int ATTR_DATA = 0x0013;
	public static final int MAGIC_COOKIE = 0x2112A442;
	public static final int HEADER_LENGTH = 20;

	private static final SecureRandom random = new SecureRandom();

	/**
	 * Wraps the payload in a STUN message. For example, a 40-byte payload gives 20 + 4 + 40 = 64
	 * bytes, a 42-byte one 20 + 4 + 44 (two padding bytes).
	 */
	public static byte[] getStun(byte[] payload) {
		byte[] msg = message(SEND_INDICATION, 4 + ((payload.length + 3) & ~3));
		putShort(msg, HEADER_LENGTH, ATTR_DATA);
		putShort(msg, HEADER_LENGTH + 2, payload.length);
		System.arraycopy(payload, 0, msg, HEADER_LENGTH + 4, payload.length);
		return msg;
	}

	/**
	 * A STUN message of the given type with room for bodyLength bytes of attributes: the 20-byte
	 * header with the magic cookie and a random transaction id.
	 */
	public static byte[] message(int type, int bodyLength) {
		byte[] msg = new byte[HEADER_LENGTH + bodyLength];
		putShort(msg, 0, type);
		putShort(msg, 2, bodyLength);
		putShort(msg, 4, MAGIC_COOKIE >>> 16);
		putShort(msg, 6, MAGIC_COOKIE);
		byte[] transactionId = new byte[12];
		random.nextBytes(transactionId);
		System.arraycopy(transactionId, 0, msg, 8, 12);
		return msg;
	}

	/**
	 * Tells a STUN message from raw media: the first two bits are zero, the magic cookie follows
	 * the length, and the length covers the rest of the datagram.
	 */
	public static boolean isStun(byte[] data, int len) {
		if (len < HEADER_LENGTH || (data[0] & 0xC0) != 0)
			return false;
		int cookie = (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16
				| (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
		return cookie == MAGIC_COOKIE && HEADER_LENGTH + getShort(data, 2) <= len;
	}

	/**
	 * The content of the DATA attribute of a STUN message, or an empty array when it has none (a
	 * Binding request or response).
	 */
	public static byte[] getData(byte[] data, int len) {
		int end = Math.min(HEADER_LENGTH + getShort(data, 2), len);
		int pos = HEADER_LENGTH;
		while (pos + 4 <= end) {
			int type = getShort(data, pos);
			int attrLen = getShort(data, pos + 2);
			if (pos + 4 + attrLen > end)
				break;
			if (type == ATTR_DATA) {
				byte[] out = new byte[attrLen];
				System.arraycopy(data, pos + 4, out, 0, attrLen);
				return out;
			}
			pos += 4 + ((attrLen + 3) & ~3);
		}
		return new byte[0];
	}

	private static void putShort(byte[] b, int pos, int v) {
		b[pos] = (byte) (v >> 8);
		b[pos + 1] = (byte) v;
	}

	private static int getShort(byte[] b, int pos) {
		return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
	}
}
