/* Stand-in for org.zoolu (not served): the key a provider listener is added under (a method name). */
package org.zoolu.b.g;

public class c {
    final String method;

    public c(String method) {
        this.method = method;
    }
}
