package com.selsafen.utils;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear during a call.
 */
public class ProximityServiceHelper {
	private static PowerManager.WakeLock proximityLock = null;

	public static void startService(Context context) {
		if (context == null)
			return;
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (proximityLock == null && powerManager != null
				&& powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
			proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "softphone:proximity");
		}
		if (proximityLock != null && !proximityLock.isHeld())
			proximityLock.acquire(60 * 60 * 1000L);
	}
}
