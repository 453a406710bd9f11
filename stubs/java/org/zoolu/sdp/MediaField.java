/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

import java.util.Arrays;
import java.util.Vector;

/** m=<media> <port>[/<num>] <transport> <formats...> */
public class MediaField extends SdpField {
	public MediaField(String media, int port, int num, String transport, Vector<String> formats) {
		super('m', media + " " + port + (num > 1 ? "/" + num : "") + " " + transport
				+ (formats.isEmpty() ? "" : " " + String.join(" ", formats)));
	}

	public MediaField(String value) {
		super('m', value.trim());
	}

	private String[] tokens() {
		return value.split("\\s+");
	}

	public String getMedia() {
		return tokens()[0];
	}

	public int getPort() {
		return Integer.parseInt(tokens()[1].split("/")[0]);
	}

	public String getTransport() {
		return tokens()[2];
	}

	/** The payload numbers (or other formats), in order. */
	public Vector<String> getFormats() {
		String[] t = tokens();
		return new Vector<>(Arrays.asList(t).subList(Math.min(3, t.length), t.length));
	}
}
