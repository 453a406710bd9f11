/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.provider;

import org.zoolu.sip.message.Message;

public interface SipProviderListener {
	void onReceivedMessage(SipProvider provider, Message message);
}
