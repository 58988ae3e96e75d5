/*
 * Plain mutable holder for one SIP account: credentials, domain with port 5060 by default, an
 * outbound host and port, opcode, realm, and three flags that start false.
 */
package com.selsafen.account;

/** The SIP account as loaded from the preferences. */
public final class AccountInfo {
    public String username = "";
    public String password = "";
    public String displayName = "";
    public String domain = "";
    public int port = 5060;
    public String outboundHost = "";
    public int outboundPort = 0;
    public String opcode = "";
    public String realm = "";
    public boolean useProxy = false;
    public boolean loaded = false;
    public boolean enabled = false;
}
