/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.provider;

/** The method a selective listener takes. */
public class MethodId {
	private final String method;

	public MethodId(String method) {
		this.method = method;
	}

	@Override
	public String toString() {
		return method;
	}
}
