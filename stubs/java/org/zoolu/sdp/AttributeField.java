/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sdp;

/** a=<name>[:<value>] */
public class AttributeField extends SdpField {
	public AttributeField(String name, String value) {
		super('a', value == null ? name : name + ":" + value);
	}

	public AttributeField(String line) {
		super('a', line);
	}

	public String getAttributeName() {
		int colon = value.indexOf(':');
		return colon < 0 ? value : value.substring(0, colon);
	}

	/** null when the attribute has no value. */
	public String getAttributeValue() {
		int colon = value.indexOf(':');
		return colon < 0 ? null : value.substring(colon + 1);
	}
}
