/*
 * Runs a SIP client's dialer screen and its in-call screen from one Activity, swapping between the
 * two layouts with setContentView. The SIP side reports progress as integer status codes in
 * broadcasts to callReceiver. Depending on the code, the receiver updates the status text, ends
 * the call, starts the call timer, shows a dialog, or re-sends the stored opcode to the SIP engine
 * once the network is up. The engine answers that request through onOpcodeResponse,
 * onOpcodeFailure or onOpcodeTimeout. onCallClick logs the number, switches to the in-call layout
 * and places the call. onCallEnd hangs up on a worker thread, restores audio, releases the
 * receiver, tone generator and wake lock, then calls onCreate again to rebuild the dialer. Static
 * fields such as instance, appContext, opcode, loginState and the two connecting flags are shared
 * with other classes.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.voicebold.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.account.AccountInfo;
import com.selsafen.sip.CallSession;
import com.selsafen.sip.PresenceManager;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioRouter;
import com.selsafen.sip.media.RtpSession;
import com.selsafen.sip.media.receiver.DtmfSender;
import com.selsafen.utils.ActivityUtils;
import com.selsafen.utils.HttpUtils;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.ServiceUtils;
import com.selsafen.utils.volume.LegacyVolumeController;
import com.selsafen.utils.volume.ModernVolumeController;
import com.selsafen.utils.volume.VolumeController;
import com.selsafen.utils.volume.VolumeHelper;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONObject;
import org.zoolu.b.f.e;

/**
 * The SIP's main Activity & UI.
 */

public class MainActivity extends Activity implements SensorEventListener, CallEventListener {

    public static boolean flag = false;
    TextView balanceText;
    String userHost, userPort;
    /**
     * Cursor position in numberField. appendDigit and the back-button listener both read the live
     * selection into it before each use, so its value never carries over from one edit to the
     * next.
     */
    int selectionStart;
    int selectionEnd;
    String numberText;
    EditText numberField;
    String initialNumber;
    Chronometer callTimer;
    /**
     * Created in onCreate. It backs the contacts_log table used for redial and call counts, and
     * the phone_book table that sign-out marks offline. Each caller here opens it and closes its
     * database itself.
     */
    CallLogHelper contactsDb;
    TableLayout dtmfLayout;
    TableRow beforeDialRow;
    TableRow afterDialRow;
    TextView statusView;
    TextView footerView;
    TextView footerTextView;
    /**
     * Created in onCreate from wakeLockFlag and held from then on. onSensorChanged may release and
     * re-take it. onCallEnd and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;
    private Sensor proximitySensor;


    /**
     * Default shared preferences, loaded in onCreate. onSettingsPad reads the stored booster
     * levels from here.
     */
    SharedPreferences prefs = null;
    ToneGenerator toneGenerator = null;
    /**
     * Set to this in onCreate. onContactadd starts the insert-contact screen through it.
     */
    MainActivity self = null;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. The contact picker
     * and onContactadd both use pickContactRequest, so both results come back through the same
     * contact-reading branch.
     */
    int pickContactRequest = 1, scanRequest = 5, historyRequest = 4, callRequest = 2, bluetoothRequest = 3;
    /**
     * rememberLogin is read from the auto-login preference in onCreate. bluetoothOn mirrors the
     * SCO state that onBluetooth toggles, and onCallEnd clears it.
     */
    boolean rememberLogin = false, bluetoothOn = false;
    Dialog volumeDialog = null;
    ImageView callerImage = null;
    /**
     * Read in onCreate from the preference stored under AppConfig.planName.
     */
    boolean autoLogin = false;
    ProgressDialog progressDialog = null;
    AudioManager audioManager = null;
    Intent unusedIntent = null, unusedIntent2 = null;
    /**
     * Loaded from the settings preference. onCreateOptionsMenu uses it to decide whether the first
     * menu item is shown.
     */
    boolean showMenuItem = false;
    /**
     * displayName becomes the action-bar header text. loadBalance re-reads balanceUrl from
     * preferences each time it runs.
     */
    String displayName = null, balanceUrl = null;
    final CharSequence[] optimizationItems = {"No Optimzation", "Optimization 1", "Optimization 2"};
    /**
     * Set by onCallClick when a call is placed and cleared by onCallEnd. While it is true, keypad
     * presses become DTMF digits and the options menu ignores every item.
     */
    boolean inCall = false;
    VolumeHelper volumeHelper = null;
    /**
     * The volume-key stream the activity had before any call. Ending a call or signing out
     * restores it.
     */
    int savedVolumeStream;
    private VolumeController volumeController;
    int wakeLockFlag = PowerManager.FULL_WAKE_LOCK;
    /**
     * Tracks whether the in-call DTMF keypad is shown. Only showKeypadClick flips it.
     */
    boolean keypadVisible = false;
    /**
     * Registered for AppConfig.mainBroadcastAction in onCreate. It is unregistered in onCallEnd
     * and onDestroy. Each broadcast carries an int "status" extra; the default of -1 means the
     * extra is absent.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Runs for every broadcast, before the status check, so AppConfig always holds the
            // current opcode.
            AppConfig.fetchOpcodeKey = MainActivity.opcode;
            // Broadcasts without a status extra do nothing beyond the copy above.
            if (intent.getIntExtra("status", -1) != -1) {
                // Every status code first goes through getStatusText and updateStatus. The cases
                // below with empty bodies therefore change only the status line.
                MainActivity.this.updateStatus(SettingsPreferenceActivity.getStatusText(intent.getIntExtra("status", -1)));
                switch (intent.getIntExtra("status", -1)) {
                    // This code, and 2003, 2004 and 2007, end the call with onCallEnd(null). That
                    // hangs up and rebuilds the dialer layout.
                    case 402:
                        onCallEnd(null);
                        break;
                    case 403:
                        break;
                    case 2001:
                        break;
                    case 2002:
                        break;
                    case 2003:
                        onCallEnd(null);
                        break;
                    case 2004:
                        onCallEnd(null);
                        break;
                    case 2005:
                        // Before ending the call, this closes the incoming-call screen if one
                        // exists and stops its media player. Failures here are swallowed, so
                        // onCallEnd still runs.
                        try {
                            if (IncomingCallActivity.instance != null) {
                                SettingsPreferenceActivity.getMediaEngine().stopMediaPlayer();
                                IncomingCallActivity.instance.finish();
                            }
                        } catch (Exception e) {
                        }
                        onCallEnd(null);

                        break;
                    case 2006:
                        break;
                    case 2007:
                        onCallEnd(null);
                        break;
                    case 2008:
                        // Sends the hardware volume keys to the voice-call stream and starts the
                        // call timer from zero. It then starts the proximity service and activates
                        // the volume controller. An exception in either of those two steps is
                        // ignored.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                        startTimer();
                        try {
                            ServiceUtils.startProximityService(MainActivity.appContext);
                            volumeController.activate();
                        } catch (Exception e) {
                        }
                        break;
                    case 2009:
                        // Only redirects the volume keys to the call stream; the timer is left
                        // alone.
                        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                        break;
                    case 2010:

                        break;
                    case 2011:
                        // Clears the app's tasks, then sends a broadcast with a fixed custom
                        // action for other receivers to act on.
                        ActivityUtils.clearTasks(MainActivity.appContext);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.tutorialspoint.CUSTOM_INTENT");
                        sendBroadcast(broadcast);
                        break;
                    case 2013:
                        final MainActivity activity = MainActivity.this;

                        // Resets the timer's visible text on the UI thread. Failures, for example
                        // a missing view, are only logged.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    activity.callTimer.setText("0:00");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        break;
                    case 2016:
                        // With resetLogin true, pressing OK clears auto-login and returns to
                        // StartActivity. 2017 below only shows its message.
                        showDialog("Please Contact Administrator", true);
                        break;
                    case 2017:
                        showDialog("Call Limit Exceed!", false);
                        break;
                    case 2018:
                        // Reconnects only when no call is active and no connectingIn attempt is
                        // pending. onOpcodeResponse clears that flag, so repeated broadcasts while
                        // a request is outstanding do nothing.
                        if (SipEngine.getInstance().callSession.isActive()) {

                        } else if (connectingIn) {

                        } else {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            // Counts as online only when an active network exists and reports
                            // itself both connected and available.
                            boolean isConnected = activeNetwork != null
                                    && activeNetwork.isConnected()
                                    && activeNetwork.isAvailable();

                            if (isConnected) {
                                // Marks presence as disconnected, enables auto-login and sets the
                                // pending flag. It shows a non-cancelable progress dialog, which
                                // the three onOpcode callbacks dismiss, then sends the stored
                                // opcode.
                                PresenceManager.connected = false;
                                AppConfig.autoLoginEnabled = true;
                                connectingIn = true;

                                MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
                                MainActivity.this.progressDialog.setTitle("Loading");
                                MainActivity.this.progressDialog.setCancelable(false);
                                MainActivity.this.progressDialog.setMessage("Please wait loading...");
                                MainActivity.this.progressDialog.show();
                                SipEngine.getInstance().sendOpcode(opcode);
                            } else {
                                Toast.makeText(MainActivity.this.getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                            }

                        }
                        break;
                    case 2019:
                        // Same reconnect path as 2018, but guarded by connectingOut. Either case
                        // can therefore start one attempt on its own. onOpcodeResponse clears both
                        // flags together.
                        if (SipEngine.getInstance().callSession.isActive()) {

                        } else if (connectingOut) {

                        } else {
                            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                            boolean isConnected = activeNetwork != null
                                    && activeNetwork.isConnected()
                                    && activeNetwork.isAvailable();

                            if (isConnected) {
                                PresenceManager.connected = false;
                                AppConfig.autoLoginEnabled = true;
                                connectingOut = true;

                                MainActivity.this.progressDialog = new ProgressDialog(MainActivity.this);
                                MainActivity.this.progressDialog.setTitle("Loading");
                                MainActivity.this.progressDialog.setCancelable(false);
                                MainActivity.this.progressDialog.setMessage("Please wait loading...");
                                MainActivity.this.progressDialog.show();
                                SipEngine.getInstance().sendOpcode(opcode);
                            } else {
                                Toast.makeText(MainActivity.this.getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
                            }

                        }
                        break;
                    case 2020:

                        break;
                    case 2021:
                        break;
                    case 2022:
                        break;
                }

            }
        }
    };

    /**
     * Application context set in onCreate. The receiver, onCallEnd and the opcode callbacks use it
     * to start and stop services and to show toasts.
     */
    public static Context appContext;
    /**
     * Pending-reconnect guards for the 2018 and 2019 status codes. They are static, so they
     * persist when onCallEnd re-runs onCreate.
     */
    public static boolean connectingIn = false;
    public static boolean connectingOut = false;
    /**
     * Speakerphone and mute toggle states for the in-call buttons. onCallClick resets both to
     * false before each call.
     */
    boolean speakerOn = false, muted = false;

    /**
     * Runs the network fetch on a new thread and posts the result back to the UI thread to update
     * balanceText. It also refreshes userHost and userPort, which onCallClick passes to the
     * call-log helper.
     */
    private void loadBalance(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AccountInfo accountInfo = SettingsPreferenceActivity.loadAccount(getApplicationContext());
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                userHost = sharedPreferences.getString(AppConfig.userHostKey, "").trim();
                userPort = sharedPreferences.getString(AppConfig.portPrefKey, "").trim();

                // The default is the literal string "null", the same value onOpcodeResponse stores
                // when ptime has no burl. In that case, or when the value contains the given
                // substring, the built-in URL is used instead. All spaces are removed from the
                // stored URL.
                balanceUrl = sharedPreferences.getString(AppConfig.balanceUrlPrefKey, "null").trim().replace(" ", "");
                if ("null".equals(balanceUrl) || balanceUrl == null || balanceUrl.contains("elurndai")) {
                    balanceUrl = "http://203.0.113.10/api/invoke?action_uri=getOnlyBalance&subscriberId=";
                }

                try {
                    // The account username is appended directly to the URL as the subscriber id.
                    // Any exception from the fetch is swallowed, so the label keeps its previous
                    // text.
                    final String response = HttpUtils.fetch(balanceUrl + accountInfo.username, null);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                               // A trimmed response of at most 10 characters is taken as the
                               // balance. It is saved under balanceKey and shown as, for example,
                               // "12.50" becoming "$ 12.50". Anything longer only shows the
                               // "Balance : $" placeholder.
                               if(response.trim().length()<=10){
                                   sharedPreferences.edit().putString(AppConfig.balanceKey, response.trim()).commit();
                                   balanceText.setText("$ " + new String(response.trim()));
                               }else{
                                   balanceText.setText("Balance : $");
                               }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }


        });
        t.start(); // spawn thread
    }

    /**
     * Sets the chronometer base to the current elapsed-realtime clock, so it counts from zero. The
     * work runs through runOnUiThread, so callers need not be on the UI thread.
     */
    public void startTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    callTimer.setBase(SystemClock.elapsedRealtime());
                    callTimer.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keypad handler shared by all twelve keys. Presses are ignored once the field holds 40
     * characters. Each press flashes the key with a 100 ms linear fade that reverses once, about
     * 200 ms in all.
     */
    public void numberOnClick(View v) {
        if (numberField.getText().toString().length() < 40) {
            Animation animation = new AlphaAnimation(1, 0);
            animation.setDuration(100);
            animation.setInterpolator(new LinearInterpolator());
            animation.setBackgroundColor(Color.WHITE);
            animation.setRepeatCount(1);
            animation.setRepeatMode(Animation.REVERSE);
            v.startAnimation(animation);

            switch (v.getId()) {
                case R.id.num_one:
                    appendDigit("1");
                    break;
                case R.id.num_two:
                    appendDigit("2");
                    break;
                case R.id.num_three:
                    appendDigit("3");
                    break;
                case R.id.num_four:
                    appendDigit("4");
                    break;
                case R.id.num_five:
                    appendDigit("5");
                    break;
                case R.id.num_six:
                    appendDigit("6");
                    break;
                case R.id.num_seven:
                    appendDigit("7");
                    break;
                case R.id.num_eight:
                    appendDigit("8");
                    break;
                case R.id.num_nine:
                    appendDigit("9");
                    break;
                case R.id.num_zero:
                    appendDigit("0");
                    break;
                case R.id.num_star:
                    appendDigit("*");
                    break;
                case R.id.num_hash:
                    appendDigit("#");
                    break;
            }
        }
    }

    /**
     * Outside a call it inserts the character at the cursor and plays its tone. During an active
     * call it sends the character as DTMF instead.
     */
    private void appendDigit(String digit) {

        if (!inCall) {
            String number = numberField.getText().toString();
            selectionStart = numberField.getSelectionStart();
            // '#' and '*' play the P and S tones. '+' plays no tone. Digits 0 to 9 parse straight
            // to ToneGenerator's TONE_DTMF_0 to TONE_DTMF_9, whose values are 0 to 9. Each tone
            // lasts 100 ms.
            if (digit.equals("#")) {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
            } else if (digit.equals("*")) {
                toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
            } else if (!digit.equals("+")) {
                toneGenerator.startTone(Integer.parseInt(digit), 100);

            }

            // Inserts at the cursor. For example, with "5551" and the cursor at 2, pressing 9
            // gives "55" + "9" + "51" = "55951", and the cursor moves to 3. The end index is the
            // byte length, which equals the character count for the ASCII characters the keypad
            // produces.
            String newNumber = number.substring(0, selectionStart) + digit
                    + number.substring(selectionStart, number.getBytes().length);
            selectionStart++;
            numberField.setText(newNumber);

            numberField.setSelection(selectionStart);
        } else {
            try {
                // Digits count only while the session is active. Each is appended to the in-call
                // DTMF display and sent through DtmfSender. Exceptions are swallowed, so a press
                // can be silently lost.
                if (SipEngine.getInstance().callSession.isActive()) {
                    TextView dtmfNumber;
                    dtmfNumber = (TextView) findViewById(R.id.dailedNumber_dtmf);
                    dtmfNumber.setText(dtmfNumber.getText() + digit);
                    DtmfSender.sendDigit(digit);
                }
            } catch (
                    Exception e
                    )

            {
            }


        }
    }


    private void clearNumber() {
        numberField.setText("");
    }

    /**
     * Required by SensorEventListener; accuracy changes are ignored.
     */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Applies the result of whichever child screen returned. History and scan screens both put the
     * chosen number in the "result" extra.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == historyRequest && resultCode == RESULT_OK) {
            String phoneNumber = data.getStringExtra("result");
            numberField.setText(phoneNumber);
        }
        if (requestCode == scanRequest && resultCode == RESULT_OK) {
            String phoneNumber = data.getStringExtra("result");
            numberField.setText(phoneNumber);
        }
        // The contact branch needs non-null data. When it does not match, the call, cancel and
        // Bluetooth branches below are tried in order.
        if (requestCode == pickContactRequest && data != null) {

            if (resultCode == RESULT_OK) {
                clearNumber();
                Uri contactData = data.getData();
                Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The contact must report HAS_PHONE_NUMBER as "1". Every phone row then
                    // overwrites the field, so the last number wins. Symbols are stripped, so "+1
                    // (555) 010-2000" becomes "15550102000".
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasphone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    boolean hasPhone = hasphone.equalsIgnoreCase("1");
                    if (Boolean.parseBoolean(hasPhone ? "true" : "false")) {
                        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (phones.moveToNext()) {
                            String phoneno = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phoneno = phoneno.replaceAll("[^a-zA-Z0-9]+", "");
                            numberField.setText(phoneno);
                        }
                        phones.close();
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (requestCode == this.callRequest && resultCode == RESULT_OK) {
            // The call screen returned OK. Media restarts, the number is cleared, and onCallStatus
            // swaps the dial button for the end button. If it was cancelled, the call is
            // terminated instead.
            SipEngine.getInstance().callSession.restartMedia();
            clearNumber();
            onCallStatus(null);
        } else if (requestCode == this.callRequest && resultCode == RESULT_CANCELED) {
            SipEngine.getInstance().callSession.terminateCall();
        } else if (requestCode == this.bluetoothRequest) {
            // After the Bluetooth screen, presence is reported offline and the SIP session is
            // started again.
            SipEngine.getPresenceManager().notifyOffline();
            SipEngine.getInstance().startSession();
        }
    }

    /**
     * During an active call, back does nothing, so the call screen cannot be left this way.
     * Otherwise a confirmation dialog appears, and the default back handling never runs.
     */
    public void onBackPressed() {
        if (SipEngine.getInstance().callSession.isActive()) {
        } else {
            new AlertDialog.Builder(this)
                    .setTitle("Exit")
                    .setMessage("Do you want to Exit ?")
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Sign-out order: announce offline, show progress, then restore the
                            // saved volume stream and audio routing before the slower teardown on
                            // a background thread.
                            SipEngine.getPresenceManager().notifyOffline();
                            final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
                            dialog.setMessage("Please wait Signing out...");
                            dialog.show();
                            MainActivity.this.setVolumeControlStream(savedVolumeStream);
                            AudioRouter.restoreAudioState();

                            Thread th = new Thread() {
                                public void run() {
                                    try {
                                        try {
                                            SipEngine.getInstance().stopForeground(true);
                                            // Updating with a null where clause sets every
                                            // phone_book row to offline. A failure there is
                                            // ignored so sign-out continues.
                                            CallLogHelper h = MainActivity.this.contactsDb;
                                            ContentValues v = new ContentValues();
                                            v.put("status", "offline");
                                            h.open();
                                            h.update("phone_book", v, null, null);
                                            h.database.close();
                                        } catch (Exception ex) {

                                        }

                                        // Waits 2 s after leaving the foreground before stopping
                                        // the session and the call service. It then dismisses the
                                        // dialog, finishes, and ends the process.
                                        Thread.sleep(2000L);
                                        SipEngine.getInstance().stopSession();
                                        stopService(AppConfig.callIntent);
                                        dialog.dismiss();
                                        MainActivity.this.finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());


                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            th.start();
                        }
                    }).create().show();
        }

    }

    /**
     * Toggles Bluetooth SCO audio and swaps the Bluetooth button icon to match bluetoothOn.
     * Exceptions from the audio manager are swallowed, so the flag and icon stay as they were.
     */
    public void onBluetooth(View v) {
        ImageButton loudSpeaker = (ImageButton) this.findViewById(R.id.call_bluetooth);


        try {
            if (!bluetoothOn) {
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                bluetoothOn = true;
                loudSpeaker.setImageResource(R.drawable.ic_bluetooth_on);
                loudSpeaker.setColorFilter(Color.WHITE);
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                bluetoothOn = false;
                loudSpeaker.setImageResource(R.drawable.ic_bluetooth);

            }
        } catch (Exception ex) {

        }
    }

    /**
     * Needs some active network info, though it does not check that the network is connected. The
     * press is ignored while the status line shows the text for code 403, 1001 or 2018.
     */
    public void onCallClick(View v) {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {

            if (statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(403)) || statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(1001)) || statusView.getText().toString().equals(SettingsPreferenceActivity.getStatusText(2018))) {
                return;
            }
            speakerOn = false;
            muted = false;

            String num = numberField.getText().toString();
            // An empty field acts as redial. The newest contacts_log row's contact_id is loaded
            // into the field without calling, so a second press dials it.
            if ("".equals(num)) {
                CallLogHelper h = this.contactsDb;
                h.sql = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
                h.open();
                Cursor c = h.runQuery(h.sql);
                if (c != null) {
                    if (c.moveToFirst()) {
                        try {
                            numberField.setText(c.getString(c.getColumnIndex("contact_id")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
                h.database.close();

            } else {
                if (!"".equals(num)) {
                    inCall = true;
                    String name = null;
                    if (!num.equals("false") || num.length() > 0) {
                        // Looks up the contact's display name for the number as typed. If the
                        // lookup cursor exists but finds no match, the name becomes "Unknown".
                        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));
                        Cursor c1 = getApplicationContext().getContentResolver().query(uri, new String[]{ContactsContract.Data.DISPLAY_NAME}, null, null, null);

                        if (c1 != null) {
                            if (c1.moveToFirst()) {
                                name = c1.getString(c1.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            }

                            if (c1 != null) {
                                if (!c1.isClosed()) {
                                    c1.close();
                                    c1 = null;

                                }
                            }

                            if (name == null) {
                                name = "Unknown";
                            }
                        }
                    }

                    // Whitespace is removed only after the name lookup. The log, the photo lookup
                    // and the call all use the stripped number, for example "555 0100" becoming
                    // "5550100".
                    num = num.replaceAll("\\s", "");

                    try {
                        // getCallCount returns -1 when the number is not yet logged; it is then
                        // inserted with count "1". Otherwise its rows are deleted and re-inserted
                        // with the count plus one, for example 3 becoming "4". The re-inserted row
                        // gets the newest _id, which the redial query reads. The number is
                        // SQL-escaped in the delete.
                        int number = this.contactsDb.getCallCount(num, "1", userHost);
                        if (number == -1) {

                            this.contactsDb.insertCallLog(num, "1", "1", name, userHost, "00.00");
                        } else {
                            this.contactsDb.open();
                            this.contactsDb.deleteRecords("contacts_log", "contact_id=" + DatabaseUtils.sqlEscapeString(num));
                            this.contactsDb.database.close();
                            number = number + 1;
                            String count = String.valueOf(number);
                            this.contactsDb.insertCallLog(num, "1", count, name, userHost, "00.00");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // An unmatched number is shown under the app's name instead of "Unknown". The
                    // log above has already stored "Unknown".
                    if (name.equals("Unknown")) {
						name = getResources().getString(R.string.app_name);
                    }
                    // Swaps in the in-call layout. The views are looked up again because the old
                    // references belong to the replaced layout. statusView is re-bound so
                    // updateStatus writes to the in-call status line.
                    setContentView(R.layout.activity_aftercall);
                    ImageView contactImage = (ImageView) findViewById(R.id.caller_imageview);
                    contactImage.setImageBitmap(loadContactPhoto(num));
					statusView = (TextView) findViewById(R.id.statusMsg);
                    dtmfLayout = (TableLayout) findViewById(R.id.dtmf_Num_layout);
                    TextView phno = (TextView) findViewById(R.id.phno);

                    // The number is shown as a second line under the name: centred, at 60% size
                    // and in white.
                    Spannable numberSpan = new SpannableString(num);
                    numberSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, numberSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numberSpan.setSpan(new RelativeSizeSpan(0.60f), 0, numberSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    numberSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, numberSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    phno.setText(TextUtils.concat(name, "\n", numberSpan));
                    callTimer = (Chronometer) findViewById(R.id.callTimer);
                    // The call is placed only after the in-call screen and its timer view are
                    // bound, so status broadcasts find the views they update.
                    SipEngine.getInstance().callSession.makeCall(num);


                }
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
        }


    }

    public void onCallConf(View v) {


    }

    /**
     * Dismisses any volume dialog, leaves call mode, stops the proximity service and restores the
     * volume stream. The SIP hang-up runs on its own thread so the UI thread is not blocked.
     */
    public void onCallEnd(View v) {
        onSettingsPad(null);
        inCall = false;
        MainActivity.appContext.stopService(new Intent(MainActivity.appContext, ProximityService.class));

        setVolumeControlStream(savedVolumeStream);

        Thread th = new Thread(new Runnable() {
            public void run() {
                try {
                    SipEngine.getInstance().callSession.hangUp();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        th.start();

        // Returns to the dialer layout and refreshes the balance.
        setContentView(R.layout.activity_main);
        loadBalance(this);
        // Turns SCO off only if this screen turned it on.
        if (bluetoothOn) {
            bluetoothOn = false;
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();

        }
        // Restores audio and stops volume and sensor handling. These share one try, so a failure
        // in an earlier call skips the ones after it.
        try {
            AudioRouter.restoreAudioState();
            volumeController.deactivate();
           sensorManager.unregisterListener(this);
        } catch (Exception e) {
        }

        // onCreate registers the receiver and makes the tone generator and wake lock again.
        unregisterReceiver(callReceiver);
        toneGenerator.release();
        wakeLock.release();
        // Runs the whole setup again on the same instance with an empty Bundle. That includes
        // super.onCreate, setContentView, session start and StartActivity.instance.finish().
        onCreate(new Bundle());
    }

    /**
     * Opens the call-log list. A chosen number comes back through onActivityResult under
     * historyRequest.
     */
    public void onCallHistoryClick(View v) {
        Intent callLog = new Intent(this, ListCallLogs.class);
        startActivityForResult(callLog, historyRequest);
    }

    public void onCallHold(View v) {

    }

    /**
     * ADJUST_SAME with FLAG_SHOW_UI shows the music-stream volume panel without changing its
     * level. The speakerphone is then toggled and the icon swapped.
     */
    public void onCallLoud(View v) {
        ImageButton loudSpeaker = (ImageButton) this.findViewById(R.id.call_loud);


        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        if (!speakerOn) {
            speakerOn = true;
            audioManager.setSpeakerphoneOn(true);
            loudSpeaker.setImageResource(R.drawable.speakerloud);
        } else {
            speakerOn = false;
            audioManager.setSpeakerphoneOn(false);
            loudSpeaker.setImageResource(R.drawable.speaker);

        }
    }

    /**
     * Hides the dial button and shows the end button in the current layout. It needs a layout that
     * contains both views.
     */
    public void onCallStatus(View v) {
        CircleButton dialPad = (CircleButton) findViewById(R.id.phone_dial);
        ImageButton endButton = (ImageButton) findViewById(R.id.phone_end);
        dialPad.setVisibility(View.GONE);
        endButton.setVisibility(View.VISIBLE);
    }

    /**
     * Muting works by setting the static RtpSession.active flag to false and swapping the icon.
     * Unmuting sets it back to true.
     */
    public void onCallmute(View v) {

        ImageButton muteButton = (ImageButton) this.findViewById(R.id.call_mute);

        if (!muted) {
            RtpSession.active = false;
            muted = true;
            muteButton.setImageResource(R.drawable.muted);

        } else {
            RtpSession.active = true;
            muted = false;
            muteButton.setImageResource(R.drawable.mutee);
        }
    }

    /**
     * Opens the contact picker, limited to phone entries. The choice returns under
     * pickContactRequest.
     */
    public void onContactClick(View v) {
        Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(pickContact, pickContactRequest);
    }

    /**
     * Opens the system insert-contact screen with the dialed number prefilled. The extra asks that
     * screen to close after saving, and the result returns through the contact branch of
     * onActivityResult.
     */
    public void onContactadd(View v) {
        String phoneNumber = numberField.getText().toString();

        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        intent.putExtra("finishActivityOnSaveCompleted", true);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
        self.startActivityForResult(intent, pickContactRequest);
    }


    /**
     * The most recently created MainActivity. The opcode callbacks post their UI work through it.
     */
    public static MainActivity instance;
    public static int requestReset = 1;
    public static int requestSuccess = 2;
    /**
     * ptimeJson is set by onOpcodeResponse only when the ptime value is valid JSON. When
     * loginState is "2", the next onResume restores the in-call display; onResume then sets it
     * back to "1".
     */
    public static String ptimeJson = null, loginState = "1";
    public static String opcodeKey = "opcode";
    /**
     * The stored opcode, loaded from preferences in onCreate. The receiver re-sends it on
     * reconnect, and onOpcodeResponse saves it back.
     */
    public static String opcode = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captured before super.onCreate, so later restores return to the stream the activity
        // started with.
        savedVolumeStream = getVolumeControlStream();
        super.onCreate(savedInstanceState);
        // Registered first. This pairs with the unregister in onCallEnd, which runs just before
        // this method is called again.
        registerReceiver(callReceiver, new IntentFilter(AppConfig.mainBroadcastAction));
        instance = this;
        StartActivity.appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        balanceText = (TextView) findViewById(R.id.balance);
        contactsDb = new CallLogHelper(MainActivity.this);
        // permitAll on the UI thread lets the database and other blocking work in this class run
        // there without StrictMode penalties.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        self = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String footerText = prefs.getString(AppConfig.footerTextKey, null);
        // Closes the launch screen. This relies on StartActivity having set its static instance
        // beforehand.
        StartActivity.instance.finish();
        balanceUrl = prefs.getString(AppConfig.balanceUrlPrefKey, null);
        rememberLogin = prefs.getBoolean(AppConfig.autoLoginKey, false);

        autoLogin = prefs.getBoolean(AppConfig.planName, false);
        displayName = prefs.getString(AppConfig.headerTextKey, null);
        showMenuItem = prefs.getBoolean(AppConfig.settingsKey, false);
        opcode = prefs.getString(AppConfig.opcodePrefKey, null);

        footerView = (TextView) findViewById(R.id.footer);
        footerTextView = (TextView) findViewById(R.id.footer_txt);
        footerTextView.setSelected(true);

        // The scrolling footer is shown only for a stored value other than the literal "null".
        // setSelected(true) above is what lets the marquee run.
        if (footerText != null && !footerText.equals("null")) {
            footerTextView.setVisibility(View.VISIBLE);
            footerTextView.setText(footerText);
        }
        // Replaces the standard action bar with a custom view whose button shows the stored header
        // text, when there is one.
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayUseLogoEnabled(false);
        ab.setDisplayShowCustomEnabled(true);


        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
        View mCustomView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_layout, null);
        Button headerButton = (Button) mCustomView.findViewById(R.id.logo1);
        if (displayName != null) {
            headerButton.setText(displayName);
        }
        ab.setCustomView(mCustomView, layout);

        loadSipServers();

        // DTMF feedback tones on the DTMF stream at full volume. onCallEnd and onDestroy release
        // the generator.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);


        appContext = getApplicationContext();

        // Saves the audio routing here. onCallEnd and both sign-out paths restore it.
        AudioRouter.saveAudioState();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Uses ModernVolumeController when VolumeController.isSupported(5) is true, and
        // LegacyVolumeController otherwise.
        VolumeController controller = ((!VolumeController.isSupported(5)) ? new LegacyVolumeController() : new ModernVolumeController());
        controller.attach(this);
        this.volumeController = controller;
        this.sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        this.proximitySensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // The lock is not reference counted, so the second acquire adds nothing, and a single
        // release frees it.
        this.wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(this.wakeLockFlag, "SipService");
        this.wakeLock.setReferenceCounted(false);
        this.wakeLock.acquire();
        this.wakeLock.acquire();


        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
        afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
        callTimer = (Chronometer) findViewById(R.id.callTimer);
        LinearLayout button0 = (LinearLayout) findViewById(R.id.num_zero);
        final ImageButton backButton = (ImageButton) findViewById(R.id.backDelete);

        numberField = (EditText) findViewById(R.id.dailedNumber);
        // A "PhoneNumber" extra in the launching intent prefills the field. Without it the field
        // is set to null and shows empty.
        initialNumber = getIntent().getStringExtra("PhoneNumber");
        numberField.setText(initialNumber);
        statusView = (TextView) findViewById(R.id.statusMsg);
        try {
            // Starts the SIP session. A failure is ignored, and later status broadcasts report the
            // state.
            SipEngine.getInstance().startSession();
        } catch (Exception ex) {

        }

        // Backspace. With a cursor and no selection, it removes the character before the cursor:
        // "12345" with the cursor at 3 becomes "12" + "45" = "1245", and the cursor moves to 2.
        // With a selection from 1 to 3 it gives "1" + "45" = "145", with the cursor at 1. With the
        // cursor at 0 nothing changes.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectionStart = numberField.getSelectionStart();
                selectionEnd = numberField.getSelectionEnd();
                numberText = numberField.getText().toString();


                String newNumber = numberText;
                if (selectionStart != 0 || selectionEnd != 0) {
                    if (selectionStart == selectionEnd && selectionStart > 0) {
                        String tempStr = numberText.substring(0, selectionStart);
                        String tempStr1 = numberText.substring(selectionStart, numberText.getBytes().length);
                        tempStr = tempStr.substring(0, tempStr.getBytes().length - 1);
                        newNumber = tempStr + tempStr1;
                        selectionStart--;
                    } else if (selectionStart != selectionEnd) {
                        newNumber = numberText.substring(0, selectionStart)
                                + numberText.substring(selectionEnd, numberText.getBytes().length);
                    }
                }
                numberField.setText(newNumber);
                numberField.setSelection(selectionStart);

            }
        });
        // A long press on 0 inserts '+' at the cursor; appendDigit plays no tone for it.
        button0.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                appendDigit("+");
                return true;
            }
        });
        // A long press on backspace clears the whole number.
        backButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearNumber();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The first menu item is visible only when the settings preference loaded in onCreate is
        // true.
        if (showMenuItem) {
            menu.getItem(0).setVisible(true);
        } else {
            menu.getItem(0).setVisible(false);
        }
        return true;
    }

    /**
     * unregisterReceiver throws if the receiver is not registered, so the try keeps teardown
     * going. The tone generator and wake lock are then released.
     */
    protected void onDestroy() {
        try {
            unregisterReceiver(this.callReceiver);
        } catch (Exception ex) {
        }
        toneGenerator.release();
        wakeLock.release();

        super.onDestroy();
    }

    /**
     * Signs out without a confirmation dialog. Unlike the back-button path, it leaves the
     * phone_book table unchanged. The outer thread does the offline notice and audio restore, then
     * starts an inner thread for the timed shutdown and process exit.
     */
    public void onExistsClick(View v) {
        final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        dialog.setMessage("Please Wait Signing out...");
        dialog.show();
        Thread th = new Thread() {

            public void run() {
                try {
                    SipEngine.getPresenceManager().notifyOffline();
                    MainActivity.this.setVolumeControlStream(savedVolumeStream);
                    AudioRouter.restoreAudioState();
                    Thread th = new Thread() {
                        public void run() {
                            try {
                                try {
                                    SipEngine.getInstance().stopForeground(true);
                                } catch (Exception ex) {

                                }

                                Thread.sleep(2000L);

                                SipEngine.getInstance().stopSession();
                                stopService(AppConfig.callIntent);
                                dialog.dismiss();
                                MainActivity.this.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    th.start();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        };
        th.start();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu items are ignored during a call. The method returns true either way.
        if (!inCall) {
            switch (item.getItemId()) {
                case R.id.action_settings:

                    startActivity(new Intent(MainActivity.this, SettingsPreferenceActivity.class));
                    break;
                case R.id.action_about:
                    startActivity(new Intent(MainActivity.this, aboutus.class));
                    break;
                case R.id.action_checkRates:
                    startActivity(new Intent(MainActivity.this, CheckRatesActivity.class));
                    break;
                case R.id.action_rechargeHistory:
                    startActivity(new Intent(MainActivity.this, RechargeHistoryctivity.class));
                    break;
                case R.id.action_transactionHistory:
                    startActivity(new Intent(MainActivity.this, TransactionHistory.class));
                    break;
                case R.id.action_transaction:
                    startActivity(new Intent(MainActivity.this, Transaction.class));
                    break;
                case R.id.action_rechargePin:
                    startActivity(new Intent(MainActivity.this, rechargepin.class));
                    break;
                case R.id.action_changePassword:
                    startActivity(new Intent(MainActivity.this, ChangePassword.class));
                    break;
                case R.id.action_myAccount:
                    startActivity(new Intent(MainActivity.this, myaccount.class));
                    break;

                case R.id.action_resetOp:
                    // After confirmation, auto-login is turned off and presence is marked
                    // disconnected. The session and call service stop, StartActivity opens, and
                    // the process ends.
                    new AlertDialog.Builder(this)
                            .setTitle("Reset Username/Password")
                            .setMessage("Do you want to Reset?")
                            .setNegativeButton(android.R.string.no, null)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface arg0, int arg1) {
                                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                                    editor.putBoolean(AppConfig.autoLoginKey, false);
                                    editor.commit();
                                    editor.apply();
                                    PresenceManager.connected=false;
                                    SipEngine.getInstance().stopSession();
                                    stopService(AppConfig.callIntent);

                                    Intent callLog = new Intent(MainActivity.this, StartActivity.class);
                                    MainActivity.this.startActivity(callLog);
                                    MainActivity.this.finish();
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                }
                            }).create().show();


                    break;
                default:
            }
        }


        return true;
    }

    /**
     * Closes the reconnect progress dialog, if one exists, and shows an error toast. The work is
     * posted through instance, so it runs on that activity's UI thread.
     */
    @Override
    public void onOpcodeFailure() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                if (instance.progressDialog != null) {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            instance.progressDialog.dismiss();
                        }
                    });
                }


                Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Reads the outbound address, SIP server, header and footer from keys "out", "si", "hd" and
     * "ft" of the parsed response. The ptime value is kept only when it is present and valid JSON.
     */
    @Override
    public void onOpcodeResponse(e base) {
        final String outboundAddress = base.e("out").e();
        final String sipServer = base.e("si").e();
        final String headerText = base.e("hd").e();
        final String footerText = base.e("ft").e();
        if (base.d("ptime")) {
            if (StartActivity.isValidJson(base.e("ptime").e())) {
                ptimeJson = base.e("ptime").e();
            }
        }

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.appContext).edit();

                    // A non-blank "burl" in ptime becomes the balance URL. Otherwise the literal
                    // "null" is stored, which makes loadBalance use its built-in default.
                    if (ptimeJson != null) {
                        JSONObject jsonObject = new JSONObject(ptimeJson);
                        if (jsonObject.has("burl") && !jsonObject.isNull("burl") && !jsonObject.getString("burl").trim().equals("")) {
                            editor.putString(AppConfig.balanceUrlPrefKey, jsonObject.getString("burl").trim());
                        } else {
                            editor.putString(AppConfig.balanceUrlPrefKey, "null");
                        }

                    }

                    // A "host:port" value is split at the colon, so "sip.example.org:5060" stores
                    // host "sip.example.org" and port "5060". Without a colon only the host is
                    // written, and any previously stored port stays.
                    if (sipServer.indexOf(":") != -1) {
                        try {
                            editor.putString(AppConfig.portPrefKey, sipServer.split(":")[1]);
                            editor.putString(AppConfig.userHostKey, sipServer.split(":")[0]);
                        } catch (Exception ex) {

                        }
                    } else {
                        editor.putString(AppConfig.userHostKey, sipServer);
                    }

                    if (outboundAddress.indexOf(":") != -1) {
                        try {
                            editor.putString(AppConfig.outboundHostPrefKey, outboundAddress.split(":")[0]);
                            editor.putString(AppConfig.outboundPortPrefKey, outboundAddress.split(":")[1]);
                        } catch (Exception ex) {

                        }
                    } else {
                        editor.putString(AppConfig.outboundHostPrefKey, outboundAddress);
                    }

                    // The header, footer and opcode are stored for the next onCreate. commit
                    // writes them synchronously; the following apply writes the same edits again.
                    editor.putString(AppConfig.footerTextKey, footerText);
                    editor.putString(AppConfig.headerTextKey, headerText);
                    editor.putString(AppConfig.opcodePrefKey, opcode);

                    editor.commit();

                    editor.apply();
                    // Clears both pending-reconnect flags, reloads the account from the new
                    // settings and restarts the SIP session.
                    if (sipServer != null) {
                        connectingIn = false;
                        connectingOut = false;
                        AppConfig.autoLoginEnabled = true;
                        SettingsPreferenceActivity.loadAccount(appContext);


                        try {
                            SipEngine.getInstance().startSession();
                        } catch (Exception ex) {
                        }

                    }

                    // The dismiss is posted through StartActivity's instance.
                    if (instance.progressDialog != null) {
                        StartActivity.instance.runOnUiThread(new Runnable() {
                            public void run() {
                                instance.progressDialog.dismiss();
                            }
                        });
                    }
                } catch (Exception e) {
                    // On any failure while storing or starting, the progress dialog is still
                    // dismissed, so the screen is not left blocked.
                    if (instance.progressDialog != null) {
                        instance.runOnUiThread(new Runnable() {
                            public void run() {
                                instance.progressDialog.dismiss();
                            }
                        });
                    }
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Behaves like onOpcodeFailure, but with a timeout message.
     */
    @Override
    public void onOpcodeTimeout() {
        instance.runOnUiThread(new Runnable() {
            public void run() {
                if (instance.progressDialog != null) {
                    instance.runOnUiThread(new Runnable() {
                        public void run() {
                            instance.progressDialog.dismiss();
                        }
                    });
                }


                Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Shows a cancelable message dialog. With resetLogin set, OK also turns off auto-login, marks
     * presence disconnected, and returns to StartActivity.
     */
    public void showDialog(String msg, final boolean resetLogin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (resetLogin) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putBoolean(AppConfig.autoLoginKey, false);
                            editor.commit();
                            editor.apply();
                            PresenceManager.connected=false;
                            MainActivity.this.finish();
                            MainActivity.this.startActivity(new Intent(MainActivity.this, StartActivity.class));
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    @Override
    protected void onResume() {
        // Refreshes the balance on every resume. When loginState is "2", it shows the in-call row,
        // fills in CallSession.remoteAddress, shows the end button and restarts the timer from
        // zero.
        loadBalance(this);
        if (loginState.equals("2")) {
            updateStatus("connected");
            beforeDialRow.setVisibility(View.GONE);
            afterDialRow.setVisibility(View.VISIBLE);
            String num = CallSession.remoteAddress;
            clearNumber();
            numberField.setText(num);
            onCallStatus(null);
            startTimer();

        }
        // Reset each time, so the in-call restore above happens once per "2" setting.
        loginState = "1";
        super.onResume();
    }

    /**
     * Treats values[0] as the proximity distance. A reading of 0 takes the wake lock, and any
     * other reading releases it. The isHeld checks avoid a repeated acquire or release.
     */
    public void onSensorChanged(SensorEvent event) {
        float distance = event.values[0];
        if (distance == 0) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Opens the CDR list screen.
     */
    public void onSettingsClick(View v) {
        startActivity(new Intent(this, ListCDR.class));
    }

    /**
     * A null view only dismisses any open booster dialog; onCallEnd calls it this way. A real
     * click builds a new dialog each time.
     */
    public void onSettingsPad(View v) {
        if (v == null) {
            if (volumeDialog != null)
                volumeDialog.dismiss();

        } else {
            volumeDialog = new Dialog(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.volume_booster_dialog, (ViewGroup) findViewById(R.id.vol_booster_layout));
            volumeDialog.setTitle("Volume Booster");
            volumeDialog.setContentView(layout);

            final CheckBox checkBoxMic = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
            final CheckBox checkBoxSpk = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);

            final SeekBar micBoost = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
            final SeekBar spkBoost = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

            // The booster levels are stored as strings. A level that was never saved starts the
            // slider at 100.
            micBoost.setProgress(Integer.parseInt(prefs.getString(AppConfig.micVolumeKey, "100")));
            spkBoost.setProgress(Integer.parseInt(prefs.getString(AppConfig.spkVolumeKey, "100")));

            // A booster's check box and slider are enabled only when both its static AppConfig
            // flag and its saved preference are true.
            if (AppConfig.volBoosterEnabled && prefs.getBoolean(AppConfig.volBoosterKey, false)) {
                micBoost.setEnabled(true);
                checkBoxMic.setChecked(true);
            } else {
                micBoost.setEnabled(false);
                checkBoxMic.setChecked(false);
            }
            if (AppConfig.spkBoosterEnabled && prefs.getBoolean(AppConfig.spkBoosterKey, false)) {

                checkBoxSpk.setChecked(true);
                spkBoost.setEnabled(true);

            } else {
                checkBoxSpk.setChecked(false);
                spkBoost.setEnabled(false);

            }
            // Each listener creates its own Editor when the dialog is built. Every click writes
            // the check state back and updates the matching static flag.
            checkBoxMic.setOnClickListener(new View.OnClickListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                SeekBar sb1 = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);

                public void onClick(View v) {

                    if (checkBoxMic.isChecked()) {
                        AppConfig.volBoosterEnabled = true;
                        sb1.setEnabled(true);
                        editor.putBoolean(AppConfig.volBoosterKey, true);

                    } else {
                        AppConfig.volBoosterEnabled = false;
                        sb1.setEnabled(false);
                        editor.putBoolean(AppConfig.volBoosterKey, false);
                    }
                    editor.commit();
                    editor.apply();
                }

            });
            checkBoxSpk.setOnClickListener(new View.OnClickListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                SeekBar sb1 = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);

                public void onClick(View v) {

                    if (checkBoxSpk.isChecked()) {
                        AppConfig.spkBoosterEnabled = true;
                        sb1.setEnabled(true);
                        editor.putBoolean(AppConfig.spkBoosterKey, true);

                    } else {
                        AppConfig.spkBoosterEnabled = false;
                        sb1.setEnabled(false);
                        editor.putBoolean(AppConfig.spkBoosterKey, false);
                    }
                    editor.commit();
                    editor.apply();
                }

            });
            micBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                @Override
                public void onProgressChanged(SeekBar seek_volume, int progress, boolean fromUser) {
                    // Gain is 1 + progress / 1000, so progress 100 gives 1.1 and 500 gives 1.5. It
                    // is applied live while dragging and saved as a string when the drag ends.
                    AppConfig.micGain = 1.0 + ((double) progress) / 1000;

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    AppConfig.micGain = 1.0 + ((double) seekBar.getProgress()) / 1000;
                    editor.putString(AppConfig.micVolumeKey, String.valueOf(seekBar.getProgress()));
                    editor.commit();
                    editor.apply();

                }
            });
            spkBoost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

                @Override
                public void onProgressChanged(SeekBar seek_volume, int progress, boolean fromUser) {
                    // The speaker gain uses the same mapping as the mic gain: progress 250 gives
                    // 1.25.
                    AppConfig.spkGain = 1.0 + ((double) progress) / 1000;

                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    AppConfig.spkGain = 1.0 + ((double) seekBar.getProgress()) / 1000;
                    editor.putString(AppConfig.spkVolumeKey, String.valueOf(seekBar.getProgress()));
                    editor.commit();
                    editor.apply();

                }
            });
            volumeDialog.show();


        }
    }


    /**
     * Ignores null and the literal "null". During an active call, "Connected" is coloured green,
     * and every status except "Registered" replaces the text. Outside a call the text is written
     * in black.
     */
    private void updateStatus(String status) {
        if (status != null && !status.equals("null")) {
            if (SipEngine.getInstance().callSession.isActive()) {
                if (status == "Connected") {
                    statusView.setTextColor(Color.parseColor("green"));
                    statusView.setText(status);
                }
                if (status != "Registered") {
                    statusView.setText(status);
                }


            } else {
                if (SipEngine.getInstance().callSession.isActive()) {

                } else {
                    statusView.setText(status);
                    statusView.setTextColor(Color.parseColor("black"));

                }

            }

        }
    }

    /**
     * Rebuilds AppConfig.sipServers from preference entries "Status_0" up to "Status_(array_size -
     * 1)". A missing entry is added as null. A size of 0 leaves the list empty.
     */
    private void loadSipServers() {
        AppConfig.sipServers.clear();
        int size = prefs.getInt("array_size", 0);
        for (int i = 0; i < size; i++) {
            String sipServer = prefs.getString("Status_" + i, null);
            AppConfig.sipServers.add(sipServer);

        }

    }

    /**
     * Finds the contact matching the number and loads its photo. It falls back to the bundled
     * unknown-contact image when there is no match or no photo URI, or the image fails to load.
     */
    private Bitmap loadContactPhoto(String num) {
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(num));
        String[] projection = new String[]{ContactsContract.Contacts.PHOTO_URI};

        ContentResolver cr = getContentResolver();
        Cursor cursor = cr
                .query(uri, projection, null, null, null);
        if (cursor.moveToFirst()) {
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            cursor.close();
            if (photoUri != null && !photoUri.equals("")) {
                try {
                    return MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri));
                } catch (FileNotFoundException e) {

                } catch (IOException e) {

                } catch (Exception e) {

                }


            }
        }
        cursor.close();
        return BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
    }

    /**
     * Slides the DTMF keypad up from its own height over 500 ms to show it, or down by its height
     * to hide it, and swaps the toggle icon to match.
     */
    public void showKeypadClick(View v) {
        ImageButton image = (ImageButton) this.findViewById(R.id.show_dtmf);
        if (!keypadVisible) {
            dtmfLayout.setVisibility(View.VISIBLE);
            TranslateAnimation animate = new TranslateAnimation(0, 0, dtmfLayout.getHeight(), 0);

            animate.setDuration(500);

            dtmfLayout.startAnimation(animate);
            keypadVisible = true;
            image.setImageResource(R.drawable.keypadiconon);
        } else {
            TranslateAnimation animate = new TranslateAnimation(0, 0, 0, dtmfLayout.getHeight());
            animate.setDuration(500);
            dtmfLayout.startAnimation(animate);
            dtmfLayout.setVisibility(View.INVISIBLE);
            keypadVisible = false;
            image.setImageResource(R.drawable.keypadicon);
        }
    }


}
