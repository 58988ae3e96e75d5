/* Stand-in for org.zoolu (not served): a SIP URL, user@host:port. */
package org.zoolu.b.a;

import javax.sip.address.SipURI;

import org.zoolu.b.g.f;

public class b {
    public final String user, host;
    public final int port;

    public b(String host, int port) {
        this(null, host, port);
    }

    /** hostPort is "host" or "host:port". */
    public b(String user, String hostPort) {
        this(user, hostPort.split(":")[0], hostPort.contains(":") ? Integer.parseInt(hostPort.split(":")[1].trim()) : -1);
    }

    public b(String user, String host, int port) {
        this.user = user;
        this.host = host;
        this.port = port;
    }

    /** The user part. */
    public String a() {
        return user;
    }

    public SipURI toSipUri() {
        try {
            SipURI uri = f.addresses.createSipURI(user, host);
            if (port > 0) {
                uri.setPort(port);
            }
            return uri;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static b of(SipURI uri) {
        return new b(uri.getUser(), uri.getHost(), uri.getPort());
    }

    @Override
    public String toString() {
        return toSipUri().toString();
    }
}
