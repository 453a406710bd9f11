/*
 * Stand-in for the org.zoolu SIP/SDP library, written for this project from its callers;
 * it hands the SIP work on to JAIN-SIP (javax.sip:jain-sip-ri).
 */
package org.zoolu.sip.call;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;

/**
 * One call, outgoing (call(invite)) or incoming (made by CallWatcher), on a JAIN-SIP dialog.
 * Listener callbacks run on JAIN-SIP's event thread.
 */
public class ExtendedCall extends Call implements SipProvider.Handler {
	private static final int IDLE = 0, OUTGOING = 1, INCOMING = 2, ACTIVE = 3, CLOSING = 4, CLOSED = 5;

	private final SipProvider provider;
	private final ExtendedCallListener listener;
	private final String user;
	private final String passwd;
	private int state = IDLE;
	private boolean authTried;
	private Message invite;
	private ClientTransaction inviteCt;
	private Dialog dialog;
	private String toTag;
	private NameAddress contact;

	/** An outgoing call; user and passwd answer one digest challenge (the realm is the challenge's). */
	public ExtendedCall(SipProvider provider, NameAddress from, String user, String realm, String passwd,
			ExtendedCallListener listener) {
		this.provider = provider;
		this.listener = listener;
		this.user = user;
		this.passwd = passwd;
		contact = new NameAddress(provider.getContactAddress(from.getAddress().getUserName()));
	}

	/** An incoming call for an INVITE that carries its server transaction. */
	ExtendedCall(SipProvider provider, Message invite, ExtendedCallListener listener) {
		this(provider, invite.getToHeader().getNameAddress(), null, null, null, listener);
		this.invite = invite;
		callId = invite.getCallIdHeader().getCallId();
		remoteSdp = invite.getBody();
		toTag = MessageFactory.newTag();
		ServerTransaction st = provider.getServerTransaction(invite);
		dialog = st == null ? null : st.getDialog();
		state = INCOMING;
		provider.addCall(callId, this);
	}

	private synchronized boolean move(int from, int to) {
		if (state != from)
			return false;
		state = to;
		if (to == CLOSED)
			provider.removeCall(callId);
		return true;
	}

	public synchronized boolean isActive() {
		return state == ACTIVE;
	}

	public synchronized boolean isIncoming() {
		return state == INCOMING;
	}

	public synchronized boolean isOutgoing() {
		return state == OUTGOING;
	}

	/** Sends the INVITE (through the outbound proxy while set). */
	public void call(Message invite) {
		this.invite = invite;
		callId = invite.getCallIdHeader().getCallId();
		localSdp = invite.getBody();
		if (!move(IDLE, OUTGOING))
			return;
		provider.addCall(callId, this);
		try {
			inviteCt = provider.sendRequest(invite, this, null);
		} catch (Exception e) {
			SipProvider.log(e);
			fail(503, "Service Unavailable");
		}
	}

	/** Stores the local SDP; on an unanswered incoming call answers 200 OK with it. */
	public void accept(String sdp) {
		localSdp = sdp;
		if (move(INCOMING, ACTIVE))
			answer(200, "OK", sdp);
	}

	public void ring() {
		if (isIncoming())
			answer(180, "Ringing", null);
	}

	public void refuse() {
		if (move(INCOMING, CLOSED))
			answer(603, "Decline", null);
	}

	/** CANCEL, BYE or refusal as the call stands; nothing once it has ended. */
	public void hangup() {
		if (move(OUTGOING, CLOSED)) {
			try {
				provider.sendRequest(new Message(inviteCt.createCancel()), this, null);
			} catch (Exception e) {
				SipProvider.log(e);
			}
		} else if (move(ACTIVE, CLOSING))
			sendInDialog(Request.BYE, null);
		else
			refuse();
	}

	/** An INFO in the dialog, application/dtmf-relay. */
	public void info(char digit, int duration) {
		if (isActive())
			sendInDialog(Request.INFO, "Signal=" + digit + "\r\nDuration=" + duration + "\r\n");
	}

	private void sendInDialog(String method, String dtmf) {
		try {
			Request r = dialog.createRequest(method);
			if (dtmf != null)
				r.setContent(dtmf, SipProvider.HF.createContentTypeHeader("application", "dtmf-relay"));
			provider.sendRequest(new Message(r), this, dialog);
		} catch (Exception e) {
			SipProvider.log(e);
		}
	}

	/** A response to the incoming INVITE, with our To tag and Contact. */
	private void answer(int code, String reason, String sdp) {
		reply(invite, code, reason, sdp);
	}

	private void reply(Message req, int code, String reason, String sdp) {
		Message resp = MessageFactory.createResponse(req, code, reason, contact);
		Response r = (Response) resp.getJainMessage();
		try {
			if (req == invite)
				((ToHeader) r.getHeader(ToHeader.NAME)).setTag(toTag);
			if (sdp != null)
				r.setContent(sdp, SipProvider.HF.createContentTypeHeader("application", "sdp"));
		} catch (ParseException e) {
			SipProvider.log(e);
		}
		provider.sendMessage(resp);
	}

	/** Reports a refusal that no response carried (timeout, unsendable INVITE). */
	private void fail(int code, String reason) {
		provider.removeCall(callId);
		synchronized (this) {
			state = CLOSED;
		}
		try {
			Response r = SipProvider.MF.createResponse(code, (Request) invite.getJainMessage());
			listener.onCallRefused(this, reason, new Message(r));
		} catch (ParseException e) {
			SipProvider.log(e);
		}
	}

	@Override
	public void onResponse(Message resp) {
		int code = resp.getStatusLine().getCode();
		String method = resp.getMethod();
		if (method.equals(Request.BYE)) {
			if (code >= 200 && move(CLOSING, CLOSED))
				listener.onCallClosed(this, resp);
		} else if (method.equals(Request.INVITE))
			onInviteResponse(code, resp);
	}

	private void onInviteResponse(int code, Message resp) {
		ClientTransaction ct = (ClientTransaction) resp.getTransaction();
		if (code < 200) {
			if (code == 100 || !isOutgoing())
				return;
			if (resp.getBody() != null)
				remoteSdp = resp.getBody();
			if (code == 180)
				listener.onCallRinging(this, resp);
			else
				listener.onCallProgress(this, resp);
		} else if (code < 300) {
			Dialog d = ct.getDialog();
			try {
				long cseq = ((CSeqHeader) resp.getJainMessage().getHeader(CSeqHeader.NAME)).getSeqNumber();
				d.sendAck(d.createAck(cseq));
			} catch (Exception e) {
				SipProvider.log(e);
			}
			dialog = d;
			if (move(OUTGOING, ACTIVE)) {
				if (resp.getBody() != null)
					remoteSdp = resp.getBody();
				listener.onCallAccepted(this, remoteSdp, resp);
			} else if (move(CLOSED, CLOSING)) // answered after our CANCEL
				sendInDialog(Request.BYE, null);
		} else if ((code == 401 || code == 407) && !authTried && isOutgoing() && authorize(resp)) {
			// sent again with credentials
		} else if (move(OUTGOING, CLOSED))
			listener.onCallRefused(this, resp.getStatusLine().getReason(), resp);
	}

	/** Answers the challenge once; false when the authorized INVITE could not go out. */
	private boolean authorize(Message challenge) {
		authTried = true;
		Message retry = DigestAuthentication.authorize(provider, challenge, user, passwd);
		try {
			if (retry != null) {
				inviteCt = provider.sendRequest(retry, this, null);
				invite = retry;
				return true;
			}
		} catch (Exception e) {
			SipProvider.log(e);
		}
		return false;
	}

	@Override
	public void onTimeout(ClientTransaction ct) {
		String method = ct.getRequest().getMethod();
		if (method.equals(Request.INVITE) && isOutgoing())
			fail(408, "Request Timeout");
		else if (method.equals(Request.BYE) && move(CLOSING, CLOSED))
			listener.onCallClosed(this, null);
	}

	@Override
	public void onRequest(Message req) {
		String method = req.getMethod();
		if (method.equals(Request.ACK) || provider.getServerTransaction(req) == null)
			return;
		if (method.equals(Request.CANCEL)) {
			reply(req, 200, "OK", null);
			if (move(INCOMING, CLOSED)) {
				answer(487, "Request Terminated", null);
				listener.onCallCancel(this, req);
			}
		} else if (method.equals(Request.BYE)) {
			reply(req, 200, "OK", null);
			boolean open;
			synchronized (this) {
				open = state != CLOSED;
				state = CLOSED;
				provider.removeCall(callId);
			}
			if (open) {
				listener.onCallBye(this, req);
				listener.onCallClosed(this, req);
			}
		} else if (method.equals(Request.INVITE)) {
			// In this stub, a re-INVITE gets a 200 OK with the unchanged local SDP and the
			// listener is not told of it. The org.zoolu library instead hands the new offer to its
			// call listener as a call modification.
			if (req.getToHeader().getValue().contains("tag=")) // re-INVITE: same session
				reply(req, 200, "OK", localSdp);
		} else
			reply(req, 200, "OK", null);
	}
}
