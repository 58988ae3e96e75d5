/* Stand-in for org.zoolu (not served): a SIP header, name and value. */
package org.zoolu.b.e;

public class m {
    public final String name, value;

    public m(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /** The value. */
    public String e() {
        return value;
    }

    /** The value (for Call-ID, its text). */
    public String a() {
        return value;
    }
}
