/*
 * Builds the call screen from stored preferences and wires its buttons and number field to the
 * engine's call agent. Status broadcasts from the engine come back through statusReceiver, which
 * shows the message for each status and, on an incoming call, the caller's number with ringing.
 * The receiver is registered in onCreate before the engine is started and unregistered in
 * onDestroy. Each action looks up the call agent again through getCallAgent rather than keeping
 * one.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fillytalk.app.R;
import com.selsafen.sip.CallAgent;
import com.selsafen.sip.IStatusCommand;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.sip.media.GenericAudio;
import com.selsafen.utils.Helper;

/**
 * The main screen: registers on start, shows the engine's statuses, and places, answers and ends
 * calls.
 */
public class MainActivity extends Activity {

	/**
	 * Static and set to the latest created instance in onCreate, so it refers to whichever
	 * MainActivity was created last, even after that one is destroyed.
	 */
	public static Context mContext;
	TextView statusText, callerText;
	EditText numberEdit;
	BroadcastReceiver statusReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity);
		mContext = this;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		statusText = findViewById(R.id.statusText);
		callerText = findViewById(R.id.callerText);
		numberEdit = findViewById(R.id.numberEdit);
		((TextView) findViewById(R.id.headerText)).setText(prefs.getString(StartActivity.HEADER_TEXT, ""));
		((TextView) findViewById(R.id.footerText)).setText(prefs.getString(StartActivity.FOOTER_TEXT, ""));
		// With no stored colour the layout keeps its own background; an unparsable string makes
		// Color.parseColor throw IllegalArgumentException, which is caught below with the same
		// result.
		String bgColor = prefs.getString(StartActivity.PREF_BGCOLOR, null);
		if (bgColor != null) {
			try {
				findViewById(R.id.mainLayout).setBackgroundColor(Color.parseColor(bgColor));
			} catch (IllegalArgumentException ex) {
			}
		}

		Button settingsButton = findViewById(R.id.settingsButton);
		// The settings button takes no space unless the stored flag is true; the flag defaults to
		// false.
		settingsButton.setVisibility(prefs.getBoolean(StartActivity.PREF_SETTINGS, false) ? View.VISIBLE : View.GONE);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, SettingsPreferenceActivity.class));
			}
		});
		findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimming means a field of only spaces counts as empty and places no call.
				String number = numberEdit.getText().toString().trim();
				if (!number.equals("")) {
					// The return value is ignored: the call is made to refresh
					// IS_CONNECTED_TO_WIFI and mparam for the network in use just before the call
					// is set up.
					Helper.checkNetworkStatus(MainActivity.this);
					getCallAgent().call(number);
				}
			}
		});
		findViewById(R.id.hangupButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hang-up and reject do nothing unless the agent reports an active call.
				if (getCallAgent().isActiveCall())
					getCallAgent().hangup();
			}
		});
		findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getCallAgent().isActiveCall()) {
					// Ringing started by the receiver on CallIncoming is stopped before the call
					// is taken.
					AudioControl.calleeRingingStop();
					Helper.checkNetworkStatus(MainActivity.this);
					getCallAgent().acceptIncoming();
				}
			}
		});
		findViewById(R.id.rejectButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (getCallAgent().isActiveCall())
					getCallAgent().rejectIncoming();
			}
		});
		((CheckBox) findViewById(R.id.muteCheck)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// isMute is true while the microphone is live
				GenericAudio.isMute = !isChecked;
			}
		});
		numberEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Only insertions during an active call count: count is the number of new characters,
			// so deleting sends nothing, and a pasted run of several digits goes out as one
			// string.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// digits typed during a call go out as DTMF
				if (count > 0 && getCallAgent() != null && getCallAgent().isActiveCall())
					getCallAgent().sendDTMF(s.subSequence(start, start + count).toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});

		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without a status extra is read as 0.
				int status = intent.getIntExtra("status", 0);
				// When getMsg gives null, the previous status text stays on screen while the
				// incoming-call check below still runs.
				String text = SettingsActivity.getMsg(status);
				if (text != null)
					statusText.setText(text);
				if (status == IStatusCommand.CallIncoming) {
					callerText.setText(CallAgent.incomming_Call_No);
					AudioControl.calleeRingingStart();
				}
			}
		};
		// Registering before init lets the screen receive statuses broadcast while the engine
		// starts and registers.
		registerReceiver(statusReceiver, new IntentFilter(SettingsActivity.MAIN_ACTIVITY_BRECEIVER));
		SipEngine.getInstance().init();
	}

	/**
	 * Reads the engine's current agent on each call; only the text watcher checks it for null.
	 */
	CallAgent getCallAgent() {
		return SipEngine.getInstance().getCallAgent();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(statusReceiver);
		super.onDestroy();
	}
}
