/*
 * Robolectric tests that drive the app's screens through Device, which sets up each launched
 * activity and then runs pump to start the SipEngine service and any activities the app asked for.
 * Each test launches a screen, fills or clicks its views and then checks alert dialogs, toasts,
 * preference summaries, the database or static fields of SettingsActivity. prefs is the app's
 * default SharedPreferences, so values written here are what the app reads, and tests write them
 * before the launch or call that reads them. Some tests put a marker into a static field first, so
 * that a changed value shows that the app reached that step.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fillytalk.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.host.Device;
import com.selsafen.object.UserProfile;
import com.selsafen.utils.Helper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * JUnit builds a new instance for each test, so each test starts with an empty activity stack
	 * and no engine; the auto-login test replaces this field partway through.
	 */
	Device device = new Device();
	SharedPreferences prefs;

	@Before
	public void setUp() {
		prefs = PreferenceManager.getDefaultSharedPreferences(Device.app());
	}

	@After
	public void tearDown() {
		// Destroys the activities still on the stack, newest first, and halts the engine if pump
		// started one, so a test's screens and engine do not outlive it.
		device.quit();
	}

	@Test
	public void startScreenHasEveryViewTheCodeLooksUp() {
		StartActivity activity = device.launch(StartActivity.class, null);
		for (int id : new int[] { R.id.username, R.id.password, R.id.opTxt, R.id.dispName, R.id.autologin,
				R.id.showpassword, R.id.opButton })
			assertNotNull(activity.findViewById(id));
		// pump sets engine only when the app asked for a service of class SipEngine and none
		// exists yet, so a non-null value shows that StartActivity started it while it was being
		// set up.
		assertNotNull("SipEngine is started", device.engine);
	}

	@Test
	public void settingsScreenShowsSummaries() {
		Activity activity = device.launch(SettingsPreferenceActivity.class, null);
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
				.findFragmentById(android.R.id.content);
		String[] entries = activity.getResources().getStringArray(R.array.optimization_entries);
		// With fresh preferences the test expects the optimization summary to be entries[1], the
		// second entry.
		assertEquals(entries[1], fragment.findPreference("optimization").getSummary());
		for (String key : new String[] { "echo", "noise", "gaint" })
			assertEquals("Enabled", fragment.findPreference(key).getSummary());
		// The noise preference itself is never touched; the test expects its summary to change
		// after this commit and the setValue call below.
		prefs.edit().putBoolean("noise", false).commit();
		((ListPreference) fragment.findPreference("optimization")).setValue("3");
		assertEquals("Select Noise Suppressor", fragment.findPreference("noise").getSummary().toString());
		// The value "3" is expected to show entries[2], the third entry.
		assertEquals(entries[2], fragment.findPreference("optimization").getSummary());
	}

	@Test
	public void loginChecksCredentialsThenDisplayName() {
		StartActivity activity = device.launch(StartActivity.class, null);
		activity.findViewById(R.id.opButton).performClick();
		// The first click, with every field empty, must stop at the credentials check; after the
		// name and password are filled, the next check is for the display name.
		assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) activity.findViewById(R.id.username)).setText("alice");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		activity.findViewById(R.id.opButton).performClick();
		assertEquals("Please enter display Name !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void permissionsAreAskedWith106AndLoginGoesOnOnceGranted() {
		Device.setOpcodeServer("127.0.0.1:9"); // nothing answers: the login only has to go on
		// A marker value: if it is replaced with the opcode, the request for the opcode was made.
		SettingsActivity.fetch_opcode = "fetch_opcode";
		StartActivity activity = device.launch(StartActivity.class, null);
		((EditText) activity.findViewById(R.id.username)).setText("alice");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		((EditText) activity.findViewById(R.id.dispName)).setText("Alice");
		((EditText) activity.findViewById(R.id.opTxt)).setText("1234");
		activity.findViewById(R.id.opButton).performClick();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(106, request.requestCode);
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)));
		// The stored opcode is "310" followed by the typed "1234", and it is saved before any
		// permission is granted.
		assertEquals("3101234", prefs.getString(SettingsActivity.OPCODE, null));
		// The opcode request has not gone out yet while the permission request is unanswered.
		assertEquals("fetch_opcode", SettingsActivity.fetch_opcode);
		// Grants every requested permission, calls onRequestPermissionsResult with code 106 and a
		// GRANTED result for each, then pumps so that the login continues.
		device.answerPermissions(true);
		assertEquals("the opcode request went out", "3101234", SettingsActivity.fetch_opcode);
	}

	@Test
	public void profileChoosesOutboundServerByNetworkAndSim() {
		// The outbound pair and the dudata pair differ, so each assertion shows which pair the
		// profile took.
		prefs.edit().putString(SettingsActivity.OUTBOUND_HOST, "10.0.0.1").putString(SettingsActivity.OUTBOUND_PORT, "5070")
				.putString(SettingsActivity.PREF_DUDATA_HOST, "10.0.0.2").putString(SettingsActivity.PREF_DUDATA_PORT, "6000")
				.commit();
		Device.setNetwork(true);
		Device.setSim("41001");
		// Wifi with SIM "41001" uses the outbound server; getUserProfile also sets the static
		// REGISTER_FROM, which is read next.
		UserProfile profile = SettingsActivity.getUserProfile(Device.app());
		assertEquals("10.0.0.1:5070", profile.getOutBound() + ":" + profile.getOutBoundPort());
		assertEquals("REG_WIFI", SettingsActivity.REGISTER_FROM);
		Device.setNetwork(false);
		Device.setSim(SettingsActivity.ETHISLATDATA);
		profile = SettingsActivity.getUserProfile(Device.app());
		// On mobile data with the ETHISLATDATA operator, the outbound server is still used.
		assertEquals("10.0.0.1:5070", profile.getOutBound() + ":" + profile.getOutBoundPort());
		assertEquals(SettingsActivity.CONNECTED_TO_DATA, SettingsActivity.REGISTER_FROM);
		Device.setSim("41001");
		profile = SettingsActivity.getUserProfile(Device.app());
		// On mobile data with any other SIM, here "41001", the dudata server is used.
		assertEquals("10.0.0.2:6000", profile.getOutBound() + ":" + profile.getOutBoundPort());
		assertEquals(SettingsActivity.CONNECTED_TO_DATA, SettingsActivity.REGISTER_FROM);
	}

	@Test
	public void mediaModeFollowsTheStoredModeOfTheNetwork() {
		prefs.edit().putString(SettingsActivity.NETWORK_MODE_WIFI, "001:ccxxsp:16")
				.putString(SettingsActivity.NETWORK_MODE_DATA, "001:nnarsg:16").commit();
		Device.setNetwork(true);
		// Besides returning the network type, checkNetworkStatus is expected to set mparam to that
		// network's stored mode and to set IS_CONNECTED_TO_WIFI.
		assertEquals(SettingsActivity.CONNECTED_TO_WIFI, Helper.checkNetworkStatus(Device.app()));
		assertEquals("001:ccxxsp:16", SettingsActivity.mparam);
		assertTrue(SettingsActivity.IS_CONNECTED_TO_WIFI);
		Device.setNetwork(false);
		assertEquals(SettingsActivity.CONNECTED_TO_DATA, Helper.checkNetworkStatus(Device.app()));
		assertEquals("001:nnarsg:16", SettingsActivity.mparam);
		assertFalse(SettingsActivity.IS_CONNECTED_TO_WIFI);
	}

	void fillLogin(Activity activity) {
		((EditText) activity.findViewById(R.id.username)).setText("alice");
		((EditText) activity.findViewById(R.id.password)).setText("secret");
		((EditText) activity.findViewById(R.id.dispName)).setText("Alice");
		((EditText) activity.findViewById(R.id.opTxt)).setText("1234");
	}

	@Test
	public void loginWithoutNetworkSaysSo() {
		// The permissions are granted beforehand, so the click goes past the permission step and
		// reaches the network check.
		shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		// A null active network is how no connection looks to the app.
		shadowOf((ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StartActivity activity = device.launch(StartActivity.class, null);
		fillLogin(activity);
		activity.findViewById(R.id.opButton).performClick();
		assertEquals("Please Check your Internet Connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoLoginOpensTheMainScreenAndServerChangeFetchesAgain() {
		shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE);
		Device.setOpcodeServer("127.0.0.1:9");
		// The stored opcode keeps its "310" prefix; host and outbound port point at loopback port
		// 9, where nothing answers.
		prefs.edit().putString(StartActivity.OPCODE, "3101234").putString(StartActivity.PREF_USERNAME, "alice")
				.putString(StartActivity.PREF_PASSWORD, "secret").putString(StartActivity.PREF_DISP_NAME, "Alice").putString(StartActivity.PREF_HOST, "127.0.0.1")
				.putString(StartActivity.OUTBOUND_HOST, "127.0.0.1").putString(StartActivity.OUTBOUND_PORT, "9").commit();
		SettingsActivity.fetch_opcode = "fetch_opcode";
		// Launched with change_In_Server set, the screen is expected to fill in the stored login
		// without opening the main screen.
		StartActivity start = device.launch(StartActivity.class,
				new Intent(Device.app(), StartActivity.class).putExtra("change_In_Server", true));
		// The opcode field shows the stored "3101234" without its "310" prefix.
		assertEquals("1234", ((EditText) start.findViewById(R.id.opTxt)).getText().toString());
		// This runs the main looper and pump for 800 ms of real time, which gives the screen time
		// to press login by itself.
		device.idle(800);
		assertEquals("the login button was pressed", "3101234", SettingsActivity.fetch_opcode);
		device.quit();
		// AUTO_LOGIN is set only after the first device has quit, so the first launch above ran
		// without it.
		prefs.edit().putBoolean(StartActivity.AUTO_LOGIN, true).commit();
		device = new Device();
		device.launch(StartActivity.class, null);
		// pump launches whatever activity the app starts, so a StartActivity that opens
		// MainActivity leaves MainActivity on top.
		assertTrue(device.current() instanceof MainActivity);
	}

	@Test
	public void notifyStatusKeepsTheNumbersStatus() {
		device.launch(StartActivity.class, null);
		device.engine.notifyStatus("5551234", "busy");
		device.engine.notifyStatus("5551234", "online");
		// One row holding the later status shows that the second notifyStatus updated the number's
		// row rather than adding another.
		try (Cursor c = new CallLogHelper(Device.app()).getReadableDatabase()
				.rawQuery("SELECT status FROM phonebook WHERE number = ?", new String[] { "5551234" })) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("online", c.getString(0));
		}
	}
}
