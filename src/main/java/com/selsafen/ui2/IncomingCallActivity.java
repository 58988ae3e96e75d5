/*
 * Full-screen prompt for an incoming call. It wakes the screen over the lock screen and plays the
 * default ringtone through the shared AudioRouter, and the layout wires its accept and reject
 * handlers. Accepting looks up the caller in the contacts and records or increments an
 * incoming-call entry in the local call log for the current user host. It then stops the ringtone,
 * restarts media on the SIP engine's call session and brings MainActivity forward with loginState
 * "2". Rejecting sets loginState "3", stops the ringtone, ends the call and closes the screen.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.voicebold.dialer.app.R;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.CallSession;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.AudioRouter;

public final class IncomingCallActivity extends Activity {

  public static String userHostKey = "user_host";
  /**
   * Assigned in onCreate to the most recently created instance so other code can reach the live
   * screen.
   */
  public static IncomingCallActivity instance;

  String host;
  CallLogHelper callLogHelper;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IncomingCallActivity.instance = this;


    setContentView(R.layout.activity_incoming_call);

    Window win = getWindow();
    // These three flags turn the screen on, show the activity above the lock screen and dismiss
    // the keyguard.
    win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    AudioRouter alertManager = AppConfig.getMediaHolder();

    try {


      // The player is stored on the shared router so the accept and reject handlers stop this same
      // instance through stopMediaPlayer. MediaPlayer.create returns null when it fails; start
      // then throws, the catch swallows it and the call proceeds with no ringtone.
      alertManager.mediaPlayer = MediaPlayer.create(MainActivity.appContext,
        Settings.System.DEFAULT_RINGTONE_URI);

      alertManager.mediaPlayer.start();

    } catch (java.lang.Exception exc) {
      exc.printStackTrace();
    }

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    // Call log rows are keyed by this host as well as by number, so each logged-in host keeps
    // separate counts.
    this.host = preferences.getString(IncomingCallActivity.userHostKey, "");
    this.callLogHelper = new CallLogHelper(this);
  }


  /**
   * Empty override: Back does nothing, so the user has to accept or reject.
   */
  @Override
  public void onBackPressed() {
  }

  public void onAcceptClick(View v) {
    String number = CallSession.remoteAddress;
    String name = null;
    // Looks up the caller's display name by the URI-encoded number. A null cursor leaves name
    // null; a cursor with no match gives "Unknown".
    Cursor contactLookup = this.getApplicationContext().getContentResolver().query(Uri.withAppendedPath(
      ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
      new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
    if (contactLookup != null) {
      String resultName = null;
      if (contactLookup.moveToFirst()) {
        resultName = contactLookup.getString(contactLookup.getColumnIndex(
          ContactsContract.PhoneLookup.DISPLAY_NAME));
      }
      if (contactLookup != null && !contactLookup.isClosed()) {
        contactLookup.close();
      }
      name = resultName != null ? resultName : "Unknown";
    }
    try {
      // Type "2" marks an incoming call. A count of -1 means no row exists yet, so a new row is
      // inserted with count "1". Otherwise, for example, 3 becomes "4" and the minutes are reset
      // to "0:0".
      int count = this.callLogHelper.getCallCount(number, "2", this.host);
      if (count == -1) {
        this.callLogHelper.insertCallLog(number, "2", "1", name, this.host, "0:0");
      } else {
        count++;
        String countTxt = String.valueOf(count);
        String loggedHost = this.host;
        ContentValues values = new ContentValues();
        values.put("noOfTimes", countTxt);
        values.put("totalMin", "0:0");
        this.callLogHelper.open();
        // The update matches on number and host only; the call type is not part of this where
        // clause.
        this.callLogHelper.update("contacts_log", values, "contact_id=? and loggedHost=?",  new String[]{number, loggedHost});
        // The handler opens the database itself around the raw update and closes it right after.
        this.callLogHelper.database.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    AudioRouter alertManager = AppConfig.getMediaHolder();

    alertManager.stopMediaPlayer();

    SipEngine.getInstance().callSession.restartMedia();

    MainActivity.loginState = "2";
    Intent mainIntent = new Intent(this, MainActivity.class);
    // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity on the stack
    // instead of creating another one on top.
    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
      | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(mainIntent);
  }

  public void onRejectClick(View v) {
    MainActivity.loginState = "3";

    AudioRouter alertManager = AppConfig.getMediaHolder();

    alertManager.stopMediaPlayer();

    SipEngine.getInstance().callSession.terminateCall();
    alertManager = AppConfig.getMediaHolder();
    alertManager.stopMediaPlayer();
    finish();
  }


}
