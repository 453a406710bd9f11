package com.selsafen.sip.media;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The G.729 codec (payload 18). Each handle from open() owns its own encoder and decoder state,
 * since G.729 frames depend on the frames before them. The work is done by the pure-Java
 * org.restcomm.media.codec.g729 Encoder and Decoder, which turn one 10 ms frame of 80 samples
 * (160 bytes of 16-bit little-endian PCM) into 10 bytes and back.
 */
public class RtpPlayer {

	/** Samples in one G.729 frame (10 ms at 8000 Hz). */
	public static final int FRAME_SAMPLES = 80;
	/** Bytes of one encoded G.729 frame. */
	public static final int FRAME_BYTES = 10;

	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final ConcurrentHashMap<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();

	/** The codec state behind one handle. */
	private static class Channel {
		final Encoder encoder = new Encoder();
		final Decoder decoder = new Decoder();
		final byte[] pcmFrame = new byte[FRAME_SAMPLES * 2];
		final byte[] encFrame = new byte[FRAME_BYTES];
	}

	/** Opens a codec channel and returns its handle (always positive). */
	public static int open() {
		int handle = nextHandle.getAndIncrement();
		channels.put(handle, new Channel());
		return handle;
	}

	/** Releases a handle; encode and decode on it then produce nothing. */
	public static void close(int handle) {
		channels.remove(handle);
	}

	/**
	 * Encodes PCM samples to G.729. The sample count is the smaller of samples and size (the
	 * callers pass the count twice); only whole 80-sample frames are encoded, a shorter rest is
	 * dropped. The encoded bytes go to out from outOffset on, 10 bytes per 80 samples, so 160
	 * samples give 20 bytes. Returns the number of encoded bytes, 0 for a closed handle or a
	 * failed (negative) read count.
	 */
	public static int encode(int handle, short[] pcm, int offset, byte[] out,
			int samples, int size, int outOffset) {
		Channel ch = channels.get(handle);
		int count = Math.min(samples, size);
		if (ch == null || count <= 0)
			return 0;
		count = Math.min(count, pcm.length - offset);
		int frames = Math.min(count / FRAME_SAMPLES, (out.length - outOffset) / FRAME_BYTES);
		int outLen = 0;
		// encoder and decoder have separate locks, so sending and receiving don't wait on each other
		synchronized (ch.encoder) {
			for (int f = 0; f < frames; f++) {
				int base = offset + f * FRAME_SAMPLES;
				for (int i = 0; i < FRAME_SAMPLES; i++) {
					short s = pcm[base + i];
					ch.pcmFrame[2 * i] = (byte) s;
					ch.pcmFrame[2 * i + 1] = (byte) (s >> 8);
				}
				byte[] enc = ch.encoder.process(ch.pcmFrame);
				System.arraycopy(enc, 0, out, outOffset + outLen, FRAME_BYTES);
				outLen += FRAME_BYTES;
			}
		}
		return outLen;
	}

	/**
	 * Decodes G.729 frames to 16-bit little-endian PCM (the byte order AudioTrack plays). Only
	 * whole 10-byte frames of encoded[offset .. offset+len) are decoded, a shorter rest is
	 * ignored; each gives 160 bytes (80 samples) in pcm. Returns the number of PCM bytes written,
	 * 0 for a closed handle.
	 */
	public static int decode(int handle, byte[] encoded, int offset, int len, byte[] pcm) {
		Channel ch = channels.get(handle);
		if (ch == null || len <= 0)
			return 0;
		len = Math.min(len, encoded.length - offset);
		int frames = Math.min(len / FRAME_BYTES, pcm.length / (FRAME_SAMPLES * 2));
		int outLen = 0;
		synchronized (ch.decoder) {
			for (int f = 0; f < frames; f++) {
				System.arraycopy(encoded, offset + f * FRAME_BYTES, ch.encFrame, 0, FRAME_BYTES);
				byte[] dec = ch.decoder.process(ch.encFrame);
				System.arraycopy(dec, 0, pcm, outLen, FRAME_SAMPLES * 2);
				outLen += FRAME_SAMPLES * 2;
			}
		}
		return outLen;
	}
}
