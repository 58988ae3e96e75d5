/* Stand-in for org.zoolu (not served): a listener for the requests a provider receives. */
package org.zoolu.b.g;

import org.zoolu.b.f.e;

public interface g {
    void a(f provider, e message);
}
