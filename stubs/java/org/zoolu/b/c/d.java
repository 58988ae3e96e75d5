/* Stand-in for org.zoolu (not served): the user agent that takes incoming INVITEs. */
package org.zoolu.b.c;

import org.zoolu.b.g.c;
import org.zoolu.b.g.f;
import org.zoolu.b.g.g;

public class d implements g {
    final f provider;
    final e listener;

    public d(f provider, e listener) {
        this.provider = provider;
        this.listener = listener;
        provider.a(new c("INVITE"), this);
    }

    /** Stops taking INVITEs. */
    public void a() {
        provider.remove("INVITE", this);
    }

    @Override
    public void a(f p, org.zoolu.b.f.e invite) {
        new org.zoolu.b.c.f(p, null, null, null, null, listener).incoming(invite);
    }
}
