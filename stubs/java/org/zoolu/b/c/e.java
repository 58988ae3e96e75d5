/* Stand-in for org.zoolu (not served): a call's listener. */
package org.zoolu.b.c;

public interface e {
    /** Answered (2xx). */
    void a(a call, String reason, org.zoolu.b.f.e response);

    /** Session progress (183) with SDP. */
    void a(a call, org.zoolu.b.f.e response);

    /** Ringing (180). */
    void b(a call, org.zoolu.b.f.e response);

    /** Refused (>= 300). */
    void b(a call, String reason, org.zoolu.b.f.e response);

    /** The caller cancelled. */
    void c(a call, org.zoolu.b.f.e request);

    /** No final answer in time. */
    void d(a call, org.zoolu.b.f.e response);

    /** The far end hung up (BYE). */
    void e(a call, org.zoolu.b.f.e request);

    /** An incoming INVITE from caller. */
    void a(f call, org.zoolu.b.a.a caller);
}
