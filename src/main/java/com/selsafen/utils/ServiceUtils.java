/*
 * Static helpers for network setup and the proximity service: the device's IPv4 address, a free
 * UDP port and a bounded random index.
 */
package com.selsafen.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.StartActivity;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.util.Random;

public final class ServiceUtils {
    private static final Random random = new Random();

    /** The IPv4 address Android reports for the active network, or "" when there is none. */
    public static String getLocalIpAddress() {
        // Uses whichever activity has set its static appContext; if neither has, there is no
        // context and "" is returned.
        Context context = StartActivity.appContext != null ? StartActivity.appContext : MainActivity.appContext;
        if (context == null) {
            return "";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties != null) {
            // The first IPv4 address of the active link is returned, so an IPv6-only network
            // yields "".
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address) {
                    return address.getAddress().getHostAddress();
                }
            }
        }
        return "";
    }

    /** A free UDP port, a new one on each call. */
    public static int getLocalPort() {
        // Port 0 lets the system pick a free port; the socket closes on return, so the port is
        // free but not held, and 0 means binding failed.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 0;
        }
    }

    /** A random index from 0 to max inclusive. */
    public static int randomIndex(int max) {
        // A max of 2 gives 0, 1 or 2; a negative max makes nextInt throw IllegalArgumentException.
        return random.nextInt(max + 1);
    }

    public static void startProximityService(Context context) {
        context.startService(new Intent(context, ProximityService.class));
    }
}
