/* Stand-in for org.zoolu (not served): the base of a call. */
package org.zoolu.b.c;

public abstract class a {
}
