/*
 * A final class with no members, so it holds no state.
 */
package com.selsafen.sip;

public final class SipDataSource {
}
