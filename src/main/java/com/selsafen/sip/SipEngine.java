/*
 * Sticky Android service that owns the SIP stack. The constructor opens a SipProvider on the
 * device IP and a random port and attaches the MESSAGE listener. init configures the proxy,
 * registers, and creates the CallAgent and CallWatcher. Other classes reach the service through
 * the static instance set in onCreate. statusChange sends events to the UI as broadcasts, and
 * call-ending statuses schedule a REGISTER_SUCCESS 5 s later.
 */
package com.selsafen.sip;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;

import com.fillytalk.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.net.SubescribeAgent;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsActivity;
import com.selsafen.utils.Helper;

import java.util.Locale;

import org.zoolu.sip.address.SipURL;
import org.zoolu.sip.call.CallWatcher;
import org.zoolu.sip.provider.MethodId;
import org.zoolu.sip.provider.SipProvider;

public class SipEngine extends IntentService {

	public static String AUTO_LOGIN = "user_autologin";

	/**
	 * Static, so init can halt the previous agent before replacing it.
	 */
	public static RegisterAgent registerAgent = null;
	String className = SipEngine.class.getName();
	UserProfile userProfile = null;
	private SipProvider sipProvider = null;
	CallWatcher callWatcher = null;

	Handler handler = null;
	Cursor cursor = null;
	MessageSipListner messageListener = null;
	SubescribeAgent subescribeAgent = null;
	SubesribeSipListner subscribeListener = null;
	CallAgent callAgent = null;
	Intent broadcastIntent = null;
	NotificationManager notificationManager = null;
	Intent intent = null;
	/**
	 * Built with this during field initialisation, before onCreate runs.
	 */
	CallLogHelper callLog = new CallLogHelper(this);

	static SipEngine instance = null;

	public SipEngine() {
		super("SIPSERVICE");

		handler = new Handler();
		String local_ip = Helper.getIPAddress(true);

		if (local_ip == null || local_ip.equals("")) {
			local_ip = "127.0.0.1";
		}

		try {
			Locale.setDefault(new Locale("en", "us"));
		} catch (Exception ex) {
		}

		int local_port = Helper.getRandomPortNumber();
		sipProvider = new SipProvider(local_ip, local_port);

		messageListener = new MessageSipListner(this, sipProvider);
		// Only MESSAGE requests go to messageListener; INVITEs reach CallAgent through init's
		// CallWatcher.
		sipProvider.addSelectiveListener(new MethodId("MESSAGE"), messageListener);
	}

	public static SipEngine getInstance() {
		return instance;
	}

	/**
	 * For API levels below 26: builds an ongoing notification that opens MainActivity, with a
	 * chronometer on API 16 and later. Starts the foreground under id 12345 and posts that id.
	 * notificationManager is set in onCreate.
	 */
	public void appNotify(int id, String text) {
		Intent intent2 = new Intent(this, MainActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent2, 0);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(R.drawable.ic_launcher);
		builder.setOngoing(true);
		if (Build.VERSION.SDK_INT >= 16)
			builder.setUsesChronometer(true);
		builder.setContentIntent(pi);
		builder.setTicker(this.getResources().getString(R.string.app_name));
		builder.setContentText(text);
		builder.setContentTitle(this.getResources().getString(R.string.app_name));
		Notification notification = builder.getNotification();
		startForeground(12345, notification);
		notificationManager.notify(12345, builder.getNotification());
	}

	/**
	 * Creates a silent channel named after the app (creating an existing channel again has no
	 * effect), then starts the foreground with id 12345.
	 */
	@TargetApi(26)
	public void appNotifyOreo(String text) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		String channelId = getString(R.string.app_name);

		NotificationChannel notificationChannel = null;
		if (Build.VERSION.SDK_INT >= 26) {
			notificationChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT);
		}
		notificationChannel.setDescription(channelId);
		notificationChannel.setSound(null, null);
		notificationManager.createNotificationChannel(notificationChannel);
		startForeground(12345, new Notification.Builder(this, channelId)
				.setContentTitle(getString(R.string.app_name)).setContentText(text)
				.setTicker(this.getResources().getText(R.string.app_name))
				.setSmallIcon(R.drawable.ic_launcher).setPriority(Notification.PRIORITY_DEFAULT)
				.setUsesChronometer(true).build());
	}

	/**
	 * Removes the foreground state and the id 12345 notification from either notify method.
	 */
	public void clearNotify() {
		stopForeground(true);
	}

	/**
	 * Clears the outbound proxy so the MESSAGE goes straight to the fetch server; init sets it
	 * again.
	 */
	public void fetchOpcode(String destination) {
		sipProvider.setOutboundProxy(null);
		messageListener.sendIMMsg(destination, "opcode");

	}

	public CallAgent getCallAgent() {
		return callAgent;
	}

	public MessageSipListner getMessageAgent() {
		return messageListener;
	}

	public RegisterAgent getRegisterAgent() {
		return registerAgent;
	}

	public SubescribeAgent getSubescribeAgent() {
		return subescribeAgent;
	}

	public void halt() {
		if (sipProvider != null)
			sipProvider.halt();
		try {
			clearNotify();
		} catch (Exception ex) {
		}
	}

	/**
	 * Must run before getCallAgent returns non-null. Halts the previous watcher and register
	 * agent, then builds new ones bound to the reloaded profile.
	 */
	public void init() {
		userProfile = SettingsActivity.getUserProfile(getApplicationContext());

		if (userProfile.isOutBound()) {
			sipProvider.setOutboundProxy(new SipURL(userProfile.getOutBound(), userProfile.getOutBoundPort()));
		}

		if (callWatcher != null) {
			callWatcher.halt();
			callWatcher = null;
		}
		if (registerAgent != null)
			registerAgent.halt();

		sipProvider.setOutboundProxy(new SipURL(userProfile.getOutBound(), userProfile.getOutBoundPort()));
		registerAgent = new RegisterAgent(this, sipProvider);
		registerAgent.register();

		callAgent = new CallAgent(this, sipProvider);
		callWatcher = new CallWatcher(sipProvider, callAgent);

	}

	public void notifyStatus(String number, String status) {
		callLog.updatePhoneBookContact(number, status);
	}

	/**
	 * Sets the static instance and the one broadcastIntent that every statusChange reuses.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		broadcastIntent = new Intent(SettingsActivity.MAIN_ACTIVITY_BRECEIVER);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	/**
	 * Returns START_STICKY without calling super, so intents are not queued to onHandleIntent and
	 * the system restarts the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	/**
	 * Replaces the status extra on the shared Intent each time. For CallBye, CallClosed, callEnd
	 * and CallRefused, a thread waits 5 s and broadcasts REGISTER_SUCCESS; that broadcast
	 * schedules nothing further. An interrupt skips it. Example: onCallBye sends CallBye and then
	 * callEnd, so two follow-ups fire.
	 */
	public void statusChange(int Status) {

		broadcastIntent.putExtra("status", Status);

		sendBroadcast(broadcastIntent);
		if (Status == IStatusCommand.CallBye || Status == IStatusCommand.CallClosed ||
				Status == IStatusCommand.callEnd || Status == IStatusCommand.CallRefused) {
			Thread statusThread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
						statusChange(IStatusCommand.REGISTER_SUCCESS);
					} catch (InterruptedException ef) {
					}
				}

			};
			statusThread.start();
		}
	}
}
