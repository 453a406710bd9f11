/*
 * A PreferenceActivity that shows the settings defined in R.xml.setting_preference through the
 * nested PrefsFragment, plus static helpers. getUserProfile fills any empty port in the default
 * SharedPreferences and then builds a UserProfile straight from the stored values, with no network
 * or SIM check. PrefsFragment keeps the summaries of the optimization list and the echo, noise and
 * gain checkboxes in step with the stored values. It refreshes once on creation and again on every
 * preference change while it is resumed, because it registers its listener in onResume and removes
 * it in onPause. onCreate also records the activity in the static currentActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.fillytalk.app.R;
import com.selsafen.object.UserProfile;
import com.selsafen.sip.IStatusCommand;
import com.selsafen.sip.media.AudioControl;

/**
 * Preference screen hosting PrefsFragment, plus static helpers that mirror SettingsActivity but
 * give different texts for REGISTER_SUCCESS and FORBIDDEN.
 */
public class SettingsPreferenceActivity extends PreferenceActivity  {
	/**
	 * These key strings match those in SettingsActivity, so both classes read and write the same
	 * stored values.
	 */
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_PORT = "userName_port";
	/**
	 * Keys of the three checkboxes; displayUpdatedValue treats an absent value as true.
	 */
	public static String PREF_ECHO = "echo";
	public static String PREF_NOISE = "noise";
	public static String PREF_GAINT = "gaint";
	/**
     * List of message keys and their status(string).
     */
    private static SparseArray<String> messageMap = new SparseArray<String>();

    /*
     * Static initializer maps message Ids to message strings.
     */
    static {
        messageMap.put(IStatusCommand.REGISTER_SUCCESS, "Registered");
        messageMap.put(IStatusCommand.REGISTER_FAIL, "Offline");
        messageMap.put(IStatusCommand.CallAccepted, "Connected");
        messageMap.put(IStatusCommand.CallRefused, "Refused");
        messageMap.put(IStatusCommand.CallRinging, "Ringing");
        messageMap.put(IStatusCommand.CallBye, "Bye");
        messageMap.put(IStatusCommand.callEnd, "Disconnected");
        messageMap.put(IStatusCommand.Timeout, "Timeout");
        messageMap.put(IStatusCommand.TransTimeout, "Timeout");
        messageMap.put(IStatusCommand.TransSuccessResponse, "Connected");
        messageMap.put(IStatusCommand.Invite, "Trying...");
        messageMap.put(IStatusCommand.CallIncoming, "Incoming call...");
        messageMap.put(IStatusCommand.CallClosed, "Call terminated...");
        messageMap.put(IStatusCommand.CallProgress, "Ringing...");
        //4xx error
        messageMap.put(IStatusCommand.FORBIDDEN, "Password Wrong");
    }

    /**
     * Returns message string for the status code.
     *
     * @param status Status code.
     * @return Message string.
     */
    public static String getMsg(int status) {
        // Returns null for any code not put in the map above.
        return messageMap.get(status);
    }

    /** Shared AudioControl instance.
     */
    private static AudioControl audioControl = new AudioControl();

    /** Returns the AudioControl, creating it if needed.
     */
    public static AudioControl getAudioControl(){
    	// Because the field is initialized when the class loads, this normally returns that same
    	// instance.
    	if(audioControl == null)
    		audioControl = new AudioControl();
    	return audioControl;
    }

    /**
     * Returns the parent activity when there is one, otherwise the activity passed in.
     */
    public static Context getDialogContext(Activity activity) {
    	Context context = null;

        if(activity.getParent() != null)
        	context = activity.getParent();
        else
        	context = activity;

        return context;
    }

	public static UserProfile userProfile;

	/**
	 * Holds the most recently created instance, set in onCreate.
	 */
	static Activity currentActivity;
    public static String SIP_ENGINE_BRECEIVER = "com.vays.broadcast.sipengine";
    public static String MAIN_ACTIVITY_BRECEIVER ="com.vays.broadcast.main";    
	public static String OUTBOUND_HOST = "outbound_host";
	public static String OPCODE = "opcode";
	public static String PREF_DISP_NAME = "display_name";
	public static String REALM = "realm";
	public static String OUTBOUND_PORT = "outbound_port";
	public static String AUTO_LOGIN ="user_autologin";
	/**
	 * displayUpdatedValue maps a stored value v to entry v-1, so the list's entry values are
	 * expected to be "1", "2" and so on, in entry order.
	 */
	static String PREF_OPTIMIZATION = "optimization";
	public static String PREF_HOST = "user_host";

	/**Retrieves the user data, storing default ports in the persistence storage when missing
     * @param context
     * @return - UserProfile profile
     */
    public static UserProfile getUserProfile(Context context){
    	// Unlike SettingsActivity, the parses below are not inside a try, so a stored non-numeric
    	// port makes this method throw NumberFormatException to its caller.
    	UserProfile profile = new UserProfile();
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Only an empty port gets its default; a stored port is kept, as in SettingsActivity.
        if("".equals(settings.getString(SettingsPreferenceActivity.OUTBOUND_PORT, "")) || "".equals(settings.getString(PREF_PORT, ""))){
    		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    		if ("".equals(settings.getString(PREF_PORT, "")))
    			edit.putString(PREF_PORT, "5060");
    		if ("".equals(settings.getString(SettingsPreferenceActivity.OUTBOUND_PORT, "")))
    			edit.putString(SettingsPreferenceActivity.OUTBOUND_PORT, "345");
    		edit.commit();
    		edit.apply();
    		}
        
        profile.setUserName(settings.getString(PREF_USERNAME,""));
        profile.setPassword(settings.getString(PREF_PASSWORD,""));
        profile.setHost(settings.getString(PREF_HOST,""));
        profile.setDisplayName(settings.getString(PREF_DISP_NAME,""));
        profile.setPort(Integer.parseInt(settings.getString(PREF_PORT,"5060")));
        // The outbound host and port are taken as stored; REGISTER_FROM and TEMP_NEWCODE are not
        // touched here.
        profile.setOutBound(settings.getString(OUTBOUND_HOST,""));
        profile.setOutBoundPort(Integer.parseInt(settings.getString(OUTBOUND_PORT,"345")));
        profile.setOpCode(settings.getString(OPCODE,""));
        profile.setRealm(settings.getString(REALM,""));
        profile.setOutBound(true);
		return profile;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Replacing android.R.id.content makes the fragment the whole content of the screen.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
		currentActivity = this;
	}

	public static class PrefsFragment extends PreferenceFragment
	    	implements SharedPreferences.OnSharedPreferenceChangeListener
	    {
		 @Override
		 public void onCreate(Bundle savedInstanceState) {
		     super.onCreate(savedInstanceState);
		     addPreferencesFromResource(R.xml.setting_preference);
		
		     final ListPreference listPreference = (ListPreference) findPreference(PREF_OPTIMIZATION);
		     // Shows the label of the chosen entry as the summary. With entry values {"1","2","3"}
		     // and newValue "3", the loop stops at index 2 and the third label is shown; if
		     // nothing matches, index stays 0 and the first label is shown. Returning true lets
		     // the new value be saved.
		     listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		            @Override
		            public boolean onPreferenceChange(Preference preference, Object newValue) {
		            	// Get the selection entry value selected
		
		                	ListPreference lp = (ListPreference) preference;
		                	int index = 0;
		                	for(int indx=0; indx < lp.getEntryValues().length; indx++){
		                		if(lp.getEntryValues()[indx].equals(newValue.toString())){
		                			index = indx;
		                			break;
		                		}
		                	}
		               preference.setSummary(lp.getEntries()[index]);
		               return true;
		           }
		       });
		     // Fills the summaries once here, because the change listener is registered only
		     // later, in onResume.
		     displayUpdatedValue(getPreferenceScreen().getSharedPreferences());
	     }
		
		 @Override
		 public void onPause() {
		     // Paired with the registration in onResume, so the fragment hears changes only while
		     // it is resumed.
		     getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	         super.onPause();
		 }

		 @Override
		 public void onResume() {
             getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
             super.onResume();
         }
		
		 @Override
		 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			 // Any changed key refreshes every summary, not only the one that changed.
			 displayUpdatedValue(sharedPreferences);
		 }
		
		 private void displayUpdatedValue(SharedPreferences sharedPreferences) {

			 // Skips the refresh when the fragment is not attached to an activity.
			 if (!isAdded()) return;

	         ListPreference listPref = (ListPreference) findPreference(PREF_OPTIMIZATION);
	         // When nothing is stored, "2" is saved and entries[1] is shown. Saving can fire
	         // onSharedPreferenceChanged, which re-enters this method once and takes the else
	         // branch. Otherwise a value of "3" shows entries[2]; a value that is not a number
	         // from 1 to the entry count makes parseInt or the array index throw.
	         if(listPref.getValue() == null){
	        	 listPref.setValue("2");
	        	 listPref.setSummary(listPref.getEntries()[1]);
	         }else{
	        	 listPref.setSummary(listPref.getEntries()[Integer.parseInt(listPref.getValue())-1]);
	         }
	         
	         CheckBoxPreference echoPref = (CheckBoxPreference)findPreference(PREF_ECHO);
	         CheckBoxPreference noisePref = (CheckBoxPreference)findPreference(PREF_NOISE);
	         CheckBoxPreference gainPref = (CheckBoxPreference)findPreference(PREF_GAINT);

	         // Each checkbox follows the same rule: a true or absent stored value checks it and
	         // shows "Enabled", and false unchecks it and shows a prompt naming the effect.
	         if(sharedPreferences.getBoolean(PREF_ECHO, true)){
	        	 echoPref.setChecked(true);
	        	 echoPref.setSummary("Enabled");
	         }else{
	        	 echoPref.setChecked(false);
	        	 echoPref.setSummary("Select AcousticEchoCanceler");
	         }
	         
	         if(sharedPreferences.getBoolean(PREF_NOISE, true)){
	        	 noisePref.setChecked(true);
	        	 noisePref.setSummary("Enabled");
	         }else{
	        	 noisePref.setChecked(false);
	        	 noisePref.setSummary("Select Noise Suppressor");
	         }
	
	         if(sharedPreferences.getBoolean(PREF_GAINT, true)){
	        	 gainPref.setChecked(true);
	        	 gainPref.setSummary("Enabled");
	         }else{
	        	 gainPref.setChecked(false);
	        	 gainPref.setSummary("Select AutomaticGainControl");
	         }      
	     }
	 }
}
