/*
 * Stand-in for org.zoolu (not served): a non-INVITE client transaction over JAIN-SIP's. With
 * credentials, a 401/407 challenge is answered once with digest authentication. No final answer
 * within timeoutMillis is a timeout.
 */
package org.zoolu.b.h;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.message.Request;

import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

public class h implements f.Client {
    /** How long a request waits for its final answer (a setting; 32 s as SIP's Timer F). */
    public static long timeoutMillis = 32000;
    public static final Timer timer = new Timer("sip-timers", true);

    final f provider;
    final e request;
    final i listener;
    String user, realm, password;
    boolean challenged;
    volatile boolean done;
    TimerTask timeoutTask;

    public h(f provider, e request, i listener) {
        this.provider = provider;
        this.request = request;
        this.listener = listener;
    }

    public h credentials(String user, String realm, String password) {
        this.user = user;
        this.realm = realm;
        this.password = password;
        return this;
    }

    /** Sends the request. */
    public void a() {
        try {
            send(provider.provider.getNewClientTransaction((Request) request.message));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                timeout();
            }
        };
        timer.schedule(timeoutTask, timeoutMillis);
    }

    void send(ClientTransaction transaction) throws Exception {
        transaction.setApplicationData(this);
        transaction.sendRequest();
    }

    /** Ends the transaction: later answers are dropped. */
    public void b() {
        done = true;
        if (timeoutTask != null) {
            timeoutTask.cancel();
        }
    }

    @Override
    public void response(ResponseEvent event) {
        int code = event.getResponse().getStatusCode();
        e response = new e(event.getResponse(), null);
        if (done) {
            return;
        } else if (code < 200) {
            listener.a(this, response);
        } else if ((code == 401 || code == 407) && user != null && !challenged) {
            challenged = true;
            try {
                send(challenge(provider, event, user, realm, password));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            b();
            if (code < 300) {
                listener.b(this, response);
            } else {
                listener.c(this, response);
            }
        }
    }

    @Override
    public void timeout() {
        if (!done) {
            b();
            listener.a(this);
        }
    }

    /** A new client transaction resending the challenged request with digest credentials. */
    public static ClientTransaction challenge(f provider, ResponseEvent event, final String user, final String realm,
                                              final String password) throws Exception {
        AccountManager accounts = new AccountManager() {
            @Override
            public UserCredentials getCredentials(ClientTransaction challenged, String challengeRealm) {
                return new UserCredentials() {
                    public String getUserName() {
                        return user;
                    }

                    public String getPassword() {
                        return password;
                    }

                    public String getSipDomain() {
                        return realm;
                    }
                };
            }
        };
        return ((SipStackExt) provider.stack).getAuthenticationHelper(accounts, f.headers)
                .handleChallenge(event.getResponse(), event.getClientTransaction(), provider.provider, 5);
    }
}
