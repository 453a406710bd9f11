/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.header;

public class CallIdHeader extends Header {
	public CallIdHeader(String value) {
		super("Call-ID", value);
	}

	public String getCallId() {
		return value;
	}
}
