/*
 * Holds app-wide settings as mutable static fields: preference key names, server endpoints, audio
 * gain and booster flags, a table from status code to text, and a list of SIP server host:port
 * strings that static initializers fill at class load. loadAccountSettings copies the default
 * SharedPreferences into a new AccountInfo. Before parsing, it writes default ports back to the
 * preferences when either port entry is missing or empty. getMediaHolder hands out one shared
 * AudioRouter, so code in one activity can stop the ringtone player that another activity started.
 * The Activity subclass itself only calls the superclass onCreate.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.selsafen.account.AccountInfo;
import com.selsafen.sip.media.AudioRouter;

import java.util.ArrayList;

public final class AppConfig extends Activity {

    /**
     * Keys into the default SharedPreferences, which other screens read through these same fields;
     * changing a key's value leaves anything already stored under the old key unread.
     */
    public static String userNamePrefKey = "userName_preference";
    public static String passwordPrefKey = "userName_password";
    public static String portPrefKey = "userName_port";
    public static String outboundHostPrefKey = "outbound_host";
    public static String opcodePrefKey = "opcode";
    public static String displayNamePrefKey = "display_name";
    public static String realmPrefKey = "realm";

    public static String outboundPortPrefKey = "outbound_port";

    /**
     * The base ends with "?", so query parameters can be appended directly.
     */
    public static String uniqueIdUrl = "https://dialer-service.example/uniqueid?";
    public static String balanceUrlPrefKey = "balance_url";

    public static double micGain = 1.0, spkGain = 1.0;
    public static boolean volBoosterEnabled = false, spkBoosterEnabled = false;
    public static String volBoosterKey = "ena_vol_booster", spkBoosterKey = "ena_spk_booster";
    public static String micVolumeKey = "mic_volume", spkVolumeKey = "spk_volume";

    public static boolean autoLoginEnabled = false;
    public static String autoLoginKey = "user_autologin";
    public static String headerTextKey = "header_text";
    public static String footerTextKey = "footer_text";

    public static Intent callIntent = null;

    public static String fetchOpcodeKey = "fetch_opcode";

    public static String planName = "semiplatinum";
    public static String bgColorKey = "bgColor";
    public static String settingsKey = "settings";
    public static String userAgent="sampledialer-android";
    public static String buildVersion = "1.0";
    public static String apiUrlTemplate = "http://ip:port/war_name/rest/v1/";

    /**
     * Maps int status codes to display text without boxing the keys; several codes share a
     * message, e.g. 2006 and 6004 both map to "Timeout", and 2008 and 6002 both map to
     * "Connected".
     */
    private static SparseArray<String> statusMessages = new SparseArray<String>();
    public static String operatorCode = "310";
    public static Boolean debugLogging = true;

    /**
     * Same value as the key that statusMessages maps to "Disconnected".
     */
    public static String disconnectedCode = "2002";

    public static String mainBroadcastAction = "com.voicebolddialer.broadcast.main";

    public static String apiBaseUrl = "http://203.0.113.10:8080/api/rest/v1/";
    public static String balanceKey = "bal";
    public static String userHostKey = "user_host";

    static {

        statusMessages.put(1000, "Ready");

        statusMessages.put(1001, "Offline");
        statusMessages.put(2008, "Connected");
        statusMessages.put(2007, "Refused");
        statusMessages.put(2009, "Ringing");
        statusMessages.put(2004, "Bye");
        statusMessages.put(2002, "Disconnected");
        statusMessages.put(2006, "Timeout");

        statusMessages.put(6004, "Timeout");
        statusMessages.put(6002, "Connected");

        statusMessages.put(2010, "Trying...");

        statusMessages.put(2011, "Incoming call...");

        statusMessages.put(2003, "Call terminated...");

        statusMessages.put(2012, "Ringing...");

        statusMessages.put(403, "Invalid Login");

    }

    /**
     * Created eagerly at class load and shared by every caller of getMediaHolder.
     */
    private static AudioRouter mediaHolder = new AudioRouter();

    public static String sipBroadcastAction = "com.vays.broadcast.sipengine";

    /**
     * Returns the shared AudioRouter, creating one first if the field is null.
     */
    public static AudioRouter getMediaHolder() {
        if (mediaHolder == null) {
            mediaHolder = new AudioRouter();
        }

        return mediaHolder;
    }


    /**
     * Missing string entries come back as "". If anything in the try throws, the partly filled
     * object is still returned, but loaded is not set to true. For example, a port preference
     * holding "abc" makes parseInt throw, and every field after it is left unset. Callers can use
     * loaded to tell a complete read from a partial one.
     */
    public static AccountInfo loadAccountSettings(Context context) {
        AccountInfo accountInfo = new AccountInfo();

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        accountInfo.username = preferences.getString(userNamePrefKey, "");
        accountInfo.password = preferences.getString(passwordPrefKey, "");

        accountInfo.displayName = preferences.getString(displayNamePrefKey,
                "");

        // Read from the same "user_host" entry that IncomingCallActivity and TransactionHistory
        // use to scope their data.
        accountInfo.domain = preferences.getString(userHostKey,
                "");
            try {

                // Store the default port for each port preference that is missing or empty
                if ("".equals(preferences.getString(outboundPortPrefKey, ""))
                        || "".equals(preferences.getString(portPrefKey, ""))) {
                    SharedPreferences sharedPreferences = PreferenceManager
                            .getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Only empty entries are written. For example, with port "" and outbound port
                    // "5070", the editor stores just port=5060 and leaves 5070 untouched.
                    if ("".equals(preferences.getString(portPrefKey, "")))
                        editor.putString(portPrefKey, "5060");
                    if ("".equals(preferences.getString(outboundPortPrefKey, "")))
                        editor.putString(outboundPortPrefKey, "345");

                    editor.commit();
                    editor.apply();
                }

                // The block above has already replaced an empty port with 5060 (outbound 345), so
                // parseInt sees the stored text.
                accountInfo.port =  Integer.parseInt(preferences.getString(
                                portPrefKey, "5060"));

                accountInfo.outboundHost =  preferences.getString(outboundHostPrefKey,
                                "");

                accountInfo.outboundPort =  Integer.parseInt(preferences.getString(
                                outboundPortPrefKey, "2005"));

                    accountInfo.opcode = preferences.getString(opcodePrefKey,
                                "");

                accountInfo.displayName = preferences.getString(displayNamePrefKey,
                            "");

                accountInfo.realm = preferences.getString(realmPrefKey, "");

                // Reached only when every read and both parses succeeded.
                accountInfo.loaded = true;

            } catch (Exception e) {
            }

        return accountInfo;
    }

    public static String defaultAccount = "001:ccxxxx:16";

    public AppConfig() {
    }

    /** Called when the activity is first created. */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Host:port strings filled once by the static block below; the list is public and mutable, so
     * any code can change it at runtime.
     */
    public static ArrayList<String> sipServers = new ArrayList<String>();
    public static boolean registrationActive = false;

    static {
        sipServers.add("203.0.113.1:3001");
        sipServers.add("203.0.113.2:3002");
        sipServers.add("203.0.113.3:3003");
        sipServers.add("203.0.113.4:3004");
        sipServers.add("203.0.113.5:3005");
        sipServers.add("203.0.113.6:3006");


    }
}
