/*
 * A final class with no members, so it holds no state.
 */
package com.selsafen.sip.settings;

public final class SipSettings {
}
