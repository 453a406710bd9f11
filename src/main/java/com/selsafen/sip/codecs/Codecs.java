package com.selsafen.sip.codecs;

import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.SessionDescriptor;


/**
 * The codecs the app offers, by RTP payload number. There is one: G.729 (payload 18, 8000 Hz),
 * the codec RtpPlayer encodes and UdpAudio's RTP header declares.
 */
public class Codecs {

	public static final int G729 = 18;

	private static final Codec g729 = new Codec(G729, "G729", 8000);

	/** Payload numbers in the order they are offered. */
	private static final int[] codecs = { G729 };

	/** A payload number together with its codec, as chosen from an SDP. */
	public static class Map {
		public int number;
		public Codec codec;

		public Map(int number, Codec codec) {
			this.number = number;
			this.codec = codec;
		}
	}

	/** The payload numbers offered, in order of preference. */
	public static int[] getCodecs() {
		return codecs.clone();
	}

	/** The codec for a payload number, or null when the app does not know it. */
	public static Codec get(int number) {
		if (number == G729)
			return g729;
		return null;
	}

	/**
	 * The first payload of the SDP's audio media line that the app knows, or null when the SDP has
	 * no audio line or none of its payloads is known. For example "m=audio 4000 RTP/AVP 0 18 101"
	 * gives payload 18.
	 */
	public static Map getCodec(SessionDescriptor sdp) {
		MediaDescriptor md = sdp.getMediaDescriptor("audio");
		if (md == null)
			return null;
		for (String format : md.getMedia().getFormats()) {
			int number;
			try {
				number = Integer.parseInt(format.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			Codec codec = get(number);
			if (codec != null)
				return new Map(number, codec);
		}
		return null;
	}
}
