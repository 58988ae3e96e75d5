/*
 * Drives the login flow against the local test operator from Host, checking what is stored in
 * preferences and the opcode table, shown as dialer status, toast or alert, and sent on the
 * network. Most tests call login with a user name, password and operator code, then follow the
 * screen they expect and wait for a result that arrives asynchronously.
 */
package com.selsafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.selsafen.account.AccountInfo;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.SettingsPreferenceActivity;
import com.selsafen.ui2.StartActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zoolu.b.h.h;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Host {
    @Test
    public void loginOpensDialerAndRegisters() throws Exception {
        // A known code with the right password should store loopback and the operator's SIP port
        // as both user and outbound server, store the branding texts and balance URL, and then
        // register.
        login("alice", "secret123", "4455");
        MainActivity main = follow(MainActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("127.0.0.1", prefs.getString("user_host", null));
        assertEquals(String.valueOf(operator.sipPort), prefs.getString("userName_port", null));
        assertEquals("127.0.0.1", prefs.getString("outbound_host", null));
        assertEquals(String.valueOf(operator.sipPort), prefs.getString("outbound_port", null));
        assertEquals("VoiceBold", prefs.getString("header_text", null));
        assertEquals("Welcome to VoiceBold", prefs.getString("footer_text", null));
        assertEquals(operator.balanceUrl, prefs.getString("balance_url", null));
        // Registration runs after the dialer opens, so the status is polled rather than read once.
        await(() -> "Registered".equals(status(main)));
        assertTrue(operator.bindings.containsKey("alice"));
        // The opcode table keeps the login: the typed code 4455 is expected back as 3104455,
        // stored beside the user name.
        Cursor logins = new CallLogHelper(app).runQuery("select opcode, userName from opcode");
        assertTrue(logins.moveToFirst());
        assertEquals("3104455 alice", logins.getString(0) + " " + logins.getString(1));
        logins.close();
    }

    @Test
    public void unknownOperatorCodeIsRefused() throws Exception {
        // 9999 is not a code the test operator knows, so the login must end in the "Invalid
        // opcode!" toast.
        login("alice", "secret123", "9999");
        await(() -> "Invalid opcode!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyCredentialsAreAskedFor() {
        // An empty user name must be caught on the screen: an alert appears and the operator
        // receives no request at all.
        login("", "secret123", "4455");
        assertEquals("Please enter credentials !", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(operator.requests.isEmpty());
    }

    @Test
    public void noAnswerRetriesOnceThenTimesOut() throws Exception {
        h.timeoutMillis = 300;
        DatagramSocket first = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        DatagramSocket second = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // The server list is replaced by two loopback sockets bound to free ports (port 0) that
        // never reply, so every login request sent to them goes unanswered.
        com.selsafen.ui2.AppConfig.sipServers.clear();
        com.selsafen.ui2.AppConfig.sipServers.add("127.0.0.1:" + first.getLocalPort());
        com.selsafen.ui2.AppConfig.sipServers.add("127.0.0.1:" + second.getLocalPort());
        login("alice", "secret123", "4455");
        await(() -> "Connection Timeout!".equals(ShadowToast.getTextOfLatestToast()));
        Set<String> transactions = new HashSet<String>();
        for (DatagramSocket socket : new DatagramSocket[]{first, second}) {
            // After the timeout toast, each socket is drained until 200 ms pass without a
            // datagram; the SocketTimeoutException ends the loop and closes that socket.
            socket.setSoTimeout(200);
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength());
                    // The 20 characters from "branch=" hold the start of the Via branch id, and
                    // retransmissions of one transaction reuse their branch, so the set counts
                    // transactions rather than datagrams.
                    transactions.add(text.substring(text.indexOf("branch="), text.indexOf("branch=") + 20));
                }
            } catch (java.net.SocketTimeoutException done) {
                socket.close();
            }
        }
        // Two transactions across both sockets: the first attempt and one retry.
        assertEquals(2, transactions.size());
    }

    @Test
    public void rememberedLoginGoesStraightToDialer() throws Exception {
        // With a stored opcode and the autologin flag set, StartActivity must finish at once and
        // hand over to MainActivity without showing the form.
        prefs("opcode", "3104455");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("user_autologin", true).commit();
        StartActivity start = launch(StartActivity.class);
        assertTrue(start.isFinishing());
        follow(MainActivity.class);
    }

    @Test
    public void aSetPortIsKeptWhenTheOtherIsEmpty() {
        // Each half sets one port, blanks the other and reads them through a different loader. The
        // set port is kept, and the blank one takes its default: 345 for the outbound port, 5060
        // for the user port.
        prefs("userName_port", "7000");
        prefs("outbound_port", "");
        AccountInfo account = AppConfig.loadAccountSettings(app);
        assertEquals(7000, account.port);
        assertEquals(345, account.outboundPort);
        prefs("userName_port", "");
        prefs("outbound_port", "6000");
        account = SettingsPreferenceActivity.loadAccount(app);
        assertEquals(5060, account.port);
        assertEquals(6000, account.outboundPort);
    }

    @Test
    public void wrongPasswordIsShownOnTheDialer() throws Exception {
        // A wrong password still opens the dialer; the refusal shows up only as its status.
        login("alice", "wrong-pass", "4455");
        MainActivity main = follow(MainActivity.class);
        await(() -> "Password Wrong".equals(status(main)));
    }

    @Test
    public void unansweredRegistrationRequestsTheOpcodeAgain() throws Exception {
        login("alice", "secret123", "4455");
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // The stored user_host shows that the login answer has arrived. Only then is the outbound
        // port moved to a silent socket, so the registration that follows goes unanswered.
        await(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("user_host", null) != null);
        prefs("outbound_port", String.valueOf(silent.getLocalPort()));
        h.timeoutMillis = 300;
        MainActivity main = follow(MainActivity.class);
        await(() -> "Registered".equals(status(main)));
        // Reaching Registered with two MESSAGE requests means the unanswered registration led to
        // asking for the opcode a second time.
        assertEquals(2, operator.requests.stream().filter(r -> r.startsWith("MESSAGE")).count());
        silent.close();
    }
}
