/* Stand-in for org.zoolu (not served): a SIP name address; field b is its URL. */
package org.zoolu.b.a;

import javax.sip.address.Address;

import org.zoolu.b.g.f;

public class a {
    public b b;

    /** "user@host[:port]", with or without "sip:". */
    public a(String text) {
        String s = text.startsWith("sip:") ? text.substring(4) : text;
        int at = s.indexOf('@');
        b = at < 0 ? new b(null, s) : new b(s.substring(0, at), s.substring(at + 1));
    }

    public a(b url) {
        b = url;
    }

    public Address toAddress() {
        return f.addresses.createAddress(b.toSipUri());
    }

    @Override
    public String toString() {
        return b.toString();
    }
}
