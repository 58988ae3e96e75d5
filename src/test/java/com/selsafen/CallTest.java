/*
 * Exercises calls end to end between the dialer and the operator server on loopback, with the
 * dialer logged in as alice through dialer. Each test dials or is rung, then polls with await
 * until the status line reaches the expected state. Other tests wait on the operator's recorded
 * CDRs, bindings or answers, or on the broadcasts the SIP service sent. Two helpers read what a
 * call left behind: logged scans the app's call log table, and statuses collects the status extra
 * from every broadcast sent since the test began. Activities come from follow, so a screen the app
 * reopens with single top or clear top is the same instance.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;

import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.IncomingCallActivity;
import com.selsafen.ui2.MainActivity;
import com.selsafen.utils.ServiceUtils;
import com.voicebold.dialer.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends Host {
    /**
     * Reads the dialed-number field as text; the view must be an EditText or the cast throws.
     */
    static String number(Activity main) {
        return ((android.widget.EditText) main.findViewById(R.id.dailedNumber)).getText().toString();
    }

    /**
     * Counts the contacts_log rows whose contact_id and type both match, scanning the whole table
     * because the query has no WHERE clause; e.g. one echo call to 600 gives 1 for ("600", "1").
     */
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
            // Takes broadcasts of every action, and one without a status extra adds -1, so callers
            // test membership, not position.
            statuses.add(sent.getIntExtra("status", -1));
        }
        return statuses;
    }

    /**
     * Returns the same activity so a test can dial again on it, as refusedCallsShowTheReason does.
     */
    MainActivity call(MainActivity main, String number) throws Exception {
        type(main, R.id.dailedNumber, number);
        click(main, R.id.phone_dial);
        return main;
    }

    @Test
    public void echoCallConnectsAndHangsUp() throws Exception {
        MainActivity main = call(dialer(), "600");
        // This is the most recent wake lock at dial time; the test checks later that hanging up
        // and destroying the dialer both leave it released.
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();
        await(() -> "Connected".equals(status(main)));
        // containsAll ignores order and repeats; the list itself is the failure message, so a
        // missing status shows what was sent instead.
        assertTrue(statuses().toString(), statuses().containsAll(Arrays.asList(2010, 2009, 2008)));
        assertEquals(1, logged("600", "1"));
        // The SIP engine service must be in the foreground with notification id 12345 before the
        // call is ended.
        await(() -> shadowOf(SipEngine.getInstance()).getLastForegroundNotificationId() == 12345);
        main.onCallEnd(null);
        // Waits for both the dial button to come back and exactly one CDR at the operator; element
        // 1 of that record holds the called number.
        await(() -> main.findViewById(R.id.phone_dial) != null && operator.cdrs.size() == 1);
        assertEquals("600", operator.cdrs.get(0)[1]);
        // The dialer is set up again: the old wake lock is let go and the receiver stays registered once.
        assertFalse(screenOn.isHeld());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(AppConfig.mainBroadcastAction)).size());
        // Destroys the dialer through the controller follow stored, which must leave no wake lock
        // held either.
        shown.get(MainActivity.class).pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void farEndHangUpReturnsToDialer() throws Exception {
        MainActivity main = call(dialer(), "600");
        await(() -> "Connected".equals(status(main)));
        // Ends the call from the operator side, so the dialer has to notice the remote hang-up on
        // its own.
        operator.hangUpEcho();
        await(() -> main.findViewById(R.id.phone_dial) != null);
    }

    @Test
    public void refusedCallsShowTheReason() throws Exception {
        MainActivity main = call(dialer(), "12345");
        // The operator refuses 12345 with SIP 404. statuses keeps earlier entries, so after
        // alice's balance is set to "0" the second call must add 402 on top of them.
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
        // Presses dial with the field as the hang-up left it, which must fill in 600, the last
        // number called.
        click(main, R.id.phone_dial);
        assertEquals("600", number(main));
    }

    @Test
    public void callToRegisteredSubscriberIsPassedOn() throws Exception {
        MainActivity main = dialer();
        // bob: a second subscriber, a SIP peer made of the same stand-in, who answers
        org.zoolu.b.g.f bob = new org.zoolu.b.g.f("127.0.0.1", ServiceUtils.getLocalPort());
        bob.a(new org.zoolu.b.a.b("127.0.0.1", operator.sipPort));
        // A one-element array lets the anonymous callback hand a value back to the test thread for
        // the check that alice was the caller.
        String[] caller = new String[1];
        new org.zoolu.b.c.d(bob, new org.zoolu.b.c.c() {
            @Override
            public void a(org.zoolu.b.c.f call, org.zoolu.b.a.a from) {
                caller[0] = from.b.a();
                call.a("v=0\r\no=bob 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio 40000 RTP/AVP 8\r\n");
            }
        });
        new org.zoolu.b.c.h(bob, new org.zoolu.b.a.b("127.0.0.1", operator.sipPort), new org.zoolu.b.a.a("bob@127.0.0.1"),
                new org.zoolu.b.a.a("bob@127.0.0.1"), "bob", "", "bobpass99", new org.zoolu.b.c.i() {
                    public void a(org.zoolu.b.c.h agent) {
                    }

                    public void a(String error) {
                    }
                }).a(3600);
        // bob.a() runs in finally, so it runs whether or not the awaits and assertion pass.
        try {
            // Dials only once the operator holds bob's binding, so the call cannot race bob's
            // registration.
            await(() -> operator.bindings.containsKey("bob"));
            call(main, "bob");
            await(() -> "Connected".equals(status(main)));
            assertEquals("alice", caller[0]);
        } finally {
            bob.a();
        }
    }

    @Test
    public void incomingCallIsAccepted() throws Exception {
        MainActivity main = dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        ringing.onAcceptClick(null);
        // 200 is SIP's OK for the answered call. The reused dialer then shows lower-case
        // connected, unlike the Connected of outgoing calls, and the call log gets a type "2" row
        // for 700.
        await(() -> operator.answers.contains(200));
        assertEquals("connected", status(follow(MainActivity.class)));
        assertEquals(1, logged("700", "2"));
    }

    @Test
    public void incomingCallIsRejected() throws Exception {
        dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        ringing.onRejectClick(null);
        // 603 is SIP's Decline; the ringing screen must also be finishing.
        await(() -> operator.answers.contains(603));
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void callerCancelClosesRingingScreen() throws Exception {
        dialer();
        operator.call("alice", "700");
        IncomingCallActivity ringing = follow(IncomingCallActivity.class);
        // The operator cancels before anyone answers, and the ringing screen must finish by
        // itself.
        operator.cancel();
        await(ringing::isFinishing);
    }
}
