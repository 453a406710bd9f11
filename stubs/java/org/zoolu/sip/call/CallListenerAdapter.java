/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

/** ExtendedCallListener with empty bodies. */
public class CallListenerAdapter implements ExtendedCallListener {
	public void onCallRinging(Call call, Message resp) {
	}

	public void onCallProgress(Call call, Message resp) {
	}

	public void onCallAccepted(Call call, String sdp, Message resp) {
	}

	public void onCallRefused(Call call, String reason, Message resp) {
	}

	public void onCallBye(Call call, Message bye) {
	}

	public void onCallCancel(Call call, Message cancel) {
	}

	public void onCallClosed(Call call, Message msg) {
	}
}
