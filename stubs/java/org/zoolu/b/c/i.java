/* Stand-in for org.zoolu (not served): a register agent's listener. */
package org.zoolu.b.c;

public interface i {
    /** Registered (or unregistered). */
    void a(h agent);

    /** Failed: "<code> <reason>", or "Timeout". */
    void a(String error);
}
