/* Stand-in for org.zoolu (not served): a one-value header, sent as Subject. */
package org.zoolu.b.e;

public class ac extends m {
    public ac(String value) {
        super("Subject", value);
    }
}
