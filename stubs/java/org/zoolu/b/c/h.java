/*
 * Stand-in for org.zoolu (not served): the register agent. REGISTERs target at the registrar with
 * the contact user at this provider's address, the opcode (field u) as header "opcode", digest on
 * 401/407; a() keeps the registration fresh, a(expires) registers once (0 unregisters).
 */
package org.zoolu.b.c;

import java.util.TimerTask;

import org.zoolu.b.a.a;
import org.zoolu.b.a.b;
import org.zoolu.b.e.m;
import org.zoolu.b.f.e;
import org.zoolu.b.g.f;

public class h implements org.zoolu.b.h.i {
    static final int EXPIRES = 3600;

    final f provider;
    final b registrar;
    final a target, contact;
    final String user, realm, password, callId;
    final i listener;
    public String u;
    long cseq = f.e();
    volatile boolean running;
    TimerTask refresh;

    public h(f provider, b registrar, a target, a contact, String user, String realm, String password, i listener) {
        this.provider = provider;
        this.registrar = registrar;
        this.target = target;
        this.contact = contact;
        this.user = user;
        this.realm = realm;
        this.password = password;
        this.listener = listener;
        this.callId = provider.f();
    }

    /** Registers, and registers again before each registration expires, until b(). */
    public void a() {
        running = true;
        register(EXPIRES);
    }

    /** Registers once for expires seconds; 0 unregisters. */
    public void a(int expires) {
        running = false;
        register(expires);
    }

    /** Stops refreshing the registration. */
    public void b() {
        running = false;
        if (refresh != null) {
            refresh.cancel();
        }
    }

    synchronized void register(int expires) {
        e request = org.zoolu.b.f.f.a(provider, "REGISTER", registrar, target, target, contact, callId, cseq += 2, null);
        request.a(new m("Expires", String.valueOf(expires)));
        if (u != null) {
            request.a(new m("opcode", u));
        }
        new org.zoolu.b.h.h(provider, request, this).credentials(user, realm, password).a();
    }

    @Override
    public void a(org.zoolu.b.h.h transaction) {
        listener.a("Timeout");
    }

    @Override
    public void a(org.zoolu.b.h.h transaction, e response) {
    }

    @Override
    public void b(org.zoolu.b.h.h transaction, e response) {
        if (running) {
            refresh = new TimerTask() {
                @Override
                public void run() {
                    if (running) {
                        register(EXPIRES);
                    }
                }
            };
            org.zoolu.b.h.h.timer.schedule(refresh, EXPIRES * 500L);
        }
        listener.a(this);
    }

    @Override
    public void c(org.zoolu.b.h.h transaction, e response) {
        listener.a(response.o().a() + " " + response.o().reason);
    }
}
