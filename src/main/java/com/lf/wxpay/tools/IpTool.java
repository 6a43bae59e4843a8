/*
 * Walks the network interfaces and their addresses and returns the first non-loopback address that
 * is four bytes long, which means IPv4. If none is found, or any exception is thrown, the answer
 * is 127.0.0.1.
 */
package com.lf.wxpay.tools;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class IpTool {

    /** The device's first IPv4 address that is not a loopback one, else 127.0.0.1 */
    public String getIp(Context context) {
        try {
            // The pick follows the order in which the platform lists interfaces and addresses.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "127.0.0.1";
    }
}
