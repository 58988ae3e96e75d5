/* Stand-in for org.zoolu (not served): a client transaction's listener. */
package org.zoolu.b.h;

import org.zoolu.b.f.e;

public interface i {
    /** No final answer in time. */
    void a(h transaction);

    /** A provisional (1xx) response. */
    void a(h transaction, e response);

    /** A success (2xx) response. */
    void b(h transaction, e response);

    /** A failure (>= 300) response. */
    void c(h transaction, e response);
}
