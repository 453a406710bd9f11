package com.selsafen.ui2;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

/**
 * Receives the outcome of the opcode request that MessageSipListner sends.
 */
public interface SipTransReceiver {
	void onTransProvisionalResponse(TransactionClient transaction, Message response);

	void onTransSuccessResponse(TransactionClient transaction, Message response);

	void onTransFailureResponse(TransactionClient transaction, Message response);

	void onTransTimeout(TransactionClient transaction);
}
