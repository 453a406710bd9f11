/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.transaction;

import javax.sip.ClientTransaction;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

/**
 * Sends one request on a JAIN-SIP client transaction (retransmissions and Timer F/B are the
 * stack's) and reports its responses or its timeout; nothing after a final response or terminate().
 */
public class TransactionClient implements SipProvider.Handler {
	private final SipProvider provider;
	private final Message request;
	private final TransactionClientListener listener;
	private ClientTransaction ct;
	private volatile boolean done;

	public TransactionClient(SipProvider provider, Message request, TransactionClientListener listener) {
		this.provider = provider;
		this.request = request;
		this.listener = listener;
	}

	/** Sends the request; a request that cannot be sent is reported as a timeout. */
	public void request() {
		try {
			ct = provider.sendRequest(request, this, null);
		} catch (Exception e) {
			SipProvider.log(e);
			onTimeout(null);
		}
	}

	public void terminate() {
		done = true;
		try {
			if (ct != null)
				ct.terminate();
		} catch (Exception e) {
		}
	}

	@Override
	public void onResponse(Message resp) {
		if (done || listener == null)
			return;
		int code = resp.getStatusLine().getCode();
		if (code < 200) {
			listener.onTransProvisionalResponse(this, resp);
			return;
		}
		done = true;
		if (code < 300)
			listener.onTransSuccessResponse(this, resp);
		else
			listener.onTransFailureResponse(this, resp);
	}

	@Override
	public void onTimeout(ClientTransaction ct) {
		if (done)
			return;
		done = true;
		if (listener != null)
			listener.onTransTimeout(this);
	}
}
