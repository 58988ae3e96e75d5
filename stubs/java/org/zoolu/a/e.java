/* Stand-in for org.zoolu (not served): SDP offer/answer helper. */
package org.zoolu.a;

import java.util.Vector;

public class e {
    /** local's SDP, each of its media keeping only the formats that remote's media of that type offers too. */
    public static i a(i local, i remote) {
        i result = new i(local.b, local.c, local.d, local.e);
        for (Object item : local.g) {
            c media = (c) item;
            c other = remote.a(media.a.a());
            if (other == null) {
                continue;
            }
            Vector formats = new Vector();
            Vector attributes = new Vector();
            for (Object format : media.a.formats) {
                if (other.a.formats.contains(format)) {
                    formats.add(format);
                    for (Object attribute : media.attributes) {
                        String value = ((a) attribute).value;
                        if (value != null && value.startsWith(format + " ")) {
                            attributes.add(attribute);
                        }
                    }
                }
            }
            result.a(new c(new d(media.a.type, media.a.port, media.a.proto, formats), null, attributes));
        }
        return result;
    }
}
