package com.selsafen.sip;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;

import com.selsafen.account.AccountInfo;
import com.selsafen.db.CallLogHelper;
import com.selsafen.sip.settings.SipSettings;
import com.selsafen.ui2.AppConfig;
import com.selsafen.utils.ServiceUtils;

import java.util.Locale;

import org.zoolu.b.a.b;
import org.zoolu.b.c.h;
import org.zoolu.b.g.f;

/**
 * Service whose onHandleIntent does nothing. onStartCommand returns without calling super, so no
 * intent ever reaches the worker thread. The object only holds the SIP state for the process, and
 * other classes reach it through the static instance.
 */
public class SipEngine extends IntentService {
    //Reference to the current instance of the service
    static SipEngine instance = null;

    /** Variables **/
    String className = SipEngine.class.getName(); //className
    AccountInfo account = null; //Current account
    private f sipProvider = null; //SIP protocol implementation
    public static PresenceManager presenceManager = null; //Utility for responding to presence messages
    org.zoolu.b.c.d sipAgent = null; //SIP protocol agent implementation
    
    Handler handler = null; //Android event handler
    Cursor cursor = null;
    SipMessageHandler messageHandler = null; //Utility used to handle messages on the SIP network
    SipSettings settings = null;
    
    /** Generic helper variables**/
    public static String autoLoginKey = "user_autologin"; //User preferences key
    
    /**Data management**/
    SipDataSource dataSource = null;
    CallLogHelper database; //Database helper
    public CallSession callSession = null; //Call manager for the subscriber
    //**Command and broadcast**/
    Intent statusIntent = null;
    //Reference to the system notification manager
    NotificationManager notificationManager = null;
    Intent intent = null;

    public SipEngine() {
        super("SIPSERVICE");
        database = new CallLogHelper(this);
        handler = new Handler();
        // The provider is built in the constructor, so the listen address and port stay fixed for
        // the life of this instance. A null or empty address falls back to loopback.
        String ipAddress = ServiceUtils.getLocalIpAddress(); //Get IP address
        if(ipAddress == null || ipAddress.equals("")) { //Fallback IP address
            ipAddress = "127.0.0.1";
        }
        int listenPort = ServiceUtils.getLocalPort(); //Fetch listen port
        try {
            // This sets the process-wide default locale. String.format calls such as the SDP
            // rtpmap lines use that locale, and en-US keeps %d output in ASCII digits. A failure
            // here is ignored.
            Locale.setDefault(new Locale("en", "us"));
        } catch(Exception ex) {
        }
        sipProvider = new f(ipAddress, listenPort);
        messageHandler = new SipMessageHandler(this, sipProvider);
        sipProvider.a(new org.zoolu.b.g.c("MESSAGE"), messageHandler);
    }

    /** Gets the static instance of this service **/
    public static SipEngine getInstance() {
        // This is null until onCreate has run, so callers must allow for null.
        return instance;
    }

    /** Gets the current presence manager for this service **/
    public static PresenceManager getPresenceManager() {
        return presenceManager;
    }

    /** Broadcasts the connection status of the service **/
    public final void broadcastStatus(int status) {
        // statusIntent is only created in onCreate, so this must not be called before then.
        statusIntent.putExtra("status", status);
        sendBroadcast(statusIntent);
        //These states fall back to status 1000 after five seconds
        if(status == 2004 || status == 2003 || status == 2002 || status == 2007) {
            Thread statusThread = new Thread() {
                @Override
                public final void run() {
                    try {
                        Thread.sleep(5000L);
                        broadcastStatus(1000);
                    } catch(InterruptedException ex) {
                        //DO_NOTHING
                    }
                }
            };
            statusThread.start();
        }
    }

    /* Sends an opcode request through the message handler */
    public final void sendOpcode(String message) {
        sipProvider.a((b) null);
        messageHandler.sendMessage(message, "opcode");
    }

    /**
     * Updates the contact status after a presence message has been received
     * @param us        Uri of the contact to be updated
     * @param status    New contact status
     */
    public final void updateContactStatus(String us, String status) {
        // Updates the phone_book rows whose phno equals us. If no row matches, nothing changes.
        final CallLogHelper db = database;
        ContentValues values = new ContentValues();
        values.put("status", status);
        db.open();
        db.update("phone_book", values, "phno=?", new String[]{us});
        db.database.close();
    }

    /** Attempts to start a new SIP session **/
    public final void startSession() {
        // Account settings are reloaded on every start, so edited settings take effect on the next
        // session.
        account = AppConfig.loadAccountSettings(getApplicationContext());
        if(account.useProxy) {
            sipProvider.a(new b(account.outboundHost, account.outboundPort));
        }
        // The previous user agent and register agent are finished before their replacements are
        // created for the same provider.
        if(sipAgent != null) { //Destroy the previous agent
            sipAgent.a();
            sipAgent = null;
        }
        if(presenceManager != null) { //Stop the agent of the previous presence manager
            PresenceManager previous = presenceManager;
            if(previous.registerAgent != null) {
                previous.registerAgent.b();
            }
        }
        // This runs whether or not useProxy is set. With useProxy, the same address is passed
        // twice.
        sipProvider.a(new b(account.outboundHost, account.outboundPort));
        PresenceManager manager = new PresenceManager(this, sipProvider); //Create a new presence manager for the new account
        presenceManager = manager;
        // This is cleared before the register agent starts. PresenceManager.a(h) checks it on success
        // and would otherwise call transaction.b() instead of broadcasting 1000.
        PresenceManager.offline = false;
        manager.registerAgent = new h(manager.sipProvider, manager.registrar, manager.fromUri, manager.toUri,
                manager.accountSettings.username, manager.accountSettings.realm, manager.accountSettings.password, manager);
        // The opcode must be set before a() is called on the register agent.
        manager.registerAgent.u = manager.accountSettings.opcode;
        callSession = new CallSession(this, sipProvider); //Create a new call manager for the subscriber
        manager.registerAgent.a();
        sipAgent = new org.zoolu.b.c.d(sipProvider, callSession); //Create a new SIP agent for the account
    }

    /**
     * Attempts to stop the current SIP session
     */
    public final void stopSession() {
        if(sipProvider != null) { //If the current sip provider is active
            sipProvider.a(); //Halt the sip provider
        }
        // Exceptions from stopForeground are swallowed, so stopping works whether or not a
        // notification is showing.
        try {
            this.stopForeground(true);
        } catch(Exception ex) {
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //DO_NOTHING
    }

    @Override
    public int onStartCommand(Intent mIntent, int flags, int startId) {
        // START_STICKY lets the system restart the service. Skipping super also means
        // onHandleIntent never runs.
        return Service.START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        statusIntent = new Intent(AppConfig.mainBroadcastAction);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        this.stopForeground(true);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        this.stopForeground(true);
        super.onDestroy();
    }
}
