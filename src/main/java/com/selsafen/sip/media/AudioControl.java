package com.selsafen.sip.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.selsafen.ui2.MainActivity;

/**
 * Puts the phone's audio into call mode and back, and rings for an incoming call. The context is
 * MainActivity.mContext; while it is null every method does nothing. The constructor touches no
 * context, since the settings classes create an instance in a static initializer.
 */
public class AudioControl {

	/** What setCallMode changed, kept until restoreAudioState puts it back. */
	private static boolean saved = false;
	private static int savedMode = AudioManager.MODE_NORMAL;
	private static boolean savedSpeaker = false;

	private static Ringtone ringtone = null;
	private static boolean ringing = false;

	public AudioControl() {
	}

	/**
	 * Called by the audio classes before they stream: makes sure the phone is in call mode (the
	 * same as setCallMode, which keeps the state it first found).
	 */
	public void setAudioMode() {
		setCallMode();
	}

	private static AudioManager getAudioManager() {
		Context context = MainActivity.mContext;
		if (context == null)
			return null;
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Switches to MODE_IN_COMMUNICATION with the speakerphone off, remembering the mode and
	 * speakerphone state it found the first time (a second call before restoreAudioState keeps the
	 * first state).
	 */
	public static synchronized void setCallMode() {
		AudioManager am = getAudioManager();
		if (am == null)
			return;
		try {
			if (!saved) {
				savedMode = am.getMode();
				savedSpeaker = am.isSpeakerphoneOn();
				saved = true;
			}
			am.setMode(AudioManager.MODE_IN_COMMUNICATION);
			am.setSpeakerphoneOn(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Puts back the mode and speakerphone state setCallMode found; does nothing a second time. */
	public static synchronized void restoreAudioState() {
		if (!saved)
			return;
		AudioManager am = getAudioManager();
		if (am == null)
			return;
		try {
			am.setMode(savedMode);
			am.setSpeakerphoneOn(savedSpeaker);
			saved = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rings with the default ringtone for an incoming call, looping where the platform allows,
	 * until calleeRingingStop. Does nothing while already ringing, without a context, or when no
	 * default ringtone is set.
	 */
	public static synchronized void calleeRingingStart() {
		if (ringing)
			return;
		Context context = MainActivity.mContext;
		if (context == null)
			return;
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (uri == null)
				return;
			Ringtone r = RingtoneManager.getRingtone(context, uri);
			if (r == null)
				return;
			if (Build.VERSION.SDK_INT >= 28)
				r.setLooping(true);
			r.play();
			ringtone = r;
			ringing = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Stops the ringing calleeRingingStart began; does nothing when not ringing. */
	public static synchronized void calleeRingingStop() {
		ringing = false;
		Ringtone r = ringtone;
		ringtone = null;
		if (r == null)
			return;
		try {
			r.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
