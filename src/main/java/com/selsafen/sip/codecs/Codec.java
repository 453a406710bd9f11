package com.selsafen.sip.codecs;

/**
 * One audio codec the app can offer in its SDP: its RTP payload number, the name written in the
 * rtpmap attribute and its sampling rate. The encoding itself is done by RtpPlayer.
 */
public class Codec {

	private final int number;
	private final String userName;
	private final int sampRate;

	Codec(int number, String userName, int sampRate) {
		this.number = number;
		this.userName = userName;
		this.sampRate = sampRate;
	}

	/**
	 * Loads the codec implementation, so that a missing codec library shows up when the SDP is
	 * built rather than in the middle of a call.
	 */
	public void init() {
		try {
			Class.forName("org.restcomm.media.codec.g729.Encoder");
			Class.forName("org.restcomm.media.codec.g729.Decoder");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("codec " + userName + " (payload " + number
					+ ") is not available", e);
		}
	}

	/** The encoding name of the rtpmap attribute, for example "G729". */
	public String userName() {
		return userName;
	}

	/** Sampling rate in Hz, for example 8000. */
	public int samp_rate() {
		return sampRate;
	}
}
