/*
 * Runs one SIP voice call at a time on top of the zoolu call stack. call() sends an INVITE with
 * custom headers and a fresh SDP offer. onNewIncomingCall stores a ringing incoming call, which
 * acceptIncoming or rejectIncoming later answers. The Call listener callbacks turn each signalling
 * event into a SipEngine status broadcast. Every method shares the single call field, so the
 * methods that use it need a call to have been placed or received first. launchMedia starts audio
 * on one of three transports chosen from SettingsActivity.mparam, and stopMedia tears it down.
 */
package com.selsafen.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.selsafen.object.UserProfile;
import com.selsafen.sip.codecs.Codec;
import com.selsafen.sip.codecs.Codecs;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.tcp.SSLAudio;
import com.selsafen.sip.media.udp.UdpAudio;
import com.selsafen.sip.media.udp_sp.UdpSpAudio;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;
import com.selsafen.utils.ProximityServiceHelper;

import java.util.Enumeration;
import java.util.Vector;

import org.zoolu.sdp.AttributeField;
import org.zoolu.sdp.MediaDescriptor;
import org.zoolu.sdp.MediaField;
import org.zoolu.sdp.OfferAnswerModel;
import org.zoolu.sdp.SessionDescriptor;
import org.zoolu.sip.address.NameAddress;
import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.Call;
import org.zoolu.sip.call.CallListenerAdapter;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.call.CallWatcherListener;
import org.zoolu.sip.call.ExtendedCall;
import org.zoolu.sip.header.Header;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.message.MessageFactory;
import org.zoolu.sip.provider.SipProvider;
import org.zoolu.tools.Parser;

/**
 * Call user agent that places, accepts and tracks a single call at a time.
 */
public class CallAgent extends CallListenerAdapter implements CallWatcherListener {
	
	public static void main(String[] args) {
	}
	/**
	 * User part of the caller's address from the latest incoming INVITE. It is static so other
	 * classes can read it, and nothing here clears it.
	 */
	public static String incomming_Call_No = "";
	Handler handler = null;

	/**
	 * The one call this agent tracks. Each call() or onNewIncomingCall replaces it, and it is null
	 * until the first of them runs.
	 */
	protected ExtendedCall call = null;
	UserProfile userProfile = null;
	SipEngine sipEngine = null;
	SipProvider sipProvider = null;
	NameAddress localAddress = null;
	NameAddress contactAddress = null;
	SharedPreferences preferences = null;

	static String speakerLabel = "Speaker";
	/**
	 * True while media has not been started for the current outgoing call. launchMedia starts
	 * audio only while this is true and then clears it, so being called from both onCallProgress
	 * and onCallAccepted still starts only one stream. call() and acceptIncoming set it back to
	 * true.
	 */
	private boolean isRTPStarted = true;
	
	/**
	 * Current local SDP as text. initSessionDescriptor rebuilds it, addMediaDescriptor extends it,
	 * and INVITEs and answers carry it.
	 */
	String sessionDescriptor;
	/**
	 * Running media stream, or null when none runs.
	 */
	GenericAudio audio = null;

	/**
	 * Reads the saved profile once, so profile changes only apply to a new CallAgent, which
	 * SipEngine.init creates. An initial SDP is built at once, so getSessionDescriptor has a value
	 * from the start.
	 */
	public CallAgent(SipEngine sipEngine, SipProvider sipProvider) {
		this.sipEngine = sipEngine;
		this.sipProvider = sipProvider;
		userProfile = SettingsActivity.getUserProfile(sipEngine.getApplicationContext());
		localAddress = new NameAddress(userProfile.getUserName() + "@" + userProfile.getHost());
		contactAddress = new NameAddress(this.sipProvider.getContactAddress(localAddress.getAddress().getUserName()));
		initSessionDescriptor(null);
	}

	/**
	 * Parses the current SDP text, appends one m= line with rtpmap attributes, then serialises it
	 * back. With type null it offers every codec that Codecs.getCodecs returns; otherwise it
	 * offers only that codec. Payload 101 telephone-event at 8000 Hz, events 0-15, is always added
	 * for DTMF. Example: a type whose number is 8 yields formats "8 101" and rtpmap lines for 8
	 * and 101.
	 */
	private void addMediaDescriptor(String media, int port, Codecs.Map type) {
		SessionDescriptor sessionDescriptor = new SessionDescriptor(this.sessionDescriptor);
		Vector<String> formats = new Vector<String>();
		Vector<AttributeField> attribute = new Vector<AttributeField>();
		if (type == null) {
			for (int ids : Codecs.getCodecs()) {
				Codec codec = Codecs.get(ids);
				// In the full offer only the codec for payload 0 is initialised; the others are
				// just listed.
				if (ids == 0)
					codec.init();
				formats.add(String.valueOf(ids));
				attribute.add(new AttributeField("rtpmap", String.format(
						"%d %s/%d", ids, codec.userName(), codec.samp_rate())));
			}
		} else {
			type.codec.init();
			formats.add(String.valueOf(type.number));
			attribute.add(new AttributeField("rtpmap", String.format(
					"%d %s/%d", type.number, type.codec.userName(),
					type.codec.samp_rate())));
		}

		formats.add("101");
		attribute.add(new AttributeField("rtpmap", String.format(
				"%d telephone-event/%d", 101, 8000)));
		attribute.add(new AttributeField("fmtp", String.format("%d 0-15", 101)));

		sessionDescriptor.addMedia(new MediaField(media, port, 0,
				"RTP/AVP", formats), attribute);
		this.sessionDescriptor = sessionDescriptor.toString();
	}
	
	/**
	 * Answers the stored incoming call, so onNewIncomingCall must have run first. Builds a
	 * full-codec offer, intersects it with the caller's SDP through OfferAnswerModel, starts
	 * media, then accepts with that product. isRTPStarted is reset first so launchMedia actually
	 * opens a stream. launchMedia itself also calls accept, with its single-codec SDP.
	 */
	public void acceptIncoming() {
		AudioControl.setCallMode();
		initSessionDescriptor(null);
		SessionDescriptor currentSD = new SessionDescriptor(getSessionDescriptor());
		SessionDescriptor incSD = new SessionDescriptor(call.getRemoteSessionDescriptor());
		SessionDescriptor outgoingSessionDescriptor = new SessionDescriptor(
                currentSD.getOrigin(),                   
                incSD.getSessionName(),                  
                currentSD.getConnection(),               
				incSD.getTime());                    
		outgoingSessionDescriptor.addMediaDescriptors(currentSD.getMediaDescriptors());
		SessionDescriptor answer = OfferAnswerModel.makeSessionDescriptorProduct(currentSD, incSD);
		isRTPStarted = true;
		launchMedia();
		call.accept(answer.toString());

	}

	/**
	 * Places an outgoing call to the number at the profile's host and port. Rebuilding the SDP
	 * gives each call a new random media port and the full codec list. ExtendedCall receives the
	 * profile's user name, realm and password.
	 */
	public void call(String number) { //Phone Number
			isRTPStarted = true;
			ProximityServiceHelper.startService(MainActivity.mContext);
			sipEngine.statusChange(IStatusCommand.Invite);

			SipURL target_url = new SipURL(number, userProfile.getHost(), userProfile.getPort());
			NameAddress targetAddress = new NameAddress(number + "@" + userProfile.getHost());

			initSessionDescriptor(null);	
			Message invite = MessageFactory.createInviteRequest(sipProvider, target_url, targetAddress, localAddress, contactAddress,getSessionDescriptor());
			call = new ExtendedCall(sipProvider, localAddress, userProfile.getUserName(), userProfile.getRealm(), userProfile.getPassword(), this);
			// The custom headers must be added before call.call sends the INVITE.
			setOpcode(invite);
			call.call(invite);
			AudioControl.setCallMode();
	}

	public String getSessionDescriptor() {
		return sessionDescriptor;
	}

	/**
	 * Stops ringback, broadcasts callEnd, ends the call at SIP level, stops audio, drops the
	 * foreground notification and restores the audio state. call must be non-null. onCallBye also
	 * runs this.
	 */
	public void hangup() {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.callEnd);
		call.hangup();
		stopMedia();
		sipEngine.clearNotify();
		AudioControl.restoreAudioState();
	}
	
	/** Initialize the session descriptor. */
	public void initSessionDescriptor(Codecs.Map type) {
		// The origin is user@host and the connection address is 127.0.0.1. Each rebuild draws a
		// fresh random port from Helper, and the media line comes from addMediaDescriptor.
		String sdp_str = userProfile.getUserName() + "@" + userProfile.getHost();
		SessionDescriptor sessionDescriptor = new SessionDescriptor(sdp_str,"127.0.0.1");
		this.sessionDescriptor = sessionDescriptor.toString();

		int r_port = Helper.getRandomPortNumber();

		addMediaDescriptor("audio", r_port, type);
	}


	/**
	 * False before any call exists. True only while the call reports active, incoming or outgoing.
	 */
	public boolean isActiveCall() {
		if (call == null) {
			return false;
		} else {
			if (call.isActive() || call.isIncoming() || call.isOutgoing())
				return true;
		}
		return false;
	}

	/**
	 * Runs when the outgoing call is answered. API 26 and later use the channel-based
	 * notification. Media starts here unless onCallProgress already started it.
	 */
	@Override
	public void onCallAccepted(Call call, String description, Message m) {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.CallAccepted);
		
		
		try {
			// API 26 and later requires a notification channel, so those versions go through
			// appNotifyOreo. Any failure is swallowed so that media still starts.
			if (Build.VERSION.SDK_INT < 26) {
				sipEngine.appNotify(1, "Call Connected");
			} else
				sipEngine.appNotifyOreo("Call Connected");
		} catch (Exception ex) {

		}

		launchMedia();

		super.onCallAccepted(call, description, m);
	}

	/**
	 * The remote side ended the call. CallBye is broadcast first, then hangup broadcasts callEnd.
	 * Each of those statuses schedules a delayed REGISTER_SUCCESS in SipEngine.
	 */
	@Override
	public void onCallBye(Call call, Message m) {
		sipEngine.statusChange(IStatusCommand.CallBye);
		hangup();
		sipEngine.clearNotify();
		super.onCallBye(call, m);
	}

	/**
	 * The caller cancelled before an answer. Ringing stops and the notification is cleared;
	 * stopMedia is not called.
	 */
	@Override
	public void onCallCancel(Call call, Message m) {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.Cancel);
		sipEngine.clearNotify();
		super.onCallCancel(call, m);
	}

	@Override
	public void onCallClosed(Call call, Message m) {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.CallClosed);
		sipEngine.clearNotify();
		super.onCallClosed(call, m);
	}

	@Override
	public void onCallProgress(Call call, Message resp) {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.CallProgress);
		// Stores the Call-ID in SSLAudio's static callID field as "call_id: <id>". onCallRinging
		// sets it too.
		SSLAudio.callID = "call_id: " + call.getCallId();
		
		// Starting media on progress lets early audio play before the call is accepted, once the
		// peer has sent its session description. isRTPStarted stops the later accept from
		// starting a second stream.
		if (call.getRemoteSessionDescriptor() != null)
			launchMedia();
		
		super.onCallProgress(call, resp);
	}

	/**
	 * Stops media, broadcasts CallRefused, then one more specific status. Reason text and codes
	 * are checked in order, so a 402 whose reason contains "Reset" reports ServerReset. Example:
	 * 404 with reason "Not Found" gives NotFound. Unmatched codes broadcast only CallRefused.
	 */
	@Override
	public void onCallRefused(Call call, String reason, Message resp) {
		AudioControl.calleeRingingStop();
		stopMedia();
		sipEngine.statusChange(IStatusCommand.CallRefused);
		AudioControl.restoreAudioState();
		if (reason.contains("Reset")) {
			sipEngine.statusChange(IStatusCommand.ServerReset);
		} else if (resp.getStatusLine().getCode() == 402) {
			sipEngine.statusChange(IStatusCommand.lowbalance);
		} else if (reason.contains("Limit Exceed")) {
			sipEngine.statusChange(IStatusCommand.LimitExceed);
		} else if (reason.contains("Contact Admin")) {
			sipEngine.statusChange(IStatusCommand.Expired);
		} else if (resp.getStatusLine().getCode() == 523) {
			sipEngine.statusChange(IStatusCommand.updateDialer);

		} else if (resp.getStatusLine().getCode() == 404) {
			sipEngine.statusChange(IStatusCommand.NotFound);
		}
		sipEngine.clearNotify();
		super.onCallRefused(call, reason, resp);
	}

	@Override
	public void onCallRinging(Call call, Message m) {
		SSLAudio.callID = "call_id: " + call.getCallId();
		sipEngine.statusChange(IStatusCommand.CallRinging);

		super.onCallRinging(call, m);
	}
	
	/**
	 * Reached through the CallWatcher made in SipEngine.init. Sends a ringing response and records
	 * the caller. A second incoming call overwrites the tracked call.
	 */
	@Override
	public void onNewIncomingCall(CallWatcher callWatcher,ExtendedCall call,
            NameAddress callee, NameAddress caller,String sdp, Message invite) {

		sipEngine.statusChange(IStatusCommand.CallIncoming);
		incomming_Call_No = caller.getAddress().getUserName();
		call.ring();
		this.call = call;
	}

	/**
	 * Refuses the stored incoming call and restores the audio state; call must be non-null.
	 */
	public void rejectIncoming() {
		AudioControl.calleeRingingStop();
		sipEngine.statusChange(IStatusCommand.CallRefused);
		call.refuse();
		AudioControl.restoreAudioState();
	}

	/**
	 * Only the first character is sent, with duration 160. An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public void sendDTMF(String digit) {
		call.info(digit.charAt(0), 160);
	}

	/**
	 * Adds imei, opcode, mparam, build and setid headers to an outgoing request. The device id
	 * comes from TelephonyManager; any exception leaves it empty. setid is the last three
	 * characters of mparam in every branch, so mparam needs at least 3 characters, and 10 for the
	 * first branch.
	 */
	public void setOpcode(Message mess) {
		String imei = "";
		TelephonyManager tManager = null;
		try {
			tManager = (TelephonyManager) MainActivity.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tManager.getDeviceId();
		} catch (Exception e) {
		}
		
		Header imeiHeader = new Header("imei", imei);
		
		Header opcodeHeader = new Header("opcode", userProfile.getOpCode() );
		
		Header mparamHeader = null;
		Header setidHeader = null;
		if (SettingsActivity.mparam.contains("nnarsg")) {
			// Example: LocalTCpPtime 2 gives "+tr40".
			mparamHeader = new Header("mparam", SettingsActivity.mparam.substring(0, 10) +"+tr"+ (SettingsActivity.LocalTCpPtime * 20) + ":16:"+userProfile.getOpCode() +":A2008");
			setidHeader = new Header("setid",SettingsActivity.mparam.substring(SettingsActivity.mparam.length() - 3));
		} else if (SettingsActivity.mparam.contains("ccxxsp")) {
			mparamHeader = new Header("mparam", "001:ccxxsp+sp:16:"+userProfile.getOpCode() +":"+userProfile.getOpCode()+":A2008");
			setidHeader = new Header("setid",SettingsActivity.mparam.substring(SettingsActivity.mparam.length() - 3));
		} else {
			mparamHeader = new Header("mparam", SettingsActivity.mparam +":"+userProfile.getOpCode() +":"+userProfile.getOpCode()+":A2008");
			setidHeader = new Header("setid",SettingsActivity.mparam.substring(SettingsActivity.mparam.length() - 3));
		}
		
		
		
		Header buildHeader = new Header("build", "2008");

		mess.addHeader(opcodeHeader, false);
		mess.addHeader(imeiHeader, false);
		mess.addHeader(mparamHeader, false);
		mess.addHeader(buildHeader, false);
		mess.addHeader(setidHeader, false);
		mess.addHeader(buildHeader, false);

	}

	/**
	 * Does nothing without a stream, and nulls audio so repeated calls are no-ops.
	 */
	public void stopMedia() {
		if(audio!=null) {
			audio.stopStream();
			audio = null;
		}

	}
	
	/**
	 * Rebuilds the local SDP with only the codec chosen from the remote SDP, then sends it through
	 * call.accept before reading the local port back.
	 */
	private void launchMedia() {
		// Take peer's reference
		SessionDescriptor sdp = new SessionDescriptor(call.getRemoteSessionDescriptor());

		int peerPort = 0;
		String receiver = null;

		// Narrows the local SDP to the codec chosen from the peer SDP; this also picks a new
		// random local port.
		initSessionDescriptor(Codecs.getCodec(sdp));

		call.accept(this.sessionDescriptor);
		SessionDescriptor sd = new SessionDescriptor(call.getLocalSessionDescriptor());

		// The port is read back from what the call actually holds as its local SDP.
		int localPort = sd.getMediaDescriptor("audio").getMedia().getPort();

		// A connection line reads "IN IP4 <address>", so skipping two tokens leaves the peer
		// address.
		Parser nw_parser = new Parser(sdp.getConnection().toString());
		receiver = nw_parser.skipString().skipString().getString();

		// Keeps the port of the last audio m= line; it stays 0 if the peer offers no audio.
		for (Enumeration<?> md_enum = sdp.getMediaDescriptors().elements(); md_enum.hasMoreElements();) {
			MediaField media = ((MediaDescriptor) md_enum.nextElement()).getMedia();
			if (media.getMedia().equals("audio"))
				peerPort = media.getPort();
		}

		if (isRTPStarted) {
			isRTPStarted = false;

			Codecs.Map type = Codecs.getCodec(sd);
			// Uses the same mparam markers as setOpcode: the first gives SSLAudio from the tcp
			// package, the second UdpSpAudio, and anything else UdpAudio.
			if (SettingsActivity.mparam.contains("nnarsg")) {
				audio = new SSLAudio(MainActivity.mContext, receiver, peerPort, localPort,type);

			} else if (SettingsActivity.mparam.contains("ccxxsp")) {

				audio = new UdpSpAudio(MainActivity.mContext, receiver, peerPort,localPort, type);
			} else {
				audio = new UdpAudio(MainActivity.mContext, receiver, peerPort,localPort, type);
			}

			audio.startStream();
		}
	}

}
