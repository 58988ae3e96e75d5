/*
 * Checks the dialer screen's features besides the call itself: keypad editing, call history and
 * call records, picking and adding contacts, reset and exit, presence status, SIP messages and the
 * volume booster dialog. Every test starts from dialer. Those that need a finished call use
 * afterEchoCall, which leaves the state of one short echo call to 600. Where the app asks for
 * another activity's result, the test either follows that activity, finishes it and passes its
 * result back through returnResult, or answers at once with a result it builds itself. Contacts
 * queries go through the recording provider that Host installs, so list tests can assert that
 * every cursor was closed.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.PresenceManager;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.LetterTile;
import com.selsafen.ui2.ListCDR;
import com.selsafen.ui2.ListCallLogs;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.voicebold.dialer.app.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.contacts.ContactsStub;

@RunWith(RobolectricTestRunner.class)
public class DialerTest extends Host {
    static String number(Activity main) {
        return ((EditText) main.findViewById(R.id.dailedNumber)).getText().toString();
    }

    /** Hands a finished activity's result back to the one that asked for it, as Android would. */
    static void returnResult(MainActivity main, Intent asked, Activity done) {
        // Robolectric does not route a finished activity's result back by itself, so the result
        // code and data are read from the finished activity's shadow and given to the asking one.
        shadowOf(main).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /**
     * Dials 600, keeps the call up for just over a second, then hangs up. It returns once the dial
     * button is back and the operator has recorded a CDR, so the list tests have one call to show.
     */
    MainActivity afterEchoCall() throws Exception {
        MainActivity main = dialer();
        type(main, R.id.dailedNumber, "600");
        click(main, R.id.phone_dial);
        await(() -> "Connected".equals(status(main)));
        Thread.sleep(1100);
        main.onCallEnd(null);
        await(() -> main.findViewById(R.id.phone_dial) != null && !operator.cdrs.isEmpty());
        return main;
    }

    @Test
    public void dialPadEditsTheNumber() throws Exception {
        MainActivity main = dialer();
        click(main, R.id.num_one);
        click(main, R.id.num_two);
        main.findViewById(R.id.num_zero).performLongClick();
        // Taps 1 and 2, then long-presses 0 for a plus sign: "12+"; one tap on back drops the last
        // character, and a long press clears the field.
        assertEquals("12+", number(main));
        click(main, R.id.backDelete);
        assertEquals("12", number(main));
        main.findViewById(R.id.backDelete).performLongClick();
        assertEquals("", number(main));
    }

    @Test
    public void callHistoryPutsTheChosenNumberInTheDialer() throws Exception {
        MainActivity main = afterEchoCall();
        main.onCallHistoryClick(null);
        // Peeks instead of taking, so the same intent stays queued for follow to launch
        // ListCallLogs.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        ListCallLogs history = follow(ListCallLogs.class);
        ListView list = history.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        // Building the first row queries the contacts provider and puts a cursor in handedOut;
        // assertContactCursorsClosed proves something only because that list is not empty.
        list.getAdapter().getView(0, null, list);
        assertFalse(Contacts.handedOut.isEmpty());
        assertContactCursorsClosed();
        LetterTile tile = new LetterTile(history);
        // The same name must give the same tile colour on every call.
        assertEquals(tile.getTileColor("Bob"), tile.getTileColor("Bob"));
        // Clicking the row must finish the history screen; its result then goes back to the
        // dialer, which must show 600.
        shadowOf(list).performItemClick(0);
        assertTrue(history.isFinishing());
        returnResult(main, asked, history);
        assertEquals("600", number(main));
    }

    @Test
    public void callRecordsListTheSubscribersCalls() throws Exception {
        MainActivity main = afterEchoCall();
        // This handler opens ListCDR, whose adapter is set later, so the test polls until the list
        // has one.
        main.onSettingsClick(null);
        ListView list = follow(ListCDR.class).findViewById(R.id.list_view);
        await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("600", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.number)).getText().toString());
        assertContactCursorsClosed();
    }

    @Test
    public void resetLoginReturnsToTheLoginScreen() throws Exception {
        MainActivity main = dialer();
        // Sets the preference true first, and the read defaults to true, so the check passes only
        // if the reset stored false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_autologin", true).commit();
        shadowOf(main).clickMenuItem(R.id.action_resetOp);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(StartActivity.class);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("user_autologin", true));
    }

    @Test
    public void exitSendsOfflineAndUnregisters() throws Exception {
        MainActivity main = dialer();
        // contactList is static, so bob is removed in finally and later tests start with it empty.
        PresenceManager.contactList.add("bob");
        try {
            main.onExistsClick(null);
            await(() -> !operator.bindings.containsKey("alice"));
        } finally {
            PresenceManager.contactList.clear();
        }
        // Unregistering is a REGISTER with Expires: 0, and bob, the watched contact here, must get
        // a NOTIFY with Event: offline.
        assertTrue(operator.requests.stream().anyMatch(r -> r.startsWith("REGISTER") && r.contains("Expires: 0")));
        assertTrue(operator.requests.stream().anyMatch(r -> r.startsWith("NOTIFY bob") && r.contains("Event: offline")));
    }

    @Test
    public void contactStatusIsSetInThePhoneBook() throws Exception {
        dialer();
        CallLogHelper db = new CallLogHelper(app);
        ContentValues row = new ContentValues();
        row.put("phno", "700");
        row.put("status", "offline");
        db.insertRow("phone_book", row);
        SipEngine.getInstance().updateContactStatus("700", "online");
        // Queries through a new helper after the update, so the check reads what was written to
        // the database.
        Cursor c = new CallLogHelper(app).runQuery("select status from phone_book where phno='700'");
        assertTrue(c.moveToFirst());
        assertEquals("online", c.getString(0));
        c.close();
    }

    @Test
    public void incomingMessageIsAnsweredEachTime() throws Exception {
        dialer();
        String[] binding = operator.bindings.get("alice").split(":");
        String message = "MESSAGE sip:alice@" + operator.bindings.get("alice") + " SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5999;branch=z9hG4bK-test1\r\n"
                + "From: <sip:700@127.0.0.1>;tag=1\r\nTo: <sip:alice@127.0.0.1>\r\nCall-ID: msg-1@127.0.0.1\r\n"
                + "CSeq: 1 MESSAGE\r\nMax-Forwards: 70\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nhi";
        // Binds the socket to 5999, the port in the Via header, because a SIP response goes back
        // to the Via address; the 3 s timeout makes a missing answer fail instead of hanging.
        try (DatagramSocket socket = new DatagramSocket(5999, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(3000);
            for (int n = 0; n < 2; n++) {
                // Changes the branch on each round, test1 then test2, so the second send is a new
                // transaction with the same Call-ID, and each one must get its own 200.
                byte[] bytes = message.replace("test1", "test" + (n + 1)).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(binding[0]), Integer.parseInt(binding[1])));
                DatagramPacket answer = new DatagramPacket(new byte[4096], 4096);
                socket.receive(answer);
                assertTrue(new String(answer.getData(), 0, answer.getLength()).startsWith("SIP/2.0 200"));
            }
        }
    }

    @Test
    public void pickedContactsNumberGoesInTheDialer() throws Exception {
        // Adds the contact before login, so it is in place when the picker result arrives; the URI
        // the test hands back ends in 1 for this only contact.
        ContactsStub.add("Bob", "+1 555-0100", null);
        MainActivity main = dialer();
        main.onContactClick(null);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, asked.getAction());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1")));
        // Spaces, the dash and the plus sign are dropped: "+1 555-0100" becomes "15550100".
        assertEquals("15550100", number(main));
    }

    @Test
    public void addContactSendsTheDialedNumber() throws Exception {
        MainActivity main = dialer();
        type(main, R.id.dailedNumber, "5550199");
        main.onContactadd(null);
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, asked.getAction());
        // The number typed in the field travels as the insert intent's phone extra.
        assertEquals("5550199", asked.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    @Test
    public void volumeBoosterKeepsItsSettings() throws Exception {
        MainActivity main = dialer();
        main.onSettingsPad(main.findViewById(R.id.phone_dial));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_MicBooster)).performClick();
        SeekBar mic = dialog.findViewById(R.id.seek_volume);
        mic.setProgress(400);
        // setProgress does not fire onStopTrackingTouch, which only a finished touch does, so the
        // listener is called by hand as it would be after a drag.
        shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
        // The call with a null view and the reopen check that the new dialog shows the stored
        // settings: mic booster still on at 400, speaker booster still off.
        main.onSettingsPad(null);
        main.onSettingsPad(main.findViewById(R.id.phone_dial));
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(((CheckBox) again.findViewById(R.id.checkbox_MicBooster)).isChecked());
        assertEquals(400, ((SeekBar) again.findViewById(R.id.seek_volume)).getProgress());
        assertFalse(((CheckBox) again.findViewById(R.id.checkbox_SpkBooster)).isChecked());
    }
}
