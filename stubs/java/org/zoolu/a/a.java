/* Stand-in for the obfuscated SIP/SDP library org.zoolu (its jar is not served): an SDP attribute. */
package org.zoolu.a;

public class a {
    final String name, value;

    public a(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
