package com.selsafen.sip;

import android.content.SharedPreferences;

import com.selsafen.account.AccountInfo;
import com.selsafen.db.CallLogHelper;
import com.selsafen.ui2.AppConfig;
import com.selsafen.ui2.CallEventListener;
import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;
import com.selsafen.utils.ServiceUtils;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.e.ac;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;
import org.zoolu.b.h.h;
import org.zoolu.b.h.i;

/** Handles notifications and media-related events transmissible over the SIP network **/
public final class SipMessageHandler implements g, i {
    //Preferences saving key
    public static String gcmAndUrlKey = "gcm_and_url";
    public static boolean reconnectFlag = false;
    CallLogHelper contactDb; //Database that saves local user's contacts.
    String currentHost = null; //The current outbound server
    /**
     * Toggled on every send and cleared on success or failure. A timeout while it is true resends
     * once. That resend clears it, so a second timeout goes to the screens.
     */
    boolean useAlternate = false; //Flag that alternates the outbound server
    SipEngine engine = null; //Sip Service used in this session
    f sipProvider; //Reference to the sip provider
    private a fromAddress = null; //Default message sender
    AccountInfo account = null; //Details of the existing account
    String lastEventId = ""; //The id of the last event received
    CallEventListener startScreen = new StartActivity();
    CallEventListener mainScreen = new MainActivity();
    SharedPreferences prefs = null;

    /**
     * Default constructor
     *
     * @param engine       Sip Service handling the current session
     * @param sipProvider  Reference to the SipStack implementation
     */
    public SipMessageHandler(SipEngine engine, f sipProvider) {
        this.engine = engine;
        this.sipProvider = sipProvider;
        this.fromAddress = new a("opcode@voip.example");
    }

    /**
     * Sends a MESSAGE request to a randomly chosen server
     *
     * @param recipient User part of the destination address
     * @param message   Plain text body of the request
     */
    public final void sendMessage(String recipient, String message) {
        String defaultServers[] = new String[]{"203.0.113.1:3001", "203.0.113.2:3002", "203.0.113.3:3003", "203.0.113.4:3004", "203.0.113.5:3005", "203.0.113.6:3006"};

        // The fallback list is only copied when the shared list is empty, so it is added at most
        // once.
        if (AppConfig.sipServers.isEmpty()) {
            for (int index = 0; index < defaultServers.length; index++) {
                AppConfig.sipServers.add(defaultServers[index]);
            }
        }
        String randomServer = AppConfig.sipServers.get(ServiceUtils.randomIndex(AppConfig.sipServers.size() - 1));
        // Both branches choose the host the same way. Only useAlternate differs.
        if (!useAlternate) {
            currentHost = randomServer;
            useAlternate = true;
        } else {
            currentHost = randomServer;
            useAlternate = false;
        }
        // recipient becomes the user part at the chosen host:port.
        a toAddress = new a(new b(recipient, currentHost));
        String callId = sipProvider.f();
        e notify = org.zoolu.b.f.f.a(sipProvider, "MESSAGE",
                toAddress.b, toAddress, fromAddress, null, callId,
                f.e(), null);
        notify.a(new ac("OPCODE"));
        notify.a("text/plain", message);
        m ver = new m("obver", "out0");
        notify.a(ver, false);
        notify.a(new m("os", "android"), false);
        new h(sipProvider, notify, this).a();
    }

    @Override
    public final void a(f sipProvider, e message) {
        // The 200 OK is sent before the duplicate check, so repeated messages are still answered.
        if (message.p().indexOf("MESSAGE") != -1) {
            sipProvider.sendMessage(org.zoolu.b.f.f.a(message, 200, "OK", message.r().a()));
            // A message whose E() value matches the end of lastEventId counts as already seen.
            // lastEventId is updated after every MESSAGE.
            if (!lastEventId.endsWith(message.E().a())) {
                if (message.I() != null) {
                    if (engine != null) {
                        this.contactDb = new CallLogHelper(this.engine);
                    }
                }
            }
            lastEventId = message.E().a();
        }
    }

    @Override
    public final void a(h transaction) {
        try {
            if (useAlternate) {
                // A first timeout retries with a newly chosen server instead of reporting.
                sendMessage(AppConfig.fetchOpcodeKey, "opcode");
            } else if (AppConfig.autoLoginEnabled) {
                mainScreen.onOpcodeTimeout();
            } else {
                startScreen.onOpcodeTimeout();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void a(h transaction, e message) {
        try {
            if (AppConfig.autoLoginEnabled) {
                //DO_NOTHING
            } else {
                //DO_NOTHING
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void b(h transaction, e message) {
        transaction.b();
        // Cleared so that a later timeout reports instead of resending.
        useAlternate = false;
        try {
            // autoLoginEnabled decides which screen gets the result. Exceptions thrown by the
            // screen are swallowed.
            if (AppConfig.autoLoginEnabled) {
                mainScreen.onOpcodeResponse(message);
            } else {
                startScreen.onOpcodeResponse(message);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public final void c(h transaction, e message) {
        try {
            useAlternate = false;
            if (AppConfig.autoLoginEnabled) {
                mainScreen.onOpcodeFailure();
            } else {
                startScreen.onOpcodeFailure();
            }
        } catch (Exception ex) {
        }
    }
}
