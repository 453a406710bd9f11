/*
 * Stand-in for the Android device and system that host the app, for Robolectric runs (the
 * launcher and the tests). Robolectric only records an app's startService and startActivity, and
 * its microphone returns at once: this class does what the system would do and no more. It creates
 * a started SipEngine (create, then onStartCommand), launches started activities and destroys
 * finished ones, answers the permission dialog, sets the network and SIM, gives the microphone a
 * paced signal (160 samples every 20 ms), and runs the main looper in real time.
 */
package com.selsafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.SettingsActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Device {
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	public SipEngine engine;
	private Object answered;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Wifi or mobile data as the active, connected network. */
	public static void setNetwork(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	public static void setSim(String operator) {
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
	}

	/** Points the app's fixed opcode servers at the stub one. */
	public static void setOpcodeServer(String hostPort) {
		SettingsActivity.OPCODE_FETCH_IP = hostPort;
		SettingsActivity.OPCODE_FETCH_IP_Backup = hostPort;
	}

	/** A 400 Hz tone, delivered in real time: each read waits for the samples to be "spoken". */
	public static void startMicrophone() {
		// one source for all reads: Robolectric asks the provider again at every read
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			long next = 0, sample = 0;

			@Override
			public synchronized int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				long now = System.nanoTime();
				if (next == 0 || next < now - 200_000_000L)
					next = now;
				long wait = next - now;
				if (wait > 0) {
					try {
						Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
					} catch (InterruptedException e) {
						return 0;
					}
				}
				next += size * 125_000L; // 8000 samples a second
				for (int i = 0; i < size; i++, sample++)
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 400 * sample / 8000.0));
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(audioRecord -> source);
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause();
		stack.add(controller);
		controller.setup();
		pump();
		return controller.get();
	}

	/** What the system does with the app's requests: services, activities, finishing. */
	public void pump() {
		boolean changed = true;
		while (changed) {
			changed = false;
			Intent service = shadowOf(app()).getNextStartedService();
			if (service != null && engine == null && service.getComponent() != null
					&& service.getComponent().getClassName().equals(SipEngine.class.getName())) {
				engine = Robolectric.buildService(SipEngine.class, service).create().startCommand(0, 1).get();
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					ActivityController<? extends Activity> c = stack.remove(i);
					c.pause().stop().destroy();
					changed = true;
				}
			}
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				try {
					launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				changed = true;
			} else if (!stack.isEmpty() && changed) {
				stack.get(stack.size() - 1).resume();
			}
		}
	}

	/** Lets the given real time pass, running the main looper and the system's part. */
	public void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			pump();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
		pump();
	}

	/** The permission dialog on screen: what the current screen asked for and is not answered. */
	public ShadowActivity.PermissionsRequest pendingPermissions() {
		ShadowActivity.PermissionsRequest request = current() == null ? null : shadowOf(current()).getLastRequestedPermission();
		return request == answered ? null : request;
	}

	/** The permission dialog: the user allows or denies what the current screen asked for. */
	public boolean answerPermissions(boolean allow) {
		Activity activity = current();
		ShadowActivity.PermissionsRequest request = pendingPermissions();
		if (request == null)
			return false;
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++)
			results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		if (allow)
			shadowOf(app()).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		pump();
		return true;
	}

	public void quit() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.remove(i);
			c.pause().stop().destroy();
		}
		if (engine != null)
			engine.halt();
	}
}
