/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;

/** Also the listener of the incoming calls the watcher makes. */
public interface CallWatcherListener extends ExtendedCallListener {
	void onNewIncomingCall(CallWatcher watcher, ExtendedCall call, NameAddress callee, NameAddress caller,
			String sdp, Message invite);
}
