package com.selsafen.sip;

import android.database.Cursor;

import com.selsafen.account.AccountInfo;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.AppConfig;

import java.util.ArrayList;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.c.h;
import org.zoolu.b.c.i;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

/**
 * One instance is created per session start. offline, connected and contactList are static, so all
 * instances share them.
 */
public final class PresenceManager implements i {
    /** Variables **/
    public static ArrayList contactList = new ArrayList();
    h registerAgent = null; //The agent that registers the current account
    AccountInfo accountSettings = null; //Settings for the current account getting managed
    SipEngine sipEngine = null; //The sip engine associated with this presence manager
    f sipProvider = null; //The sip provider managing the presence
    b registrar = null; //The registrar the account registers with
    a fromUri = null; //Message origin
    a toUri = null; //Message recipient
    CallLogHelper contactDatabase = null; //The contact database helper associated with this manager's sip engine
    Cursor cursor = null; //Cursor used in handling the database resultset
    public static boolean offline = false;
    public static boolean connected = false;
    /** Constructor **/
    public PresenceManager(SipEngine sipEngine, f sipProvider) {
        this.sipEngine = sipEngine;
        this.sipProvider = sipProvider;
        accountSettings = AppConfig.loadAccountSettings(this.sipEngine.getApplicationContext());
        // fromUri and toUri are both the account's own username@domain.
        registrar = new b(accountSettings.domain, accountSettings.port);
        fromUri = new a(accountSettings.username + "@" + accountSettings.domain);
        toUri = new a(accountSettings.username + "@" + accountSettings.domain);
        contactDatabase = new CallLogHelper(sipEngine);
    }

    /** Sends an offline notification for this presence manager **/
    public final void notifyOffline() {
        //Notify all contacts that this user has gone offline
        for (int i = 0; i < contactList.size(); i++) {
            a toUri = new a(
                    new b(contactList.get(i).toString(),
                            accountSettings.domain)
            );
            a fromUri = new a(
                    new b(accountSettings.username,
                            accountSettings.domain)
            );
            e notify = org.zoolu.b.f.f.a(sipProvider, "NOTIFY", toUri, fromUri);
            notify.a(new m("Event", "offline"), false);
            if (sipProvider != null) {

                sipProvider.sendMessage(notify);
            }
        }
        // Set before registerAgent.a(0), so a later success callback calls transaction.b() instead of
        // broadcasting 1000.
        offline = true;
        // Requires a SipEngine instance with a non-null sipAgent.
        SipEngine.getInstance().sipAgent.a();
        if (registerAgent != null) {
            registerAgent.a(0);
        }
    }
   
    @Override
    public final void a(String error) {
        // Errors are only broadcast before the first success. Nothing here resets connected.
        if (!this.connected) {
            // The substrings can match anywhere in the text, and the first match wins. Text
            // containing both "520" and "Timeout" gives 2016. Unmatched errors broadcast nothing.
            if (error.contains("404 Not Found") || error.contains("403 Forbidden")) {
                sipEngine.broadcastStatus(403);
            } else if (error.contains("520")) {
                sipEngine.broadcastStatus(2016);
            }else if (error.contains("521")) {
                sipEngine.broadcastStatus(2018);
            }else if (error.contains("522")) {
                sipEngine.broadcastStatus(2017);
            }else if (error.contains("Timeout")) {
                sipEngine.broadcastStatus(2019);
            }
          
        }
    }
   
    @Override
    public final void a(h transaction) {
        this.connected = true;
        // sipEngine.callSession must be non-null here. Status 1000 is only sent when no call is
        // active.
        if (offline)
            transaction.b();
        else if (!sipEngine.callSession.isActive())
            sipEngine.broadcastStatus(1000);
    }

}
