/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;

/** Takes each new INVITE outside a dialog and hands it on as an incoming ExtendedCall. */
public class CallWatcher implements SipProviderListener {
	private static final MethodId INVITE = new MethodId("INVITE");
	private final SipProvider provider;
	private final CallWatcherListener listener;

	public CallWatcher(SipProvider provider, CallWatcherListener listener) {
		this.provider = provider;
		this.listener = listener;
		provider.addSelectiveListener(INVITE, this);
	}

	@Override
	public void onReceivedMessage(SipProvider provider, Message invite) {
		ExtendedCall call = new ExtendedCall(provider, invite, listener);
		listener.onNewIncomingCall(this, call, invite.getToHeader().getNameAddress(),
				new NameAddress(invite.getHeader("From").getValue()), invite.getBody(), invite);
	}

	/** New INVITEs are no longer taken (they get 480). */
	public void halt() {
		provider.removeSelectiveListener(INVITE);
	}
}
