/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

import org.zoolu.sip.message.Message;

/** What an ExtendedCall reports, on JAIN-SIP's event thread. */
public interface ExtendedCallListener {
	void onCallRinging(Call call, Message resp);

	void onCallProgress(Call call, Message resp);

	void onCallAccepted(Call call, String sdp, Message resp);

	void onCallRefused(Call call, String reason, Message resp);

	void onCallBye(Call call, Message bye);

	void onCallCancel(Call call, Message cancel);

	/** After a BYE, the peer's (msg is the BYE) or ours (msg is its response, null on timeout). */
	void onCallClosed(Call call, Message msg);
}
