package com.selsafen.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import com.selsafen.sip.media.Stun;
import com.selsafen.ui2.SettingsActivity;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Device, network and permission helpers shared by the screens, the SIP engine and the media.
 */
public class Helper {
	public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 106;
	private static final Random random = new SecureRandom();

	/**
	 * The first address of the device that is not loopback, IPv4 or IPv6 as asked, or "" when
	 * there is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (addr.isLoopbackAddress())
						continue;
					boolean isIPv4 = addr instanceof Inet4Address;
					if (useIPv4 && isIPv4)
						return addr.getHostAddress();
					if (!useIPv4 && !isIPv4) {
						String sAddr = addr.getHostAddress();
						int zone = sAddr.indexOf('%');
						return zone < 0 ? sAddr.toUpperCase() : sAddr.substring(0, zone).toUpperCase();
					}
				}
			}
		} catch (Exception ex) {
		}
		return "";
	}

	/** A random port from 10000 to 59999 for SIP and media. */
	public static int getRandomPortNumber() {
		return 10000 + random.nextInt(50000);
	}

	/** Keeps the app in English whatever the device language. */
	public static void globalLocale(Activity activity) {
		Locale locale = new Locale("en", "us");
		Locale.setDefault(locale);
		Configuration config = activity.getResources().getConfiguration();
		config.setLocale(locale);
		activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
	}

	/**
	 * True when contacts, microphone and phone state are all granted; else asks for the missing
	 * ones with request code 106 and returns false.
	 */
	public static boolean checkAndRequestPermissions(Context context, Activity activity) {
		String[] permissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_PHONE_STATE };
		List<String> listPermissionsNeeded = new ArrayList<String>();
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
				listPermissionsNeeded.add(permission);
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(activity,
					listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
					REQUEST_ID_MULTIPLE_PERMISSIONS);
			return false;
		}
		return true;
	}

	/** The SIM operator code (MCC+MNC), or "" when there is none. */
	public static String simOperatorNo(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tManager == null ? null : tManager.getSimOperator();
		return operator == null ? "" : operator;
	}

	/**
	 * The kind of the active network: CONNECTED_TO_WIFI, CONNECTED_TO_DATA or "none". Also sets
	 * IS_CONNECTED_TO_WIFI and mparam from the mode stored for that network.
	 */
	public static String checkNetworkStatus(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (activeNetwork == null || !activeNetwork.isConnected())
			return "none";
		if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			SettingsActivity.IS_CONNECTED_TO_WIFI = true;
			SettingsActivity.mparam = prefs.getString(SettingsActivity.NETWORK_MODE_WIFI, SettingsActivity.NETWORK_MODE_WIFI_MPARAM);
			return SettingsActivity.CONNECTED_TO_WIFI;
		}
		if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
			SettingsActivity.IS_CONNECTED_TO_WIFI = false;
			SettingsActivity.mparam = prefs.getString(SettingsActivity.NETWORK_MODE_DATA, SettingsActivity.NETWORK_MODE_DATA_MPARAM);
			return SettingsActivity.CONNECTED_TO_DATA;
		}
		return "none";
	}

	/** A STUN Binding Request: type, length 0, magic cookie and a random transaction id. */
	public static byte[] getStun() {
		return Stun.message(Stun.BINDING_REQUEST, 0);
	}
}
