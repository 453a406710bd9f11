/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.header;

import org.zoolu.sip.address.NameAddress;

public class ToHeader extends Header {
	public ToHeader(String value) {
		super("To", value);
	}

	public NameAddress getNameAddress() {
		return new NameAddress(value);
	}
}
