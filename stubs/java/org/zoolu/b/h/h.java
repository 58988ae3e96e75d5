/*
 * Stand-in for org.zoolu (not served): a non-INVITE client transaction over JAIN-SIP's. With
 * credentials, a 401/407 challenge is answered once with MD5 digest authentication. No final answer
 * within timeoutMillis is a timeout.
 */
package org.zoolu.b.h;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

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
        // This one timer covers the request and its authenticated resend together, because the
        // resend after a challenge schedules no timer of its own; in RFC 3261 each new client
        // transaction runs its own Timer F.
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

    /** A new client transaction resending the challenged request with digest (MD5) credentials. */
    public static ClientTransaction challenge(f provider, ResponseEvent event, String user, String realm,
                                              String password) throws Exception {
        Response response = event.getResponse();
        boolean proxy = response.getStatusCode() == 407;
        WWWAuthenticateHeader challenge = (WWWAuthenticateHeader) response.getHeader(
                proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
        Request request = (Request) event.getClientTransaction().getRequest().clone();
        CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
        cseq.setSeqNumber(cseq.getSeqNumber() + 1);
        ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
        via.setBranch("z9hG4bK" + f.g());
        String uri = request.getRequestURI().toString();
        // The digest response here is the plain MD5 form without qop, cnonce or nc, and HA1 takes
        // its realm from the challenge; RFC 2617 requires qop, cnonce and nc whenever the
        // challenge offers qop.
        String ha1 = md5(user + ":" + challenge.getRealm() + ":" + password);
        AuthorizationHeader authorization = proxy ? f.headers.createProxyAuthorizationHeader("Digest")
                : f.headers.createAuthorizationHeader("Digest");
        authorization.setUsername(user);
        authorization.setRealm(challenge.getRealm());
        authorization.setNonce(challenge.getNonce());
        authorization.setURI(request.getRequestURI());
        authorization.setAlgorithm("MD5");
        authorization.setResponse(md5(ha1 + ":" + challenge.getNonce() + ":" + md5(request.getMethod() + ":" + uri)));
        request.setHeader(authorization);
        return provider.provider.getNewClientTransaction(request);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
