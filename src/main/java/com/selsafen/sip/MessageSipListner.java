/*
 * Handles SIP MESSAGE traffic outside calls. Incoming MESSAGE requests get 200 OK. Outgoing
 * "opcode" requests go to a fetch server, and useBackup alternates between the primary and backup
 * addresses. Transaction results are forwarded to a SipTransReceiver. When the primary attempt
 * times out, one retry goes to the backup.
 */
package com.selsafen.sip;

import android.content.SharedPreferences;

import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SipTransReceiver;
import com.selsafen.ui2.StartActivity;

import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.sip.provider.SipProviderListener;
import org.zoolu.sip.transaction.TransactionClient;
import org.zoolu.sip.transaction.TransactionClientListener;

public class MessageSipListner implements SipProviderListener, TransactionClientListener {

	/**
	 * Created directly as a new StartActivity; every transaction callback is forwarded to it.
	 */
	SipTransReceiver transReceiver = new StartActivity();
	SharedPreferences preferences = null;

	SipProvider sipProvider;
	private NameAddress fromAddress = null;
	UserProfile userProfile = null;
	boolean useBackup = false;
	String serverAddress = null;
	/**
	 * Call-ID of the last MESSAGE received, used to spot repeats.
	 */
	String lastCallId = "";
	CallLogHelper callLog;
	SipEngine engine = null;
	public static boolean isReceived = false;
	public static String GCM_AND_URl = "gcm_and_url";

	public MessageSipListner(SipEngine sipEngine, SipProvider sipProvider) {
		this.engine = sipEngine;
		this.sipProvider = sipProvider;
		fromAddress = new NameAddress("opcode@dialer.example");
	}

	/**
	 * Every MESSAGE is acknowledged with 200 OK, even repeats. Only one with a new Call-ID
	 * (compared with endsWith) and a body builds a CallLogHelper.
	 */
	@Override
	public void onReceivedMessage(SipProvider provider, Message msg) {
		if (msg.getFirstLine().indexOf("MESSAGE") != -1) {
			Message resp = MessageFactory.createResponse(msg, 200, "OK",msg.getToHeader().getNameAddress());
			provider.sendMessage(resp);
			if (!lastCallId.endsWith(msg.getCallIdHeader().getCallId())) {
				if (msg.getBody() != null) {
					if (engine != null) {
						callLog = new CallLogHelper(engine);
					}
				}

			}
			lastCallId = msg.getCallIdHeader().getCallId();
		}
	}

	@Override
	public void onTransFailureResponse(TransactionClient client, Message message) {
		try {
			transReceiver.onTransFailureResponse(client, message);
		} catch (Exception ex) {
		}
	}

	@Override
	public void onTransProvisionalResponse(TransactionClient client, Message message) {
		try {
			transReceiver.onTransProvisionalResponse(client, message);
		} catch (Exception ex) {
		}
	}

	/**
	 * Terminates the transaction and resets useBackup so the next fetch starts on the primary
	 * server.
	 */
	@Override
	public void onTransSuccessResponse(TransactionClient client, Message message) {

		String outbound = message.getHeader("out").getValue();
		String balance = message.getHeader("bal").getValue();
		String si = message.getHeader("si").getValue();
		String hd = message.getHeader("hd").getValue();
		String ft = message.getHeader("ft").getValue();

		client.terminate();
		useBackup = false;

		try {
			transReceiver.onTransSuccessResponse(client, message);
		} catch (Exception ex) {
		}

	}

	/**
	 * useBackup true means the primary just timed out, so one retry goes to the backup, and
	 * sendIMMsg flips the flag back. A timeout on the backup reaches the receiver instead.
	 * Exceptions are swallowed.
	 */
	@Override
	public void onTransTimeout(TransactionClient client) {

		try {
			if (useBackup) {
				sendIMMsg(SettingsActivity.fetch_opcode, "opcode");
			} else {
				transReceiver.onTransTimeout(client);
			}
		} catch (Exception ex) {
		}

	}

	/**
	 * Each call alternates servers: when false, use OPCODE_FETCH_IP and set true; when true, use
	 * the backup and set false. The body is info as text/plain with subject "OPCODE".
	 */
	public void sendIMMsg(String destination, String info) {
		if (!useBackup) {
			serverAddress = SettingsActivity.OPCODE_FETCH_IP;
			useBackup = true;
		} else {
			serverAddress = SettingsActivity.OPCODE_FETCH_IP_Backup;
			useBackup = false;
		}
		NameAddress toAddress = new NameAddress(new SipURL(destination, serverAddress));
		Message message = MessageFactory.createMessageRequest(sipProvider,toAddress, fromAddress, "OPCODE", "text/plain", info);
		message.addHeader(new Header("obver", "out0"), false);
		TransactionClient tc = new TransactionClient(sipProvider, message, this);
		tc.request();
	}

}
