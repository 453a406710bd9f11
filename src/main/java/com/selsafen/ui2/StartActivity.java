/*
 * Login screen for a SIP calling app: it collects an opcode, username, password and display name,
 * and stores them in the default shared preferences. It then asks the SipEngine service to fetch
 * settings for that opcode. The SipTransReceiver callbacks receive the outcome. On success, the
 * server's reply headers and a JSON options blob are written into preferences and MainActivity is
 * opened; on failure or timeout, a toast is shown. onCreate restores saved values and app
 * metadata, and may skip the screen through auto-login. Several static fields hold state shared
 * between the UI code and the callbacks.
 */
package com.selsafen.ui2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.fillytalk.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.Helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;
import org.zoolu.sip.message.Message;
import org.zoolu.sip.transaction.TransactionClient;

public class StartActivity extends Activity implements SipTransReceiver {

    /**
     * Application context set in onCreate; the transaction callbacks use it to show toasts without
     * needing the activity instance.
     */
    public static Context startActivity;
    /**
     * Static handle to the live instance, set in onCreate, so the transaction callbacks can reach
     * progressDialog, runOnUiThread and finish on this activity.
     */
    public static StartActivity thisStartActivity;
    /**
     * ptimeString holds the raw ptime header from the last successful reply, and the UI-thread
     * block of onTransSuccessResponse parses it as JSON.
     */
    public static String GCM_AND_URl = "gcm_and_url", ptimeString = null;
    private static final String TAG = "StartActivity";
    /**
     * Preference keys shared with other screens; callers depend on these exact strings, so
     * renaming one orphans values already saved on devices.
     */
    public static String PREF_HOST="user_host",PREF_PORT="userName_port",OUTBOUND_HOST="outbound_host",
            OUTBOUND_PORT="outbound_port",FOOTER_TEXT="footer_text",HEADER_TEXT="header_text",
            AUTO_LOGIN="user_autologin",REGISTRATION_ID="regid",
            GCM_Version_Update="gcmversionupdate",SWITCH_TYPE="switch_type",BALANCEURL="balance_url",
            OPCODE = "opcode",
            SERVICE_ID="service_id",
            PREF_USERNAME = "userName_preference",
            PREF_PASSWORD = "userName_password",
            PREF_SEMIPLATINUM = "semiplatinum",
            PREF_BGCOLOR = "bgColor",
            PREF_SETTINGS = "settings",
            PREF_VERSIONCODE = "version_code",
            ALERT="aleart",PREF_DISP_NAME = "display_name";
    SharedPreferences prefs  = null;
    String host = null;
    /**
     * Current opcode and credentials, shared between submit, onRequestPermissionsResult and
     * onTransSuccessResponse; the success callback writes them back to preferences, so they must
     * be set before the fetch starts.
     */
    public static String opcodeVal  = null,user = null,pass=null,dispName = null;
    boolean autoLoginEnabled = false;
    private CheckBox auto_login = null;
    /**
     * Preference key for a version marker: onCreate treats "2" as turning auto-login off, and a
     * successful fetch writes "3".
     */
    public static String storeupdate = "storeupdate_signed_app";
    CallLogHelper callLogHelper;
    /**
     * semiPlatinumOp is filled from app metadata when the build is marked platinum and then
     * replaces whatever the user types as the opcode.
     */
    String semiPlatinumOp = null,brand=null;
    ProgressDialog progressDialog;
    EditText usernameEdit,passwordEdit,opTxt,dispNameEdit;
    Button opButton;
    String registrationId = null;
    private CheckBox showpassword=null;
    String opcodeText;
    /**
     * Pending delayed click, kept with its handler so onPause can cancel it.
     */
    Runnable clickRunnable;
    Handler handler;

    /**
     * Unused helper that simply closes the activity.
     */
    private void finishscreen() {
        finish();
    }

    // Fetches the opcode only when the installed package name matches the expected one
    private void getOpCode(String fetch_opcode) {
        // Editor for the default preferences, used only in the mismatch branch to turn auto-login
        // off.
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(thisStartActivity).edit();
        // appInfo is filled in onCreate, so this must run after onCreate has loaded the package
        // metadata.
        if (appInfo.packageName.equals(getResources().getString(R.string.package_name))) {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The fetch is attempted only with a connected and available active network; otherwise
            // the dialog opened by submit is closed and a toast explains why.
            if (activeNetwork != null && activeNetwork.isConnected()&& activeNetwork.isAvailable()) {
                // Stores the opcode in SettingsActivity before the engine call so other screens
                // can see which opcode is being fetched.
                SettingsActivity.fetch_opcode = fetch_opcode;
                SipEngine.getInstance().fetchOpcode(fetch_opcode);
            } else{
                // Without this, the loading dialog shown by submit would stay on screen, because
                // no transaction callback will arrive to dismiss it.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(),"Please Check your Internet Connection",Toast.LENGTH_SHORT).show();
            }
        }else{
            // If the installed package name differs from the package_name resource, no fetch is
            // made and auto-login is turned off, so the next launch also stops at this screen.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(),"Copyright Infrigement !",Toast.LENGTH_SHORT).show();
            prefs.putBoolean(AUTO_LOGIN, false);
            prefs.commit();
            prefs.apply();
        }
    }

    /**
     * Package info with metadata, loaded in onCreate and read later by getOpCode.
     */
    ApplicationInfo appInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);
        // Permits every operation on the main thread, including network and disk access that would
        // otherwise be flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Starts the SipEngine service early and keeps its intent in SettingsActivity; getOpCode
        // later relies on SipEngine.getInstance().
        SettingsActivity.service = new Intent(StartActivity.this, SipEngine.class);
        startService(SettingsActivity.service);
        startActivity = getApplicationContext();
        thisStartActivity = this;
        // Applies the app-wide locale before any text is read or shown.
        Helper.globalLocale(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        host = prefs.getString(PREF_HOST, null);
        opcodeVal = prefs.getString(OPCODE, null);
        registrationId = prefs.getString(REGISTRATION_ID, null);
        showpassword = findViewById(R.id.showpassword);
        // Defaults to "1" when the key has never been written.
        String versionReferral = prefs.getString(storeupdate,"1");
        // These extras ask the screen to repeat the opcode fetch automatically; see the delayed
        // click near the end of this method.
        boolean changeInServer = getIntent().getBooleanExtra("change_In_Server", false);
        boolean Request_Timeout = getIntent().getBooleanExtra("Request_Timeout", false);
        
        usernameEdit = findViewById(R.id.username);
        passwordEdit = findViewById(R.id.password);
        auto_login = findViewById(R.id.autologin);
        opButton = findViewById(R.id.opButton);
        opTxt = findViewById(R.id.opTxt);
        dispNameEdit = findViewById(R.id.dispName);
        SettingsActivity.enable_mic_vol_boost=prefs.getBoolean(SettingsActivity.Enable_mic_Vol_Booster, false);
        SettingsActivity.enable_spk_vol_boost=prefs.getBoolean(SettingsActivity.Enable_spk_Vol_Booster, false);
        // Turns the stored percentage string into a gain factor, value/1000+1; for example, the
        // default "100" gives 100/1000+1 = 1.1.
        SettingsActivity.volume_boost=(Double.parseDouble(prefs.getString(SettingsActivity.MIC_VOLUME, "100")))/1000+1;
        // Same conversion for the speaker gain: a stored "250" gives 250/1000+1 = 1.25.
        SettingsActivity.spk_volume_boost=(Double.parseDouble(prefs.getString(SettingsActivity.SPK_VOLUME, "100")))/1000+1;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        autoLoginEnabled = pref.getBoolean(AUTO_LOGIN, false);
        user  = pref.getString(PREF_USERNAME, "");
        pass   = pref.getString(PREF_PASSWORD, "");
        dispName   = pref.getString(PREF_DISP_NAME, "");
        callLogHelper = new CallLogHelper(this);

        // Saves the checkbox state right away, so the choice persists even if the user never
        // submits.
        auto_login.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this).edit();

                if (isChecked) {
                    prefs.putBoolean(AUTO_LOGIN, true);
                    prefs.commit();
                    prefs.apply();
                } else {
                    prefs.putBoolean(AUTO_LOGIN, false);
                    prefs.commit();
                    prefs.apply();
                }
            }
        });
        showpassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If it is checked then show password else hide
                // password
                if (isChecked) {
                    // The visible-password variation shows the text while keeping the plain text
                    // class.
                    passwordEdit
                            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordEdit
                            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
        // Reads the build's manifest metadata (bgColor, platinum, brand, settings) and mirrors it
        // into preferences; only a missing package is caught here.
        try {
            appInfo = getApplicationContext().getPackageManager().getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            String bgColor = appInfo.metaData.get("bgColor").toString();
            String platinum = appInfo.metaData.get("platinum").toString().trim();
            brand = appInfo.metaData.getString("brand").toString();
            String settings = appInfo.metaData.get("settings").toString().trim();
            
            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
            // Only the exact string "true" enables platinum mode, which also loads the fixed
            // opcode from the "op" metadata key.
            if (platinum.equals("true")) {
                semiPlatinumOp = appInfo.metaData.get("op").toString();
                prefs.putBoolean(PREF_SEMIPLATINUM,true);
                prefs.commit();
                prefs.apply();
            } else {
                prefs.putBoolean(PREF_SEMIPLATINUM,false);
                prefs.commit();
                prefs.apply();
            }
            // A literal "null" string counts as no colour, and a null value is stored instead.
            if(bgColor != null && !bgColor.equals("null")){
                prefs.putString(PREF_BGCOLOR,bgColor);
                prefs.commit();
                prefs.apply();
            } else {
                prefs.putString(PREF_BGCOLOR,null);
                prefs.commit();
                prefs.apply();
            }
            
            // With a fixed opcode from metadata the opcode field is hidden, because submit ignores
            // it in that case.
            if(semiPlatinumOp != null){
                opTxt.setVisibility(View.GONE);
            } 
            if(settings.equals("true")){
                prefs.putBoolean(PREF_SETTINGS,true);
                prefs.commit();
                prefs.apply();
            } else {
                prefs.putBoolean(PREF_SETTINGS,false);
                prefs.commit();
                prefs.apply();
            }
        } catch (PackageManager.NameNotFoundException pNameNotFoundExcep) {
            pNameNotFoundExcep.printStackTrace();
        }
        // A stored marker of "2" forces the form to show even when auto-login was saved.
        if (versionReferral.equals("2")) {
            autoLoginEnabled = false;
        }
        // Auto-login needs both the saved flag and a saved opcode; when Helper reports the
        // permissions as granted, the form is skipped and MainActivity opens.
        if (autoLoginEnabled && opcodeVal != null) {
            if(Helper.checkAndRequestPermissions(startActivity, thisStartActivity)){
                thisStartActivity.finish();
                thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
            }
        }
        if (opcodeVal != null){
            dispNameEdit.setText(dispName);
            // submit stores the opcode with SettingsActivity.PREFIX in front; this shows the saved
            // value without its first three characters, and a saved opcode shorter than three
            // characters would throw here.
            opTxt.setText(opcodeVal.substring(3,opcodeVal.length()));
            usernameEdit.setText(user);
            passwordEdit.setText(pass);
        }
        // When the caller asks for a refetch, the submit button is clicked after 700 ms, which
        // runs submit with the fields filled in above.
        if (changeInServer || Request_Timeout){
            handler = new Handler();
            clickRunnable = new Runnable() {
                @Override
                public void run() {
                    // run auto fetch
                    opButton.performClick();
                }
            };
            // call runnable in 700 milli sec
            handler.postDelayed(clickRunnable,700);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the database helper opened in onCreate; the dialog is dismissed so it is not
        // left attached to a destroyed window.
        callLogHelper.close();
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Cancels a pending auto-click so submit does not run while the screen is in the
        // background.
        if(handler != null){
            handler.removeCallbacks(clickRunnable);
        }
        super.onPause();
    }

    /**
     * 36 allowed characters: ten digits and 26 lowercase letters.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Builds a string of the requested length by picking each character uniformly from
     * ALLOWED_CHARACTERS; a size of 0 gives an empty string, and 8 gives eight characters such as
     * digits mixed with letters.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new Random();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;i++)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request code used by Helper is handled; results for other codes are ignored.
        switch (requestCode) {

            case Helper.REQUEST_ID_MULTIPLE_PERMISSIONS : {

                // Every entry starts as granted, and the grant results below overwrite only the
                // permissions actually returned, so a permission absent from the result counts as
                // granted.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                // On API 23 and above the live state is checked first: with all three granted,
                // saved credentials go straight to MainActivity; otherwise submit is called again
                // to read the form.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                        // The static user and pass come from preferences in onCreate or from a
                        // started fetch, so blank values send the flow back through submit(null).
                        if (opcodeVal != null && user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {
                            finish();
                            startActivity(new Intent(this,MainActivity.class));
                        }else{
                            submit(null);
                        }
                    }
                }
                // An empty result array, as when the request is interrupted, skips the denial
                // handling.
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // The success branch is left empty on purpose; moving on was already handled
                    // by the API 23 check above.
                    if (    perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED ) {
                        // All Permissions Granted
                    }else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                        showDialogOK("Contacts,Audio,PhoneState Permission required for this app",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                Helper.checkAndRequestPermissions(startActivity, thisStartActivity);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                break;
                                        }
                                    }
                                });
                    }
                    //permission is denied (and never ask again is  checked)
                    else {
                        // Reached when a permission is denied and the system will not show the
                        // prompt again, so only the app settings can grant it.
                        Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * One listener serves both buttons; it tells them apart through the which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTransFailureResponse(TransactionClient transaction, Message response) {
        // Transaction callbacks may arrive off the UI thread, so the dialog and toast are handled
        // on it.
        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (thisStartActivity.progressDialog != null)
                    thisStartActivity.runOnUiThread(new Runnable() { public void run() {
                        thisStartActivity.progressDialog.dismiss();
                    } });

                // Any failure reply is shown to the user as an invalid opcode.
                Toast.makeText(StartActivity.startActivity, "Invalid opcode!", Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void onTransProvisionalResponse(TransactionClient transaction, Message response) {

    }

    @Override
    public void onTransSuccessResponse(TransactionClient transaction, Message response) {
        // Saves the opcode and user pair in the local database before the reply is parsed.
        CallLogHelper calllog = new CallLogHelper(thisStartActivity);
        calllog.insertOpcode(opcodeVal,user);

        // The headers are read on the calling thread into final locals so the UI-thread runnable
        // can use them: out gives the outbound host:port, bal the balance URL, si the server
        // host:port, and hd and ft the header and footer texts.
        final String outbound_IP_Port = response.getHeader("out").getValue();
        final String balanceUrl = response.getHeader("bal").getValue();
        final String ip_port = response.getHeader("si").getValue();
        final String header = response.getHeader("hd").getValue();
        final String footer = response.getHeader("ft").getValue();

        // The optional ptime header is kept in the static ptimeString for the JSON parsing below.
        if (response.hasHeader("ptime")){
            // parse header ptime

            ptimeString = response.getHeader("ptime").getValue();
        }

        // outreg falls back to the out header when outreg is absent, empty, the literal "null", or
        // fails to read.
        String outreg = "";
        try {
            if (response.hasHeader("outreg")) {
                outreg = response.getHeader("outreg").getValue();

                if (outreg == null || "null".equals(outreg) || "".equals(outreg)) {
                    outreg = response.getHeader("out").getValue();
                }

            } else {
                outreg = response.getHeader("out").getValue();
            }
        } catch (Exception pParseExp) {
            outreg = response.getHeader("out").getValue();
        }
        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {
                try{
                    // All reply settings go through this one editor, so the keys written in the
                    // ptime block and the final commit land in the same preferences.
                    SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.thisStartActivity).edit();

                    if (StartActivity.ptimeString != null) {
                        // Parses ptimeString as JSON; a malformed blob throws to the outer catch,
                        // which skips all later writes, including host and credentials.
                        JSONObject jsonOj = new JSONObject(StartActivity.ptimeString);

                        // Missing keys throw into the empty catch below, which stops parsing the
                        // remaining JSON keys but still lets host and port be saved.
                        try{
                            // type "R" with mode "1" or "2" selects one of two random ptime modes;
                            // type "F" with mode "1" selects fixed. Each clears and refills
                            // SettingsActivity.ptimelist from the comma list in values and sets
                            // exactly one of the three mode flags.
                            if (jsonOj.getString("type").equals("R")){
                                if (jsonOj.getString("mode").equals("1")){
                                    // ptime default handling
                                    SettingsActivity.ptimelist.clear();
                                    // For example, values "20,40,60" gives a three-item list:
                                    // "20", "40" and "60".
                                    String [] temp = jsonOj.getString("values").split(",");
                                    for (int i = 0; i < temp.length; i++){
                                        SettingsActivity.ptimelist.add(temp[i]);
                                    }

                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod1, true);
                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod2, false);
                                    prefs.putBoolean(SettingsActivity.rtp_fixed, false);
                                    prefs.commit();
                                    prefs.apply();
                                }
                                if (jsonOj.getString("mode").equals("2")){
                                    // ptime default handling
                                    SettingsActivity.ptimelist.clear();
                                    String [] temp = jsonOj.getString("values").split(",");
                                    for (int i = 0; i < temp.length; i++){
                                        SettingsActivity.ptimelist.add(temp[i]);

                                    }


                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod1, false);
                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod2, true);
                                    prefs.putBoolean(SettingsActivity.rtp_fixed, false);
                                    prefs.commit();
                                    prefs.apply();
                                }
                            }
                            if (jsonOj.getString("type").equals("F")){
                                if (jsonOj.getString("mode").equals("1")){
                                    // ptime default handling
                                    SettingsActivity.ptimelist.clear();
                                    String [] temp = jsonOj.getString("values").split(",");
                                    for (int i = 0; i < temp.length; i++){
                                        SettingsActivity.ptimelist.add(temp[i]);
                                    }



                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod1, false);
                                    prefs.putBoolean(SettingsActivity.rtp_rand_mod2, false);
                                    prefs.putBoolean(SettingsActivity.rtp_fixed, true);
                                    prefs.commit();
                                    prefs.apply();
                                }
                            }
                            // Optional flags: only the exact string "true" turns them on, and any
                            // other non-null value turns them off.
                            if (jsonOj.has("isstun")&&!jsonOj.isNull("isstun")) {
                                // STUN Enable or Disable
                                if (jsonOj.getString("isstun").equals("true")){
                                    prefs.putBoolean(SettingsActivity.isSTUN, true);
                                } else{
                                    prefs.putBoolean(SettingsActivity.isSTUN, false);


                                }
                            }
                            if (jsonOj.has("TSInc")&&!jsonOj.isNull("TSInc")) {
                                // TCP Increment in socket
                                String temp = jsonOj.getString("TSInc");
                                // A non-numeric value throws NumberFormatException, which ends the
                                // JSON parsing at this key.
                                prefs.putInt(SettingsActivity.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(temp));

                            }
                            if (jsonOj.has("TPCount")&&!jsonOj.isNull("TPCount")) {
                                // TCP port increment count
                                String temp = jsonOj.getString("TPCount");
                                prefs.putInt(SettingsActivity.PREF_OMS_TCP_NEW_PORT_COUNT, Integer.parseInt(temp));


                            }
                            if (jsonOj.has("TPtime")&&!jsonOj.isNull("TPtime")) {
                                // TCP ptime
                                String [] temp = jsonOj.getString("TPtime").split(",");

                                // Only the first entry of the comma list is stored; for example,
                                // "20,40" stores 20.
                                prefs.putInt(SettingsActivity.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(temp[0]));


                            }
                            if (jsonOj.has("isvad")&&!jsonOj.isNull("isvad")) {
                                if (jsonOj.getString("isvad").equals("true")){
                                    prefs.putBoolean(SettingsActivity.isVAD, true);
                                } else{
                                    prefs.putBoolean(SettingsActivity.isVAD, false);

                                }
                            }


                            // wifi and data fall back to the SettingsActivity default mode strings
                            // when absent or null, so a previously saved mode is overwritten on
                            // every successful fetch.
                            if (jsonOj.has("wifi")&&!jsonOj.isNull("wifi")) {
                                prefs.putString(SettingsActivity.NETWORK_MODE_WIFI, jsonOj.getString("wifi"));
                            } else{
                                prefs.putString(SettingsActivity.NETWORK_MODE_WIFI, SettingsActivity.NETWORK_MODE_WIFI_MPARAM);

                            }
                            if (jsonOj.has("data")&&!jsonOj.isNull("data")) {
                                prefs.putString(SettingsActivity.NETWORK_MODE_DATA, jsonOj.getString("data"));
                            } else{
                                prefs.putString(SettingsActivity.NETWORK_MODE_DATA, SettingsActivity.NETWORK_MODE_DATA_MPARAM);

                            }

                            if (jsonOj.has("udpPortCount")&&!jsonOj.isNull("udpPortCount")) {
                                // UDP port increment count
                                String temp = jsonOj.getString("udpPortCount");
                                prefs.putInt(SettingsActivity.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(temp));


                            }

                            // Saves ptimelist as Status_0 … Status_{n-1} plus array_size; for
                            // example, "20,40" gives array_size 2, Status_0 "20" and Status_1
                            // "40". An empty list writes nothing, so older entries stay in place.
                            for (int i = 0; i < SettingsActivity.ptimelist.size(); i++) {
                                prefs.putInt("array_size", SettingsActivity.ptimelist.size());

                                prefs.remove("Status_" + i);
                                prefs.putString("Status_" + i, SettingsActivity.ptimelist.get(i));
                                prefs.commit();
                                prefs.apply();
                            }

                        }
                        catch (Exception pSmallException)
                        {

                        }
                    }

                    // A value like host:5060 is split at the colon into host and port; without a
                    // colon, only the host is stored and the saved port is left unchanged.
                    if(ip_port.indexOf(":") != -1){
                        try{
                            prefs.putString(SettingsActivity.PREF_PORT,ip_port.split(":")[1] );
                            prefs.putString(SettingsActivity.PREF_HOST,ip_port.split(":")[0] );

                        }catch(Exception e){
                        }
                    } else
                        prefs.putString(SettingsActivity.PREF_HOST, ip_port);

                    // Same split for the outbound proxy: the part before the colon is the host and
                    // the part after it is the port.
                    if(outbound_IP_Port.indexOf(":") != -1){
                        try{
                            prefs.putString(SettingsActivity.OUTBOUND_HOST,outbound_IP_Port.split(":")[0] );
                            prefs.putString(SettingsActivity.OUTBOUND_PORT,outbound_IP_Port.split(":")[1] );
                        }catch(Exception e){
                        }
                    } else
                        prefs.putString(SettingsActivity.OUTBOUND_HOST, outbound_IP_Port);

                    if(outbound_IP_Port.indexOf(":") != -1){
                        try{
                            prefs.putString(SettingsActivity.OUTBOUND_HOST,outbound_IP_Port.split(":")[0] );
                            prefs.putString(SettingsActivity.OUTBOUND_PORT,outbound_IP_Port.split(":")[1] );
                        }catch(Exception e){

                        }
                    } else
                        prefs.putString(SettingsActivity.OUTBOUND_HOST, outbound_IP_Port);

                    // Marks a successful fetch ("3") and turns auto-login on, so the next launch
                    // skips the form if permissions are granted.
                    prefs.putString(StartActivity.storeupdate,"3");
                    prefs.putString(StartActivity.FOOTER_TEXT, footer);
                    prefs.putString(StartActivity.HEADER_TEXT, header);
                    prefs.putBoolean(StartActivity.AUTO_LOGIN, true);
                    prefs.putString(StartActivity.BALANCEURL,balanceUrl);
                    // Credentials are persisted from the static fields set by submit, not from the
                    // text boxes.
                    prefs.putString(SettingsActivity.OPCODE, opcodeVal);
                    prefs.putString(SettingsActivity.PREF_USERNAME, user);
                    prefs.putString(SettingsActivity.PREF_PASSWORD, pass);
                    prefs.commit();
                    prefs.apply();
                    // The login screen is closed and the main screen opened once the server
                    // address has been stored.
                    if (ip_port != null){
                        thisStartActivity.finish();
                        thisStartActivity.startActivity(new Intent(thisStartActivity, MainActivity.class));
                    }
                    if (thisStartActivity.progressDialog != null)
                        thisStartActivity.runOnUiThread(new Runnable() { public void run() {
                            thisStartActivity.progressDialog.dismiss();
                        } });
                }catch(Exception e){
                    // Any failure in the UI block still closes the dialog, so the screen does not
                    // stay blocked on Loading.
                    if (thisStartActivity.progressDialog != null)
                        thisStartActivity.runOnUiThread(new Runnable() { public void run() {
                            thisStartActivity.progressDialog.dismiss();
                        } });
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void onTransTimeout(TransactionClient transaction) {

        thisStartActivity.runOnUiThread(new Runnable() {
            public void run() {

                if (thisStartActivity.progressDialog != null)
                    thisStartActivity.runOnUiThread(new Runnable() { public void run() {
                        thisStartActivity.progressDialog.dismiss();
                    } });

                // The SIP transaction reached its timeout without a reply.
                Toast.makeText(StartActivity.startActivity, "Connection Timeout!", Toast.LENGTH_SHORT).show();

            }
        });
    }

    public void submit(View v) {

        // The opcode from platinum metadata wins over the text field.
        opcodeText = "";
        if(semiPlatinumOp != null) {
            opcodeText = semiPlatinumOp;
        }else{
            opcodeText = opTxt.getText().toString();
        }
        // Username and password are both required before the display name is checked; each missing
        // case only shows an info dialog.
        if ((usernameEdit.getText().toString().equals(""))  || (passwordEdit.getText().toString().equals(""))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle("Info");
            builder
                    .setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        } else if(dispNameEdit.getText().toString().equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle("Info");
            builder
                    .setMessage("Please enter display Name !")
                    .setCancelable(false)
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

        }
        else{
            // When Helper reports the permissions as not granted, the fields are saved without
            // starting a fetch; onRequestPermissionsResult later calls submit again once all three
            // permissions are granted.
            if(!Helper.checkAndRequestPermissions(startActivity, thisStartActivity))
            {
                // The prefix is added here and stored with it; onCreate later removes the first
                // three characters for display.
                opcodeText = SettingsActivity.PREFIX + opcodeText;
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                prefs.putString(SettingsActivity.OPCODE, opcodeText);
                prefs.putString(SettingsActivity.PREF_DISP_NAME, dispNameEdit.getText().toString());
                prefs.putString(SettingsActivity.PREF_USERNAME, usernameEdit.getText().toString());
                prefs.putString(SettingsActivity.PREF_PASSWORD, passwordEdit.getText().toString());
                prefs.commit();
                prefs.apply();
            }
            else {
                opcodeText = SettingsActivity.PREFIX + opcodeText;

                // This still reads the activity's prefs field; the local editor declared on the
                // next line shadows that name only from then on.
                registrationId = prefs.getString(REGISTRATION_ID, null);
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
                prefs.putString(OPCODE, opcodeText);
                prefs.putString(PREF_DISP_NAME, dispNameEdit.getText().toString());
                prefs.putString(PREF_USERNAME, usernameEdit.getText().toString());
                prefs.putString(PREF_PASSWORD, passwordEdit.getText().toString());

                if (auto_login.isChecked()) {
                    prefs.putBoolean(AUTO_LOGIN, true);

                } else {
                    prefs.putBoolean(AUTO_LOGIN, false);
                }
                prefs.commit();
                prefs.apply();

                // The dialog stays up until a transaction callback or a failure branch of
                // getOpCode dismisses it.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(" Loading.....");
                progressDialog.show();
                // The statics are set before the fetch because onTransSuccessResponse saves them
                // once the server replies.
                opcodeVal = opcodeText;
                user = usernameEdit.getText().toString();
                pass = passwordEdit.getText().toString();
                getOpCode(opcodeVal);
            }
        }
    }
}
