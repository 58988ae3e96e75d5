/* Stand-in for org.zoolu (not served): a whitespace tokenizer. */
package org.zoolu.c;

import java.util.StringTokenizer;

public class n {
    final StringTokenizer tokens;

    public n(String text) {
        tokens = new StringTokenizer(text);
    }

    /** The next token, or null at the end. */
    public String s() {
        return tokens.hasMoreTokens() ? tokens.nextToken() : null;
    }
}
