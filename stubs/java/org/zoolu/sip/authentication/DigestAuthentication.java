/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.authentication;

import javax.sip.ClientTransaction;
import javax.sip.message.Response;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import org.zoolu.sip.message.Message;
import org.zoolu.sip.provider.SipProvider;

/** Answers a 401/407 challenge with digest credentials, by JAIN-SIP's AuthenticationHelper. */
public class DigestAuthentication {

	/**
	 * The challenged request again, CSeq one higher, with Authorization (or Proxy-Authorization)
	 * for user and passwd at the challenge's realm; it carries its ready client transaction, so
	 * send it with TransactionClient or SipProvider.sendRequest. Null when it cannot be built.
	 */
	public static Message authorize(SipProvider provider, Message challenge, String user, String passwd) {
		try {
			AuthenticationHelper helper = ((SipStackExt) provider.getStack()).getAuthenticationHelper(
					(tx, realm) -> new UserCredentials() {
						public String getUserName() {
							return user;
						}

						public String getPassword() {
							return passwd;
						}

						public String getSipDomain() {
							return realm;
						}
					}, SipProvider.HF);
			ClientTransaction retry = helper.handleChallenge((Response) challenge.getJainMessage(),
					(ClientTransaction) challenge.getTransaction(), provider.getJainProvider(), 5);
			return new Message(retry.getRequest(), retry);
		} catch (Exception e) {
			SipProvider.log(e);
			return null;
		}
	}
}
