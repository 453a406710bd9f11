package com.selsafen.sip;

import com.selsafen.object.UserProfile;
import com.selsafen.ui2.SettingsActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.authentication.DigestAuthentication;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

/**
 * Registers the profile's user at its host, through the outbound proxy SipEngine.init has set on
 * the provider, and keeps the registration fresh until halt().
 */
public class RegisterAgent implements TransactionClientListener {

	/** Seconds asked for in each REGISTER. */
	static final int EXPIRES = 3600;

	SipEngine engine = null;
	SipProvider sipProvider = null;
	UserProfile userProfile = null;
	TransactionClient transaction = null;
	Timer timer = new Timer("RegisterAgent", true);
	/** A challenge is answered once per register(); a second one is a failure. */
	boolean authTried = false;
	boolean halted = false;

	public RegisterAgent(SipEngine sipEngine, SipProvider sipProvider) {
		this.engine = sipEngine;
		this.sipProvider = sipProvider;
		userProfile = SettingsActivity.getUserProfile(sipEngine.getApplicationContext());
	}

	/** Sends a REGISTER for user@host with the provider's contact address. */
	public synchronized void register() {
		if (halted)
			return;
		authTried = false;
		String user = userProfile.getUserName();
		NameAddress address = new NameAddress(user + "@" + userProfile.getHost());
		NameAddress contact = new NameAddress(sipProvider.getContactAddress(user));
		SipURL registrar = new SipURL(userProfile.getHost(), userProfile.getPort());
		send(MessageFactory.createRegisterRequest(sipProvider, registrar, address, address, contact, EXPIRES));
	}

	/** Stops refreshing; a REGISTER on its way is no longer followed. */
	public synchronized void halt() {
		halted = true;
		timer.cancel();
		if (transaction != null)
			transaction.terminate();
	}

	private void send(Message request) {
		transaction = new TransactionClient(sipProvider, request, this);
		transaction.request();
	}

	private synchronized void schedule(int seconds) {
		if (halted)
			return;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				register();
			}
		}, seconds * 1000L);
	}

	/** The expiry granted: the Contact's expires parameter, else the Expires header. */
	static int expiresOf(Message resp) {
		Header contact = resp.getHeader("Contact");
		if (contact != null) {
			Matcher m = Pattern.compile("expires=(\\d+)").matcher(contact.getValue());
			if (m.find())
				return Integer.parseInt(m.group(1));
		}
		Header expires = resp.getHeader("Expires");
		try {
			if (expires != null)
				return Integer.parseInt(expires.getValue().trim());
		} catch (NumberFormatException e) {
		}
		return EXPIRES;
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message resp) {
	}

	@Override
	public void onTransSuccessResponse(TransactionClient client, Message resp) {
		if (halted)
			return;
		engine.statusChange(IStatusCommand.REGISTER_SUCCESS);
		// Refresh at half the granted time, and not more often than every 10 s.
		schedule(Math.max(expiresOf(resp) / 2, 10));
	}

	@Override
	public void onTransFailureResponse(TransactionClient client, Message resp) {
		if (halted)
			return;
		int code = resp.getStatusLine().getCode();
		if ((code == 401 || code == 407) && !authTried) {
			authTried = true;
			Message request = DigestAuthentication.authorize(sipProvider, resp,
					userProfile.getUserName(), userProfile.getPassword());
			if (request != null) {
				send(request);
				return;
			}
		}
		if (code == 403)
			engine.statusChange(IStatusCommand.FORBIDDEN);
		else
			engine.statusChange(IStatusCommand.REGISTER_FAIL);
	}

	@Override
	public void onTransTimeout(TransactionClient client) {
		if (halted)
			return;
		engine.statusChange(IStatusCommand.REGISTER_FAIL);
	}
}
