/*
 * One static helper that gives a local network address as text, taking the first match in the
 * order the platform lists interfaces and their addresses.
 */
package com.mterp.printcheque.Utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    // the device's own non-loopback address: IPv4 when useIPv4, else IPv6; "" when there is none
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        String sAddr = addr.getHostAddress();
                        // An address written with an interface zone after '%' has the zone cut
                        // off, so only the bare address is returned.
                        int zone = sAddr.indexOf('%');
                        return zone < 0 ? sAddr : sAddr.substring(0, zone);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }
}
