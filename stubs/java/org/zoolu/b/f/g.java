/* Stand-in for org.zoolu (not served): a response's status line. */
package org.zoolu.b.f;

public class g {
    final int code;
    public final String reason;

    g(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    /** The status code. */
    public int a() {
        return code;
    }
}
