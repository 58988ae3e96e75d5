/* Stand-in for org.zoolu (not served): a call listener whose callbacks do nothing. */
package org.zoolu.b.c;

public class c implements e {
    public void a(a call, String reason, org.zoolu.b.f.e response) {
    }

    public void a(a call, org.zoolu.b.f.e response) {
    }

    public void b(a call, org.zoolu.b.f.e response) {
    }

    public void b(a call, String reason, org.zoolu.b.f.e response) {
    }

    public void c(a call, org.zoolu.b.f.e request) {
    }

    public void d(a call, org.zoolu.b.f.e response) {
    }

    public void e(a call, org.zoolu.b.f.e request) {
    }

    public void a(f call, org.zoolu.b.a.a caller) {
    }
}
