/* Stand-in for org.zoolu (not served): an SDP media field (m= line). */
package org.zoolu.a;

import java.util.Vector;

public class d {
    final String type, proto;
    final int port;
    final Vector formats;

    public d(String type, int port, String proto, Vector formats) {
        this.type = type;
        this.port = port;
        this.proto = proto;
        this.formats = formats;
    }

    /** The media type, e.g. "audio". */
    public String a() {
        return type;
    }

    /** The port. */
    public int b() {
        return port;
    }

    /** The payload formats, in the order given. */
    public Vector c() {
        return formats;
    }
}
