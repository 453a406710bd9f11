/*
 * Holds process-wide static settings for the SIP client: preference key names, server defaults,
 * audio boost flags and a table from status codes to display texts. getUserProfile reads the
 * default SharedPreferences into a UserProfile, stores default ports when they are empty, and
 * picks the outbound server from the network type and SIM operator code. As a side effect it
 * overwrites the shared static fields TEMP_NEWCODE and REGISTER_FROM, so code that reads them sees
 * the result of the latest call. The activity itself only runs the framework's onCreate.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selsafen.object.UserProfile;
import com.selsafen.sip.IStatusCommand;
import com.selsafen.sip.media.AudioControl;
import com.selsafen.utils.Helper;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
	/**
	 * Operator codes compared with Helper.simOperatorNo in getUserProfile; a SIM matching either
	 * one is a listed operator, and that changes both the server choice and REGISTER_FROM.
	 */
	public static final String ETHISLATDATA = "42402";
	public static final String ETHISLATDATAA = "4242";
	public static String PREF_USERNAME = "userName_preference";
	public static String PREF_PASSWORD = "userName_password";
	public static String PREF_PORT = "userName_port";
	public static String OUTBOUND_HOST = "outbound_host";
	public static String OPCODE = "opcode";
	public static final String PREF_DUDATA_HOST = "PREF_DUDATA_IP";
	public static final String PREF_DUDATA_PORT = "PREF_DUDATA_PORT";

	public static String PREF_DISP_NAME = "display_name";
	public static String REALM = "realm";
	public static String OUTBOUND_PORT = "outbound_port";
	public static String app_Url = "https://backend.example/uniqueid?";
	public static String BALANCEURL = "balance_url";
	public static double volume_boost = 1.00;
	public static double spk_volume_boost = 1.00;
	public static boolean enable_mic_vol_boost = false;
	public static boolean enable_spk_vol_boost = false;
	public static String Enable_mic_Vol_Booster = "ena_vol_booster";
	public static String Enable_spk_Vol_Booster = "ena_spk_booster";
	public static String MIC_VOLUME = "mic_volume";
	public static String SPK_VOLUME = "spk_volume";
	public static Boolean LOG = false;

	public static Intent service = null;

	public static UserProfile userProfile;
	/**
	 * Both fetch addresses are host:port strings held in mutable static fields.
	 */
	public static String OPCODE_FETCH_IP_Backup = "203.0.113.20:5003";
	public static String fetch_opcode = "fetch_opcode";

	public static String OPCODE_FETCH_IP = "203.0.113.127:5002";
	public static String PREFIX = "310";
	public static String PREF_HOST = "user_host";
    /**
     * List of message keys and their status(string).
     */
    private static SparseArray<String> messageMap = new SparseArray<String>();
    /*
     * Static initializer maps message Ids to message strings.
     */
    static {
        // Several codes share a text (Timeout and TransTimeout both give Timeout, CallAccepted
        // and TransSuccessResponse give Connected); getMsg returns null for any code not listed.
        messageMap.put(IStatusCommand.REGISTER_SUCCESS, "Ready");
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
        messageMap.put(IStatusCommand.FORBIDDEN, "Forbidden");
    }

    /**
     * Returns message string for the status code.
     *
     * @param status Status code.
     * @return Message string.
     */
    public static String getMsg(int status) {
        return messageMap.get(status);
    }

    /** Shared AudioControl instance.
     */
    private static AudioControl audioControl = new AudioControl();

    /** Returns the AudioControl, creating it if needed.
     */
    public static AudioControl getAudioControl(){
    	// The field is already created when the class loads, so this branch runs only if the field
    	// is later set to null; otherwise every call returns the same instance.
    	if(audioControl == null)
    		audioControl = new AudioControl();
    	return audioControl;
    }

    /**
     * Uses the parent activity when this one is embedded in another, so a dialog is built on the
     * outermost activity rather than the embedded one.
     */
    public static Context getDialogContext(Activity activity) {
        Context context = null;

        if(activity.getParent() != null)
        	context = activity.getParent();
        else
        	context = activity;

        return context;
    }

    /**Retrieves the user data, storing default ports in the persistence storage when missing
     * @param context
     * @return - UserProfile profile
     */
    public static UserProfile getUserProfile(Context context){
    	// Username, password, display name and host are set before the try block, so they are
    	// filled even when a later step throws; the port and outbound fields then keep their
    	// UserProfile defaults.
    	UserProfile profile = new UserProfile();

    	String outIp;
    	String outPort;

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        profile.setUserName(settings.getString(PREF_USERNAME,""));
        profile.setPassword(settings.getString(PREF_PASSWORD,""));
        profile.setDisplayName(settings.getString(PREF_DISP_NAME,""));
        profile.setHost(settings.getString(PREF_HOST,""));
        try{

        // An empty or absent outbound port is stored as "345" and an empty local port as "5060"
        // before either value is read, and later reads through settings see the stored value.
        if("".equals(settings.getString(SettingsActivity.OUTBOUND_PORT, ""))){
    		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    		edit.putString(SettingsActivity.OUTBOUND_PORT, "345");
    		edit.commit();
    		edit.apply();
        }
        if("".equals(settings.getString(PREF_PORT, ""))){
    		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
    		edit.putString(PREF_PORT, "5060");
    		edit.commit();
    		edit.apply();
        }
        // A stored non-numeric port makes parseInt throw, and the catch below returns the profile
        // with only the four fields above set.
        profile.setPort(Integer.parseInt(settings.getString(PREF_PORT,"5060")));

        // TEMP_NEWCODE is replaced with the operator code on every call.
        String simOperator = Helper.simOperatorNo(context);
        TEMP_NEWCODE = simOperator;
        String network = Helper.checkNetworkStatus(context);

        // Mobile data on a SIM other than the listed operators may use a separate outbound server
        if(network.equals(CONNECTED_TO_DATA)&&(!simOperator.equals(ETHISLATDATA) && !simOperator.equals(ETHISLATDATAA))){
        	// On mobile data with an unlisted SIM, the separate data host is used only if its key
        	// exists; otherwise the regular outbound host and port are used. Both branches set
        	// REGISTER_FROM to the data value, so only the server differs.
        	if(settings.getString(PREF_DUDATA_HOST, null) == null)
        	{	
        		outIp = settings.getString(OUTBOUND_HOST,"");
        		// The outbound port was filled with "345" above when it was empty, so the "2005"
        		// fallback is used only if that write did not take effect.
        		outPort = settings.getString(OUTBOUND_PORT,"2005");
        		REGISTER_FROM = CONNECTED_TO_DATA;
        	}else
        	{
        		outIp = settings.getString(PREF_DUDATA_HOST,"");
        		outPort = settings.getString(PREF_DUDATA_PORT,"2005");
        		REGISTER_FROM = CONNECTED_TO_DATA;
        	}
        	
        }else{
	        outIp = settings.getString(OUTBOUND_HOST,"");
	        outPort = settings.getString(OUTBOUND_PORT,"2005");
	        // Reached when not on mobile data or when the SIM is a listed operator. For example,
	        // network "wifi" with any SIM gives "REG_WIFI"; "mobileData" with a listed SIM gives
	        // the data value; no network with an unlisted SIM gives "REG_WIFI".
	        if(network.equals(CONNECTED_TO_WIFI)||(!simOperator.equals(ETHISLATDATA) && !simOperator.equals(ETHISLATDATAA))){
	        	REGISTER_FROM = "REG_WIFI";
		        
		     }else
		     {
		       REGISTER_FROM = CONNECTED_TO_DATA;
		     }
        }

        // Runs after the server choice, so a non-numeric outPort makes parseInt throw before the
        // host, op code and realm are set.
        profile.setOutBoundPort(Integer.parseInt(outPort));
        profile.setOutBound(outIp);
        profile.setOpCode(settings.getString(OPCODE,""));
        profile.setRealm(settings.getString(REALM,""));
        // This is the boolean overload of setOutBound, separate from the String host set two lines
        // above, and it is reached only when no earlier step threw.
        profile.setOutBound(true);
       }catch (Exception e){
       }
		return profile;
    }

    public static String MAIN_ACTIVITY_BRECEIVER ="com.vays.broadcast.main";
    public static String USERAGENT = "softphone-a";
    public static String isVAD = "isvadfrom_oms";
    public static  String PREF_OMS_UDP_NEW_PORT_COUNT = "oms_udp_count";
    public static  String TEMP_NEWCODE ="na";

	/**
	 * Starts as "REG_WIFI" and is overwritten by each getUserProfile call with either "REG_WIFI"
	 * or the CONNECTED_TO_DATA value.
	 */
	public static  String REGISTER_FROM = "REG_WIFI";    
    public static  String CONNECTED_TO_WIFI = "wifi";          
    public static  Boolean IS_CONNECTED_TO_WIFI = true;
    public static  String CONNECTED_TO_DATA = "mobileData";
    public static  String rtp_rand_mod1="rtp_rand_mod1";
    public static  String rtp_rand_mod2="rtp_rand_mod2";
    public static  String rtp_fixed = "rtp_fixed";
    public static  String PREF_TCP_PTIME_FROM_OMS="tcp_ptime";
    public static  String PREF_OMS_TCP_SOCk_INCREMENT="tcp_sock_inc";
    public static  String PREF_OMS_TCP_NEW_PORT_COUNT = "oms_tcp_count";
    public static  int LocalTCpPtime = 9;
	public static  String mparam="001:nnrrsg:16";
	public static  String NETWORK_MODE_WIFI="wifi-mode";
	public static  String NETWORK_MODE_DATA="data-mode";
	public static  String NETWORK_MODE_WIFI_MPARAM="ccstxx:16";
	public static  String NETWORK_MODE_DATA_MPARAM="nnrrsg:16";
	public static  String isSTUN="isstunfrom_oms";
	public static  String PREF_SPLIT_AUDIO="split_record";
	public static ArrayList<String> ptimelist = new ArrayList<String>();


    /**
     * No content view is set; the class is used through its static members.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
