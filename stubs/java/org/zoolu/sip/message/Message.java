/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.message;

import java.text.ParseException;

import javax.sip.SipException;
import javax.sip.Transaction;
import javax.sip.header.CSeqHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.header.CallIdHeader;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.header.StatusLine;
import org.zoolu.sip.header.ToHeader;
import org.zoolu.sip.provider.SipProvider;

/**
 * A SIP request or response: wraps a JAIN-SIP message and the transaction it arrived on or will
 * leave by (a received request's server transaction, a response's client transaction).
 */
public class Message {
	private final javax.sip.message.Message message;
	private Transaction transaction;

	public Message(javax.sip.message.Message message, Transaction transaction) {
		this.message = message;
		this.transaction = transaction;
	}

	public Message(javax.sip.message.Message message) {
		this(message, null);
	}

	public javax.sip.message.Message getJainMessage() {
		return message;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

	public boolean isRequest() {
		return message instanceof Request;
	}

	/** The request's method, or for a response the method of its CSeq. */
	public String getMethod() {
		return isRequest() ? ((Request) message).getMethod()
				: ((CSeqHeader) message.getHeader(CSeqHeader.NAME)).getMethod();
	}

	/** The request line or status line, without CRLF. */
	public String getFirstLine() {
		String s = message.toString();
		int end = s.indexOf("\r\n");
		return end < 0 ? s : s.substring(0, end);
	}

	/** The first header of that name, its value as written; null when absent. */
	public Header getHeader(String name) {
		javax.sip.header.Header h = message.getHeader(name);
		if (h == null)
			return null;
		String s = h.toString().trim();
		return new Header(h.getName(), s.substring(s.indexOf(':') + 1).trim());
	}

	public boolean hasHeader(String name) {
		return message.getHeader(name) != null;
	}

	/** Adds the header as written, at the top or the bottom of the headers. */
	public void addHeader(Header header, boolean top) {
		try {
			javax.sip.header.Header h = SipProvider.HF.createHeader(header.getName(),
					header.getValue() == null ? "" : header.getValue());
			if (top)
				message.addFirst(h);
			else
				message.addLast(h);
		} catch (ParseException | SipException e) {
			throw new IllegalArgumentException(header.toString(), e);
		}
	}

	/** The body as text, or null when there is none. */
	public String getBody() {
		byte[] raw = message.getRawContent();
		return raw == null || raw.length == 0 ? null : new String(raw);
	}

	public ToHeader getToHeader() {
		return new ToHeader(getHeader("To").getValue());
	}

	public CallIdHeader getCallIdHeader() {
		return new CallIdHeader(getHeader("Call-ID").getValue());
	}

	/** The status line of a response, null for a request. */
	public StatusLine getStatusLine() {
		if (isRequest())
			return null;
		Response r = (Response) message;
		return new StatusLine(r.getStatusCode(), r.getReasonPhrase());
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
