/*
 * Part of the host stand-in: Android parcels a broadcast's intent when it is sent, so a sender
 * may reuse and change its Intent at once, as SipEngine.statusChange does. Robolectric hands the
 * same object to receivers later, on the main looper; this shadow sends a copy, as Android does.
 */
package com.selsafen.host;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = "android.app.ContextImpl")
public class BroadcastCopy extends ShadowContextImpl {
	@Override
	@Implementation
	protected void sendBroadcast(Intent intent) {
		super.sendBroadcast(new Intent(intent));
	}
}
