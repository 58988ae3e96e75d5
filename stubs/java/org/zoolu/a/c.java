/* Stand-in for org.zoolu (not served): an SDP media descriptor (media field and its attributes). */
package org.zoolu.a;

import java.util.Vector;

public class c {
    public d a;
    final Vector attributes;

    public c(d media, Object connection, Vector attributes) {
        this.a = media;
        this.attributes = attributes == null ? new Vector() : attributes;
    }
}
