/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

/** A call's id and its two session descriptions (SDP text). */
public class Call {
	protected volatile String callId;
	protected volatile String localSdp;
	protected volatile String remoteSdp;

	public String getCallId() {
		return callId;
	}

	public String getLocalSessionDescriptor() {
		return localSdp;
	}

	public String getRemoteSessionDescriptor() {
		return remoteSdp;
	}
}
