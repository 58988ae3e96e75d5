package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.voicebold.dialer.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends Host {
    static String number(Activity main) {
        return ((android.widget.EditText) main.findViewById(R.id.dailedNumber)).getText().toString();
    }

    int logged(String number, String type) {
        Cursor c = new CallLogHelper(app).runQuery("select * from contacts_log");
        int rows = 0;
        while (c.moveToNext()) {
            if (c.getString(c.getColumnIndex("contact_id")).equals(number) && c.getString(c.getColumnIndex("type")).equals(type)) {
                rows++;
            }
        }
        c.close();
        return rows;
    }

    /** The statuses the SIP service broadcast. */
    List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<Integer>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            statuses.add(sent.getIntExtra("status", -1));
        }
        return statuses;
    }

    MainActivity call(MainActivity main, String number) throws Exception {
        type(main, R.id.dailedNumber, number);
        click(main, R.id.phone_dial);
        return main;
    }

    @Test
    public void echoCallConnectsAndHangsUp() throws Exception {
        MainActivity main = call(dialer(), "600");
        await(() -> "Connected".equals(status(main)));
        assertTrue(statuses().toString(), statuses().containsAll(Arrays.asList(2010, 2009, 2008)));
        assertEquals(1, logged("600", "1"));
        assertEquals(12345, shadowOf(SipEngine.getInstance()).getLastForegroundNotificationId());
        main.onCallEnd(null);
        await(() -> main.findViewById(R.id.phone_dial) != null && operator.cdrs.size() == 1);
        assertEquals("600", operator.cdrs.get(0)[1]);
    }

    @Test
    public void farEndHangUpReturnsToDialer() throws Exception {
        MainActivity main = call(dialer(), "600");
        await(() -> "Connected".equals(status(main)));
        operator.hangUpEcho();
        await(() -> main.findViewById(R.id.phone_dial) != null);
    }

    @Test
    public void refusedCallsShowTheReason() throws Exception {
        MainActivity main = call(dialer(), "12345");
        await(() -> statuses().contains(404) && main.findViewById(R.id.phone_dial) != null);
        operator.data.getJSONObject("subscribers").getJSONObject("alice").put("balance", "0");
        call(main, "600");
        await(() -> statuses().contains(402) && main.findViewById(R.id.phone_dial) != null);
    }

    @Test
    public void emptyNumberFillsInTheLastNumberCalled() throws Exception {
        MainActivity main = call(dialer(), "600");
        await(() -> "Connected".equals(status(main)));
        main.onCallEnd(null);
        await(() -> main.findViewById(R.id.phone_dial) != null);
        click(main, R.id.phone_dial);
        assertEquals("600", number(main));
    }

    @Test
    public void incomingCallIsAccepted() throws Exception {
        MainActivity main = dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        ringing.onAcceptClick(null);
        await(() -> operator.answers.contains(200));
        follow(MainActivity.class);
        assertEquals(1, logged("700", "2"));
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        ringing.onRejectClick(null);
        await(() -> operator.answers.contains(603));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callerCancelClosesRingingScreen() throws Exception {
        dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        operator.cancel();
        await(ringing::isFinishing);
    }
}
