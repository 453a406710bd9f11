/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.transaction;

import org.zoolu.sip.message.Message;

public interface TransactionClientListener {
	void onTransProvisionalResponse(TransactionClient tc, Message resp);

	void onTransSuccessResponse(TransactionClient tc, Message resp);

	void onTransFailureResponse(TransactionClient tc, Message resp);

	void onTransTimeout(TransactionClient tc);
}
