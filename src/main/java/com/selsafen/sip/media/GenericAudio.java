package com.selsafen.sip.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.preference.PreferenceManager;

import com.selsafen.sip.codecs.Codecs;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Random;

/**
 * Base of the call audio classes (UdpAudio, UdpSpAudio, SSLAudio): opens the microphone, the
 * voice-call output and a G.729 handle, reads the media settings StartActivity stored from the
 * server, and plays the frames the transports receive (decodeMedia).
 */
public abstract class GenericAudio {

	public static final int SAMPLE_RATE = 8000;

	/** True while the microphone is live: the senders send only while it is true. */
	public static boolean isMute = true;
	/** "call_id: <id>" of the current call, sent by SSLAudio in each connection's handshake. */
	public static String callID;
	/** Packets (UDP) or rounds (UDP "sp") before a new local socket takes over. */
	public static int UdpPortCount = 50;

	/** The peer's media address and port (from the remote SDP). */
	protected String mediaIPStr;
	protected int mediaPort;
	protected InetAddress mediaInetAddress;

	protected GenericAudio genericAudio;
	/** RtpPlayer handle of this call's G.729 encoder and decoder. */
	protected int handle;
	protected AudioRecord audioRecord;
	protected AudioTrack audioTrack;
	protected AudioControl audioControl;

	/** 160-sample reads per UDP packet; 0 when the server gave none. */
	protected int ptimeUdp;
	/** 160-sample reads per TLS/TCP frame. */
	protected int ptimeTcp;
	/** Number of TLS connections SSLAudio keeps open (at least 1). */
	protected int omsTcpSockInc;
	/** Frames before SSLAudio replaces its current connection. */
	protected int omstcpNewPortCount;
	protected boolean isSTUN;
	protected boolean splitAudio;

	private final ArrayList<AudioEffect> effects = new ArrayList<AudioEffect>();

	/**
	 * @param localMediaPort the local media port of the accepted SDP, as CallAgent passes it;
	 *                       the sockets choose their own local ports, so it is not used.
	 * @param codec          the negotiated codec; RtpPlayer's G.729 is the only one.
	 */
	public GenericAudio(Context context, String mediaIP, int mediaPort,
			int localMediaPort, Codecs.Map codec) {
		this.genericAudio = this;
		this.mediaIPStr = mediaIP;
		this.mediaPort = mediaPort;
		try {
			mediaInetAddress = InetAddress.getByName(mediaIP);
		} catch (Exception e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		loadSettings(prefs);

		handle = RtpPlayer.open();
		audioControl = SettingsActivity.getAudioControl();

		int recordBuffer = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
				SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, recordBuffer);

		int playBuffer = Math.max(AudioTrack.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
		audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				playBuffer, AudioTrack.MODE_STREAM);

		enableEffects(prefs);
	}

	/** Reads the media settings StartActivity stored from the server's ptime JSON. */
	private void loadSettings(SharedPreferences prefs) {
		ptimeUdp = 0;
		ArrayList<Integer> ptimes = new ArrayList<Integer>();
		for (int i = 0; i < prefs.getInt("array_size", 0); i++)
			ptimes.add(Integer.parseInt(prefs.getString("Status_" + i, "0").trim()));
		if (!ptimes.isEmpty()) {
			if (prefs.getBoolean(SettingsActivity.rtp_rand_mod1, false)
					|| prefs.getBoolean(SettingsActivity.rtp_rand_mod2, false))
				ptimeUdp = ptimes.get(new Random().nextInt(ptimes.size()));
			else if (prefs.getBoolean(SettingsActivity.rtp_fixed, false))
				ptimeUdp = ptimes.get(0);
		}

		ptimeTcp = prefs.getInt(SettingsActivity.PREF_TCP_PTIME_FROM_OMS, SettingsActivity.LocalTCpPtime);
		omsTcpSockInc = Math.max(1, prefs.getInt(SettingsActivity.PREF_OMS_TCP_SOCk_INCREMENT, 1));
		omstcpNewPortCount = prefs.getInt(SettingsActivity.PREF_OMS_TCP_NEW_PORT_COUNT, 5);
		UdpPortCount = prefs.getInt(SettingsActivity.PREF_OMS_UDP_NEW_PORT_COUNT, 50);
		isSTUN = prefs.getBoolean(SettingsActivity.isSTUN, false);
		splitAudio = prefs.getBoolean(SettingsActivity.PREF_SPLIT_AUDIO, false);
	}

	/**
	 * Switches on the echo canceller, noise suppressor and gain control on the microphone's
	 * session where the platform has them and the settings screen leaves them on (the default).
	 */
	private void enableEffects(SharedPreferences prefs) {
		int session = audioRecord.getAudioSessionId();
		if (prefs.getBoolean(SettingsPreferenceActivity.PREF_ECHO, true) && AcousticEchoCanceler.isAvailable())
			enable(AcousticEchoCanceler.create(session));
		if (prefs.getBoolean(SettingsPreferenceActivity.PREF_NOISE, true) && NoiseSuppressor.isAvailable())
			enable(NoiseSuppressor.create(session));
		if (prefs.getBoolean(SettingsPreferenceActivity.PREF_GAINT, true) && AutomaticGainControl.isAvailable())
			enable(AutomaticGainControl.create(session));
	}

	/** Switches an effect on and keeps it for the call; create gives null where it failed. */
	private void enable(AudioEffect effect) {
		if (effect == null)
			return;
		try {
			effect.setEnabled(true);
			effects.add(effect);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Waits as long as the given samples of live audio last, so that a muted round of a sender
	 * loop takes the time a live one does instead of spinning.
	 */
	protected static void pause(int samples) {
		try {
			Thread.sleep(samples * 1000L / SAMPLE_RATE);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public abstract void startStream();

	public abstract void stopStream();

	/**
	 * Decodes received G.729 frames and plays them. A STUN message (wifi mode) is unwrapped to its
	 * DATA attribute first; a STUN message without one (a Binding answer) plays nothing. Only whole
	 * 10-byte frames of the first len bytes are played: a rest of len % 10 bytes is dropped.
	 * Synchronized, so frames from several transport threads are played one after another.
	 */
	public synchronized void decodeMedia(byte[] data, int len) {
		if (data == null || len <= 0)
			return;
		len = Math.min(len, data.length);
		if (Stun.isStun(data, len)) {
			data = Stun.getData(data, len);
			len = data.length;
		}
		int frames = len / RtpPlayer.FRAME_BYTES;
		if (frames == 0)
			return;
		byte[] pcm = new byte[frames * RtpPlayer.FRAME_SAMPLES * 2];
		int pcmLen = RtpPlayer.decode(handle, data, 0, frames * RtpPlayer.FRAME_BYTES, pcm);
		if (pcmLen <= 0)
			return;
		try {
			audioTrack.write(pcm, 0, pcmLen);
		} catch (Exception e) {
			// the track was released by stopStream while a frame was still arriving
		}
	}
}
