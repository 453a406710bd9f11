/*
 * Stand-in for the phone a person holds: runs the app from its launcher activity under
 * Robolectric (the host here) and takes the user's part as typed commands on standard input, one
 * a line. Started by start.sh through JUnit, never by the test run. See README.md.
 */
package com.selsafen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selsafen.ui2.SettingsActivity;
import com.selsafen.ui2.StartActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric and drives it from standard input, one command a line, on
 * whatever activity `Device` reports as current. After each command, and once at the start, it
 * lets 300 ms of real time pass and prints the screen: the app-id views or the preference list,
 * any unanswered permission request, a showing alert dialog, any new toast, the statuses the
 * receiver gathered, and the engine's foreground notification. A command that throws is printed
 * and the loop goes on. `quit` or the end of input destroys the activities and halts the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	final Device device = new Device();
	final List<Integer> statuses = new ArrayList<>();
	Toast lastToast = null;

	@Test
	public void run() throws Exception {
		Device.setNetwork("wifi".equals(System.getProperty("network", "data")));
		Device.setSim(System.getProperty("sim", "41001"));
		Device.setOpcodeServer(System.getProperty("opcode.server", "127.0.0.1:5002"));
		Device.startMicrophone();
		Device.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getIntExtra("status", 0));
			}
		}, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));

		open(null);
		device.idle(300);
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			System.out.println("> " + line);
			String[] w = line.split("\\s+", 3);
			try {
				if (w[0].equals("quit"))
					break;
				command(w);
			} catch (Exception ex) {
				System.out.println("error: " + ex);
			}
			device.idle(300);
			show();
		}
		device.quit();
	}

	/** Opens the app as tapping its icon does: its launch intent, with the named boolean extra set. */
	void open(String extra) {
		Intent start = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
		if (start == null)
			start = new Intent(Device.app(), StartActivity.class);
		if (extra != null)
			start.putExtra(extra, true);
		device.launch(StartActivity.class, start);
	}

	void command(String[] w) throws Exception {
		Activity activity = device.current();
		switch (w[0]) {
		case "type":
			((EditText) find(activity, w[1])).append(w.length > 2 ? w[2] : "");
			break;
		case "clear":
			((EditText) find(activity, w[1])).setText("");
			break;
		case "click":
			if (preferences(activity) != null)
				tap(preferences(activity).getView().findViewById(android.R.id.list), w[1]);
			else
				find(activity, w[1]).performClick();
			break;
		case "choose":
			tap(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), w.length > 2 ? w[1] + " " + w[2] : w[1]);
			break;
		case "check":
		case "uncheck":
			((CheckBox) find(activity, w[1])).setChecked(w[0].equals("check"));
			break;
		case "dialog":
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			dialog.getButton(w[1].equals("positive") ? DialogInterface.BUTTON_POSITIVE
					: DialogInterface.BUTTON_NEGATIVE).performClick();
			break;
		case "allow":
		case "deny":
			if (!device.answerPermissions(w[0].equals("allow")))
				System.out.println("no permission request");
			break;
		case "back":
			activity.onBackPressed();
			break;
		case "launch":
			// Tapping an app's icon on Android, with default launch flags, brings its open task to
			// the front; here `launch` only opens the app when no activity is on the stack.
			if (activity != null)
				System.out.println("the app is open: back first");
			else
				open(w.length > 1 ? w[1] : null);
			break;
		case "wait":
			device.idle((long) (Double.parseDouble(w[1]) * 1000));
			break;
		case "show":
			break;
		default:
			System.out.println("commands: type ID TEXT, clear ID, click ID, check ID, uncheck ID, "
					+ "choose ENTRY, dialog positive|negative, allow, deny, back, launch [EXTRA], wait SECONDS, show, quit");
		}
	}

	/** A tap on the list item that shows the preference with that key, or the choice with that text. */
	static void tap(ListView list, String keyOrText) {
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (keyOrText.equals(item instanceof Preference ? ((Preference) item).getKey() : item.toString())) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				return;
			}
		}
		throw new IllegalArgumentException("no item " + keyOrText);
	}

	static PreferenceFragment preferences(Activity activity) {
		Object fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
		return fragment instanceof PreferenceFragment ? (PreferenceFragment) fragment : null;
	}

	static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		View view = id == 0 ? null : activity.findViewById(id);
		if (view == null)
			throw new IllegalArgumentException("no view " + idName);
		return view;
	}

	void show() {
		Activity activity = device.current();
		System.out.println("screen: " + (activity == null ? "(none)" : activity.getClass().getSimpleName()));
		if (activity != null) {
			if (preferences(activity) != null) {
				PreferenceScreen screen = preferences(activity).getPreferenceScreen();
				for (int i = 0; i < screen.getPreferenceCount(); i++) {
					Preference p = screen.getPreference(i);
					System.out.println("  " + p.getKey() + ": " + p.getTitle() + " | " + p.getSummary());
				}
			} else {
				views(activity, activity.getWindow().getDecorView());
			}
		}
		if (device.pendingPermissions() != null)
			System.out.println("permissions asked (allow/deny): " + String.join(", ", device.pendingPermissions().requestedPermissions));
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog instanceof AlertDialog) {
			// a message, or the entries of a choice dialog
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("dialog: " + (((AlertDialog) dialog).getListView() == null ? alert.getMessage() : String.join(" | ", alert.getItems())));
		}
		// each new toast, though its text be the same as the last one's
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		lastToast = toast;
		synchronized (statuses) {
			for (int s : statuses)
				System.out.println("status: " + s + " " + SettingsActivity.getMsg(s));
			statuses.clear();
		}
		if (device.engine != null) {
			Notification n = shadowOf(device.engine).getLastForegroundNotification();
			if (n != null && !shadowOf(device.engine).isForegroundStopped())
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	static void views(Activity activity, View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
			String name = activity.getResources().getResourceEntryName(view.getId());
			if (view instanceof CheckBox)
				System.out.println("  " + name + ": [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] "
						+ ((CheckBox) view).getText());
			else if (view instanceof TextView)
				System.out.println("  " + name + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				views(activity, ((ViewGroup) view).getChildAt(i));
	}
}
