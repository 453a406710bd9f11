package com.selsafen.sip.net;

import java.util.Random;

/**
 * An RTP version 2 packet (RFC 3550) laid over a byte buffer: a 12-byte header with no CSRC
 * list, no padding and no extension, then the payload. The SSRC is chosen at random when the
 * packet is made and stays with the buffer.
 */
public class RtpPacket {

	public static final int HEADER_LENGTH = 12;

	private final byte[] packet;
	/** How many bytes of the buffer the packet may use. */
	private final int capacity;
	private int payloadLength = 0;

	public RtpPacket(byte[] buffer, int length) {
		if (buffer.length < HEADER_LENGTH || length < HEADER_LENGTH)
			throw new IllegalArgumentException("RTP buffer shorter than its header");
		this.packet = buffer;
		this.capacity = Math.min(length, buffer.length);
		packet[0] = (byte) 0x80; // version 2
		packet[1] = 0;
		setSsrc(new Random().nextInt());
	}

	public void setPayloadType(int payloadType) {
		packet[1] = (byte) ((packet[1] & 0x80) | (payloadType & 0x7F));
	}

	/** Copies len bytes of payload behind the header. */
	public void setPayload(byte[] payload, int len) {
		if (HEADER_LENGTH + len > capacity)
			throw new IllegalArgumentException("RTP payload of " + len + " bytes exceeds the packet buffer");
		System.arraycopy(payload, 0, packet, HEADER_LENGTH, len);
		payloadLength = len;
	}

	/** Sets the 32-bit timestamp; higher bits of the value are dropped. */
	public void setTimestamp(long timestamp) {
		packet[4] = (byte) (timestamp >>> 24);
		packet[5] = (byte) (timestamp >>> 16);
		packet[6] = (byte) (timestamp >>> 8);
		packet[7] = (byte) timestamp;
	}

	/** Sets the 16-bit sequence number; higher bits of the value are dropped. */
	public void setSequenceNumber(int sequenceNumber) {
		packet[2] = (byte) (sequenceNumber >>> 8);
		packet[3] = (byte) sequenceNumber;
	}

	private void setSsrc(int ssrc) {
		packet[8] = (byte) (ssrc >>> 24);
		packet[9] = (byte) (ssrc >>> 16);
		packet[10] = (byte) (ssrc >>> 8);
		packet[11] = (byte) ssrc;
	}

	/** The whole buffer; the packet is its first getLength() bytes. */
	public byte[] getPacket() {
		return packet;
	}

	/** Header plus payload length. */
	public int getLength() {
		return HEADER_LENGTH + payloadLength;
	}
}
