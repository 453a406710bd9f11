/*
 * Drives the app end to end under Robolectric: screens are launched and clicked through Device,
 * while stub servers started by Servers (opcode lookup, SIP switch, media relay, scripted callers)
 * answer over loopback. Outcomes are observed three ways: status broadcasts collected in statuses,
 * audio bytes written to any AudioTrack counted in played, and datagrams echoed by a test-owned
 * UDP peer counted in received. setUp prepares permissions, microphone and listeners; each test
 * then chains login, await, registered and dial, and tearDown stops media, the device and all stub
 * processes. Some tests go below the screens and open media transports directly against the relay
 * or against small TLS and TCP peers made in the test.
 */
package com.selsafen.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fillytalk.app.R;
import com.selsafen.Servers;
import com.selsafen.db.CallLogHelper;
import com.selsafen.host.Device;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import com.selsafen.sip.media.GenericAudio;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.sip.media.tcp.SSLAudio;
import com.selsafen.sip.media.tcp.SSLMediaTransport;
import com.selsafen.sip.media.tcp.TCPMediaTransport;
import com.selsafen.sip.media.udp.UdpAudio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The app's jobs, through its screens and SipEngine, against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	Device device = new Device();
	Servers servers = new Servers();
	/**
	 * Collects every status broadcast in order; it is synchronized because the receiver appends
	 * while the test thread calls contains, clear and subList on it.
	 */
	final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Both counters are written from audio and peer threads and polled by the test thread, hence
	 * volatile.
	 */
	volatile int played = 0, received = 0;

	@Before
	public void setUp() {
		// Points login at the opcode stub that Servers.opcode starts on 5002.
		Device.setOpcodeServer("127.0.0.1:5002");
		Device.startMicrophone();
		// The same three permissions Helper.checkAndRequestPermissions checks, so login is not
		// stopped by a permission request.
		shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		// Registered on the application with MainActivity's action, so statuses are recorded
		// whichever screen is in front.
		Device.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("status", 0));
			}
		}, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));
		// Adds the length of every buffer handed to any AudioTrack; tests reset played to 0 before
		// measuring a call.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played += data.length);
	}

	@After
	public void tearDown() throws Exception {
		// The null checks cover tests that end before an engine or call agent exists; media is
		// stopped before quitting so audio threads end with the test.
		if (device.engine != null && device.engine.getCallAgent() != null)
			device.engine.getCallAgent().stopMedia();
		device.quit();
		// Closing destroys every started stub process and waits for each to exit.
		servers.close();
	}

	void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	String text(int id) {
		return ((TextView) device.current().findViewById(id)).getText().toString();
	}

	/**
	 * Fills the start form and clicks the opcode button, then waits up to 50 × 100 ms for another
	 * activity to come to front; the activity returned is the start screen itself when login does
	 * not move on.
	 */
	Activity login(String opcode, String password) {
		StartActivity start = device.launch(StartActivity.class, null);
		type(start, R.id.opTxt, opcode);
		type(start, R.id.username, "alice");
		type(start, R.id.password, password);
		type(start, R.id.dispName, "Alice");
		start.findViewById(R.id.opButton).performClick();
		for (int i = 0; i < 50 && device.current() == start; i++)
			device.idle(100);
		return device.current();
	}

	/**
	 * Waits up to 150 × 100 ms = 15 s. A status already in the list from earlier in the test
	 * satisfies it at once, which is why tests clear statuses before awaiting a repeated status.
	 */
	void await(int status) {
		for (int i = 0; i < 150 && !statuses.contains(status); i++)
			device.idle(100);
		assertTrue("status " + status + " in " + statuses, statuses.contains(status));
	}

	void registered() throws Exception {
		// The switch names 7003, the relay's UDP echo, as the media port; callers needing echoed
		// audio start the relay first.
		servers.opcode(SettingsActivity.NETWORK_MODE_DATA_MPARAM).sipSwitch(7003);
		login("1234", Servers.PASSWORD);
		await(IStatusCommand.REGISTER_SUCCESS);
	}

	CallAgent agent() {
		return SipEngine.getInstance().getCallAgent();
	}

	void dial(String number) {
		// No call is active yet, so typing the number here sends no DTMF.
		type(device.current(), R.id.numberEdit, number);
		device.current().findViewById(R.id.callButton).performClick();
	}

	@Test
	public void loginFetchesTheOpcodeAndRegisters() throws Exception {
		servers.opcode(SettingsActivity.NETWORK_MODE_DATA_MPARAM).sipSwitch(7003);
		assertTrue(login("1234", Servers.PASSWORD) instanceof MainActivity);
		assertEquals("Header text", text(R.id.headerText));
		assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(Device.app()).getString(SettingsActivity.OUTBOUND_HOST, ""));
		// The typed opcode 1234 is answered by the stub with opcode 3101234; the stored row keeps
		// the user typed on the start screen.
		try (Cursor c = new CallLogHelper(Device.app()).getReadableDatabase().rawQuery("SELECT user FROM opcode WHERE opcode = ?", new String[] { "3101234" })) {
			assertTrue(c.moveToFirst());
			assertEquals("alice", c.getString(0));
		}
		await(IStatusCommand.REGISTER_SUCCESS);
		assertEquals("Ready", text(R.id.statusText));
		device.current().findViewById(R.id.settingsButton).performClick();
		// Lets the settings activity started by the click come to front.
		device.pump();
		assertTrue(device.current() instanceof SettingsPreferenceActivity);
	}

	@Test
	public void wrongPasswordIsForbidden() throws Exception {
		servers.opcode(SettingsActivity.NETWORK_MODE_DATA_MPARAM).sipSwitch(7003);
		// The switch stub compares against Servers.PASSWORD, so any other password is refused.
		login("1234", "wrong");
		await(IStatusCommand.FORBIDDEN);
		assertEquals("Forbidden", text(R.id.statusText));
	}

	@Test
	public void unknownOpcodeIsRefused() throws Exception {
		// No switch is started: login stops at the opcode step, so the start screen stays in front
		// and the message appears as a toast.
		servers.opcode(SettingsActivity.NETWORK_MODE_DATA_MPARAM);
		assertTrue(login("9999", Servers.PASSWORD) instanceof StartActivity);
		device.idle(500);
		assertEquals("Invalid opcode!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outgoingCallConnectsWithMediaAndHangsUp() throws Exception {
		// The relay must be up before registering because its UDP echo on 7003 is the call's media
		// port.
		servers.relay();
		registered();
		dial("5551234");
		await(IStatusCommand.CallAccepted);
		assertEquals("Connected", text(R.id.statusText));
		device.idle(1500);
		assertTrue("echoed audio played", played > 0);
		((EditText) device.current().findViewById(R.id.numberEdit)).append("7");
		hangUpReleasesTheCodec();
		String log = new String(Files.readAllBytes(Servers.switchLog().toPath()));
		assertTrue("DTMF went out as INFO", log.contains("Signal=7"));
		assertTrue(log.contains("BYE sip:"));
	}

	@Test
	public void refusalsGiveTheirStatus() throws Exception {
		registered();
		// Each number 9001 to 9006 is refused by the switch stub in its own way; every case must
		// give both its specific status and CallRefused.
		int[][] cases = { { 9001, IStatusCommand.ServerReset }, { 9002, IStatusCommand.lowbalance },
				{ 9003, IStatusCommand.LimitExceed }, { 9004, IStatusCommand.Expired },
				{ 9005, IStatusCommand.updateDialer }, { 9006, IStatusCommand.NotFound } };
		for (int[] c : cases) {
			statuses.clear();
			dial("" + c[0]);
			await(c[1]);
			assertTrue(statuses.contains(IStatusCommand.CallRefused));
		}
		statuses.clear();
		dial("9007");
		await(IStatusCommand.CallRefused);
		device.idle(300);
		// After a 300 ms grace for late statuses, the busy case 9007 must leave only the
		// CallRefused entry from its first occurrence to the end of the list.
		assertEquals("busy maps to nothing more", Collections.singletonList(IStatusCommand.CallRefused),
				statuses.subList(statuses.indexOf(IStatusCommand.CallRefused), statuses.size()));
	}

	@Test
	public void remoteHangUpEndsTheCall() throws Exception {
		registered();
		// The stub answers 9008 and then ends the call itself, giving CallAccepted followed by
		// CallBye.
		dial("9008");
		await(IStatusCommand.CallAccepted);
		await(IStatusCommand.CallBye);
		device.idle(500);
		assertTrue("the notification is cleared", shadowOf(SipEngine.getInstance()).isForegroundStopped());
	}

	/** Hangs up and checks that the call's G.729 handle is released once its sender has ended. */
	void hangUpReleasesTheCodec() throws Exception {
		// The private codec handle is read by reflection before hanging up, while agent().audio
		// still holds the call's audio.
		Field handle = GenericAudio.class.getDeclaredField("handle");
		handle.setAccessible(true);
		int h = handle.getInt(agent().audio);
		device.current().findViewById(R.id.hangupButton).performClick();
		await(IStatusCommand.CallClosed);
		byte[] pcm = new byte[160];
		// Polls up to 20 × 100 ms while decoding with the old handle still yields samples; a
		// result of 0 means the handle was released.
		for (int i = 0; i < 20 && RtpPlayer.decode(h, new byte[10], 0, 10, pcm) > 0; i++)
			Thread.sleep(100);
		assertEquals("the codec is released", 0, RtpPlayer.decode(h, new byte[10], 0, 10, pcm));
	}

	int appPort() {
		// The port the app registered in its contact address is where the scripted callers send
		// their requests.
		return agent().contactAddress.getAddress().getPort();
	}

	@Test
	public void incomingCallIsShownAndAccepted() throws Exception {
		servers.relay();
		registered();
		// An earlier outgoing call that ends remotely comes first, so the incoming call checks
		// that media still plays on a second call.
		dial("9008");
		await(IStatusCommand.CallBye);
		statuses.clear();
		played = 0;
		// The trailing arguments are extra sipp options passed through to the caller scenario.
		Process caller = servers.caller("caller.xml", appPort(), "alice", "-d", "2000");
		await(IStatusCommand.CallIncoming);
		assertEquals("Incoming call...", text(R.id.statusText));
		assertEquals("caller", text(R.id.callerText));
		device.current().findViewById(R.id.acceptButton).performClick();
		await(IStatusCommand.CallBye);
		assertTrue("media played after an earlier call", played > 0);
		// Exit code 0 means the scenario saw every message it expected.
		assertEquals(0, caller.waitFor());
	}

	@Test
	public void incomingCallRejectedOrCancelled() throws Exception {
		registered();
		Process caller = servers.caller("caller_refused.xml", appPort(), "alice");
		await(IStatusCommand.CallIncoming);
		device.current().findViewById(R.id.rejectButton).performClick();
		assertEquals(0, caller.waitFor());
		statuses.clear();
		caller = servers.caller("caller_cancel.xml", appPort(), "alice");
		// This scenario cancels before being answered, which the app reports as Cancel.
		await(IStatusCommand.Cancel);
		assertEquals(0, caller.waitFor());
	}

	@Test
	public void incomingMessageIsAnswered() throws Exception {
		registered();
		Process sender = servers.caller("message.xml", appPort(), "alice");
		// Idles the main looper up to 10 s so the app can answer while the sender runs.
		for (int i = 0; i < 100 && sender.isAlive(); i++)
			device.idle(100);
		assertEquals(0, sender.waitFor());
	}

	/** Calls through the switch in the given media mode; the call's media goes to mediaPort. */
	void callInMode(String mparam, boolean wifi, int mediaPort) throws Exception {
		// The network type is set before login so Helper.checkNetworkStatus picks the wifi or data
		// mode key; the opcode stub puts the same mparam under both keys.
		Device.setNetwork(wifi);
		servers.opcode(mparam).sipSwitch(mediaPort).relay();
		login("1234", Servers.PASSWORD);
		await(IStatusCommand.REGISTER_SUCCESS);
		dial("5551234");
		await(IStatusCommand.CallAccepted);
	}

	/** The first datagram the app sends to the test's own media peer, which echoes all it gets. */
	byte[] peerReceive(DatagramSocket peer) throws Exception {
		// A one-element array lets the peer thread hand the first datagram back to the test.
		byte[][] first = new byte[1][];
		played = 0;
		new Thread(() -> {
			DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
			try {
				while (true) {
					peer.receive(packet);
					// Echoing each datagram makes the app play it back, which raises played.
					peer.send(packet);
					received++;
					if (first[0] == null)
						first[0] = Arrays.copyOf(packet.getData(), packet.getLength());
					// receive shrinks the packet length to the datagram just read, so it is reset
					// to take the next full one.
					packet.setLength(2048);
				}
			} catch (IOException e) {
				// the test closed the peer
			}
		}).start();
		// Waits up to 100 × 50 ms for echoed audio to be played.
		for (int i = 0; i < 100 && played == 0; i++)
			Thread.sleep(50);
		assertTrue("the echo was played", played > 0);
		return first[0];
	}

	@Test
	public void udpMediaIsRtpOnMobileData() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(7013, InetAddress.getLoopbackAddress())) {
			callInMode("001:nnrrsg:16", false, 7013);
			byte[] rtp = peerReceive(peer);
			// The top two bits 10 give RTP version 2; payload type 18 is G.729.
			assertEquals(0x80, rtp[0] & 0xC0);
			assertEquals(18, rtp[1] & 0x7F);
			assertEquals("ptime 2: two frames of 20 bytes", 12 + 40, rtp.length);
			byte[] pcm = new byte[640];
			// 40 bytes of G.729 decode to 320 16-bit samples, that is 640 bytes.
			assertEquals(640, RtpPlayer.decode(RtpPlayer.open(), rtp, 12, 40, pcm));
			int loud = 0;
			// Samples are read little-endian from the second half of the decoded block and the
			// peak magnitude is kept.
			for (int i = 320; i < 640; i += 2)
				loud = Math.max(loud, Math.abs((short) ((pcm[i] & 0xFF) | pcm[i + 1] << 8)));
			assertTrue("the tone comes through", loud > 1000);
			// Counts open file descriptors, then allows fewer than 8 new ones after 3 s of
			// sending.
			int fds = new File("/proc/self/fd").list().length;
			Thread.sleep(3000);
			assertTrue("replaced sockets are closed", new File("/proc/self/fd").list().length < fds + 8);
			// The first click mutes and the later one unmutes; the existing comment on the
			// checkbox listener says how the flag maps.
			device.current().findViewById(R.id.muteCheck).performClick();
			Thread.sleep(300);
			// 300 ms lets packets in flight arrive before the count is taken.
			int sent = received;
			Thread.sleep(500);
			assertEquals("muted: nothing is sent", sent, received);
			// Staying muted for 10 s before unmuting checks that sending resumes after a long
			// silence.
			Thread.sleep(10000);
			device.current().findViewById(R.id.muteCheck).performClick();
			Thread.sleep(500);
			assertTrue("sending goes on after 10 s of silence", received > sent);
		}
	}

	@Test
	public void udpMediaIsStunWrappedOnWifi() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(7013, InetAddress.getLoopbackAddress())) {
			callInMode("001:ccstxx:16", true, 7013);
			byte[] stun = peerReceive(peer);
			// The STUN magic cookie sits at bytes 4 to 7 of the 20-byte header.
			assertEquals(0x2112A442, ByteBuffer.wrap(stun, 4, 4).getInt());
			// 20-byte STUN header, a 4-byte attribute header and 40 bytes of audio.
			assertEquals(20 + 4 + 40, stun.length);
		}
	}

	@Test
	public void udpMediaMovesToThePortThePeerAppends() throws Exception {
		// 7004 is the relay's UDP port that tells the app to switch to another port; the relay log
		// then shows traffic arriving on 7005.
		callInMode("001:ccxxsp:16", false, 7004);
		device.idle(3000);
		assertTrue(played > 0);
		assertTrue("the app moved to the relay's second port",
				new String(Files.readAllBytes(new File(Servers.LOGS, "relay.out").toPath())).contains("udp 7005 from"));
		device.current().findViewById(R.id.muteCheck).performClick();
		int threads = Thread.activeCount();
		Thread.sleep(1000);
		// Allows fewer than 4 new threads during a second of muted sending.
		assertTrue("muted rounds open no sockets in a loop", Thread.activeCount() < threads + 4);
		device.current().findViewById(R.id.muteCheck).performClick();
		hangUpReleasesTheCodec();
	}

	@Test
	public void tlsMediaOpensRotatingConnectionsWithTheCallId() throws Exception {
		callInMode("001:nnarsg:16", false, 7001);
		device.idle(2000);
		assertTrue(played > 0);
		String log = new String(Files.readAllBytes(new File(Servers.LOGS, "relay.out").toPath()));
		// Splitting on the logged handshake line gives more than 3 parts when at least three TLS
		// connections carried this call's id.
		assertTrue(log, log.split("tls connection call_id: " + agent().call.getCallId(), -1).length > 3);
		device.current().findViewById(R.id.muteCheck).performClick();
		// The recorder thread may use under 0.3 s of CPU in the muted second, so it must wait
		// rather than spin.
		long id = recorder((SSLAudio) agent().audio).getId(), cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(id);
		Thread.sleep(1000);
		assertTrue("muted rounds wait", ManagementFactory.getThreadMXBean().getThreadCpuTime(id) - cpu < 300_000_000L);
		device.current().findViewById(R.id.muteCheck).performClick();
	}

	/**
	 * A TLS media peer on 7010 with the relay's certificate: answers each handshake 100 ms late
	 * with reply, then resets the connection where asked (the peer vanishes: no TLS close).
	 */
	ServerSocket tlsPeer(String reply, boolean reset) throws Exception {
		// Reuses the keystore that relay() generated, so callers must start the relay first, as
		// the test below does.
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(Servers.LOGS, "relay.jks"))) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		ServerSocket server = new ServerSocket(7010, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket plain = server.accept();
					// Wraps the accepted plain socket in server-mode TLS; the handshake happens on
					// the first read.
					SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
					s.setUseClientMode(false);
					// The first read takes the client's 64-byte handshake before the delayed reply
					// is written.
					s.getInputStream().read(new byte[64]);
					Thread.sleep(100);
					s.getOutputStream().write(reply.getBytes());
					if (reset) {
						Thread.sleep(300); // the reply is read first
						// Linger 0 makes close send a TCP reset instead of a normal close.
						plain.setSoLinger(true, 0);
						plain.close();
					}
				}
			} catch (Exception e) {
				// the test closed the server
			}
		}).start();
		return server;
	}

	/**
	 * Reads the private recorder thread so tests can check whether it is alive or busy.
	 */
	Thread recorder(SSLAudio audio) throws Exception {
		Field recorder = SSLAudio.class.getDeclaredField("recorderThread");
		recorder.setAccessible(true);
		return (Thread) recorder.get(audio);
	}

	@Test
	public void tlsMediaOutlivesRefusalsAndResetsAndStopsDuringSetup() throws Exception {
		servers.relay();
		GenericAudio.callID = "no call id";
		// The relay on 7001 gets a handshake with a call id it does not know; the recorder must
		// keep running.
		SSLAudio refused = new SSLAudio(Device.app(), "127.0.0.1", 7001, 0, null);
		refused.startStream();
		Thread.sleep(1000);
		assertTrue("an empty slot is skipped", recorder(refused).isAlive());
		refused.stopStream();
		byte[] handshake = Arrays.copyOf("call_id: test".getBytes(), 64);
		try (ServerSocket peer = tlsPeer("success", true)) {
			SSLMediaTransport tls = new SSLMediaTransport("127.0.0.1", 7010, refused, 0, 2, "");
			// send returns 1 once the peer's "success" reply arrives, then the reset must end the
			// read loop within 2 s.
			assertEquals(1, tls.send(handshake, 64));
			tls.join(2000);
			assertFalse("a reset connection ends the read loop", tls.isAlive());
		}
		try (ServerSocket peer = tlsPeer("busy", false)) {
			GenericAudio.callID = "call_id: test";
			SSLAudio stopped = new SSLAudio(Device.app(), "127.0.0.1", 7010, 0, null);
			stopped.startStream();
			// 150 ms stops the stream while the peer's 100 ms late reply is still in setup; the
			// recorder must then finish within 3 s.
			Thread.sleep(150);
			stopped.stopStream();
			recorder(stopped).join(3000);
			assertFalse("a stream stopped during setup tries no more", recorder(stopped).isAlive());
		}
	}

	@Test
	public void tcpTransportHandshakesSendsAndPlaysWhatItReads() throws Exception {
		servers.relay();
		// Serves only as the player for what the TCP transport reads.
		UdpAudio audio = new UdpAudio(Device.app(), "127.0.0.1", 7003, 0, null);
		TCPMediaTransport tcp = new TCPMediaTransport("127.0.0.1", 7002, audio, 0, 2, "");
		byte[] handshake = Arrays.copyOf("call_id: test".getBytes(), 64);
		assertEquals(1, tcp.send(handshake, 64));
		short[] tone = new short[320];
		for (int i = 0; i < tone.length; i++)
			tone[i] = (short) (8000 * Math.sin(i / 3.0));
		byte[] frame = new byte[40];
		assertEquals(40, RtpPlayer.encode(RtpPlayer.open(), tone, 0, frame, 320, 320, 0));
		played = 0;
		assertEquals(1, tcp.send(frame, 40));
		for (int i = 0; i < 20 && played == 0; i++)
			Thread.sleep(100);
		assertEquals(640, played);
		tcp.close();
		// Nothing listens on 7009 yet, so both transports return 0 from send.
		assertEquals("no server: no session", 0, new TCPMediaTransport("127.0.0.1", 7009, audio, 1, 2, "").send(handshake, 64));
		assertEquals("no server: no session", 0, new SSLMediaTransport("127.0.0.1", 7009, audio, 1, 2, "").send(handshake, 64));
		try (ServerSocket server = new ServerSocket(7009, 1, InetAddress.getLoopbackAddress())) {
			tcp = new TCPMediaTransport("127.0.0.1", 7009, audio, 2, 2, "");
			Socket peer = server.accept();
			// The peer writes "success" without reading first; the transport still reports a
			// session, and the reset after it must end the read loop.
			peer.getOutputStream().write("success".getBytes());
			assertEquals(1, tcp.send(handshake, 64));
			peer.setSoLinger(true, 0);
			peer.close();
			tcp.join(2000);
			assertFalse("a reset connection ends the read loop", tcp.isAlive());
		}
	}
}
