/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.message;

import static org.zoolu.sip.provider.SipProvider.AF;
import static org.zoolu.sip.provider.SipProvider.HF;
import static org.zoolu.sip.provider.SipProvider.MF;

import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.InvalidArgumentException;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.provider.SipProvider;

/** Builds requests (new Call-ID, From tag, CSeq 1, Via, Max-Forwards 70, Contact) and responses. */
public class MessageFactory {
	private static final SecureRandom random = new SecureRandom();

	public static String newTag() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	public static Message createInviteRequest(SipProvider provider, SipURL requestUri, NameAddress to,
			NameAddress from, NameAddress contact, String sdp) {
		return createRequest(provider, Request.INVITE, requestUri, to, from, contact, "application/sdp", sdp);
	}

	public static Message createMessageRequest(SipProvider provider, NameAddress to, NameAddress from,
			String subject, String contentType, String body) {
		Message m = createRequest(provider, Request.MESSAGE, to.getAddress(), to, from, null, contentType, body);
		if (subject != null)
			m.addHeader(new org.zoolu.sip.header.Header("Subject", subject), false);
		return m;
	}

	/** A REGISTER to the registrar URI asking for the given expiry in seconds. */
	public static Message createRegisterRequest(SipProvider provider, SipURL registrar, NameAddress to,
			NameAddress from, NameAddress contact, int expires) {
		Message m = createRequest(provider, Request.REGISTER, registrar, to, from, contact, null, null);
		m.addHeader(new org.zoolu.sip.header.Header("Expires", String.valueOf(expires)), false);
		return m;
	}

	/** contact null: the provider's contact address for the From user. */
	public static Message createRequest(SipProvider provider, String method, SipURL requestUri,
			NameAddress to, NameAddress from, NameAddress contact, String contentType, String body) {
		try {
			List<ViaHeader> via = new ArrayList<>();
			via.add(HF.createViaHeader(provider.getViaAddress(), provider.getPort(), "udp", null));
			Request r = MF.createRequest(AF.createURI(requestUri.toString()), method,
					provider.getJainProvider().getNewCallId(), HF.createCSeqHeader(1L, method),
					HF.createFromHeader(AF.createAddress(from.toString()), newTag()),
					HF.createToHeader(AF.createAddress(to.toString()), null), via,
					HF.createMaxForwardsHeader(70));
			if (contact == null)
				contact = new NameAddress(provider.getContactAddress(from.getAddress().getUserName()));
			r.addHeader(HF.createContactHeader(AF.createAddress(contact.toString())));
			if (body != null) {
				String[] type = (contentType == null ? "text/plain" : contentType).split("/", 2);
				r.setContent(body, HF.createContentTypeHeader(type[0], type[1]));
			}
			return new Message(r);
		} catch (ParseException | InvalidArgumentException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * A response to a received request, sent later with SipProvider.sendMessage on the request's
	 * server transaction. A To tag is added when the request had none; contact may be null.
	 */
	public static Message createResponse(Message request, int code, String reason, NameAddress contact) {
		try {
			Response r = MF.createResponse(code, (Request) request.getJainMessage());
			if (reason != null)
				r.setReasonPhrase(reason);
			ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
			if (code > 100 && to.getTag() == null)
				to.setTag(newTag());
			if (contact != null)
				r.addHeader(HF.createContactHeader(AF.createAddress(contact.toString())));
			return new Message(r, request.getTransaction());
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
