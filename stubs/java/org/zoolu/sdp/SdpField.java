/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

/** One SDP line: its type letter and its value (toString gives the value). */
public class SdpField {
	protected final char type;
	protected final String value;

	public SdpField(char type, String value) {
		this.type = type;
		this.value = value;
	}

	public char getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	/** "type=value" and CRLF. */
	public String toLine() {
		return type + "=" + value + "\r\n";
	}

	@Override
	public String toString() {
		return value;
	}
}
