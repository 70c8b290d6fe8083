/*
 * Tells whether a host name or address refers to this machine.
 */
package com.renribex.fts.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetUtil {

    /**
     * @return 地址是否属于本机
     */
    public static boolean checkLocalIp(String ip) {
        try {
            InetAddress address = InetAddress.getByName(ip);
            // A loopback address counts as local; any other address must be bound to one of the
            // machine's interfaces. A name that fails to resolve gives false.
            return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }
}
