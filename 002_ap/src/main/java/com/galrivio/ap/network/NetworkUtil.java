/*
 * Finds local IPv4 addresses by walking each network interface and its addresses in the order the
 * platform reports them. Two lookups return the first IPv4 non-loopback address on an interface
 * that is up, one also requiring the address to answer a reachability probe, and both yield null
 * when none qualifies. The third lists every IPv4 address as text. A SocketException from listing
 * the interfaces reaches the caller.
 */
package com.galrivio.ap.network;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkUtil.class);

    /**
     * A SocketException thrown by isUp here is not caught, so it ends the search and reaches the
     * caller.
     */
    public static InetAddress getFirstNonLoopBackAddress() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        InetAddress nonLoopBackAddress = null;
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            // Set only when the inner loop breaks on a match, so that the outer loop can stop as
            // well; a plain break leaves only the inner loop.
            boolean isAddressFound = false;
            Enumeration<InetAddress> enumAddress = networkInterface.getInetAddresses();
            while (enumAddress.hasMoreElements()) {
                InetAddress address = enumAddress.nextElement();
                // The type and loopback tests come first, so isUp is queried only for IPv4
                // non-loopback candidates.
                if (address instanceof Inet4Address && !address.isLoopbackAddress() && networkInterface.isUp()) {
                    nonLoopBackAddress = address;
                    isAddressFound = true;
                    break;
                }
            }
            if (isAddressFound) {
                break;
            }
        }
        return nonLoopBackAddress;
    }

    /**
     * Each candidate must also answer InetAddress.isReachable within 3000 ms, so a call can block
     * for about three seconds per candidate that does not answer.
     */
    public static InetAddress getReachableNonLoopBackAddress() throws SocketException {
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        InetAddress nonLoopBackAddress = null;
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            boolean isAddressFound = false;
            Enumeration<InetAddress> enumAddress = networkInterface.getInetAddresses();
            while (enumAddress.hasMoreElements()) {
                InetAddress address = enumAddress.nextElement();
                try {
                    if ((address instanceof Inet4Address) &&
                            !address.isLoopbackAddress() &&
                            networkInterface.isUp() && address.isReachable(3000)) {
                        nonLoopBackAddress = address;
                        isAddressFound = true;
                        break;
                    }
                } catch (IOException e) {
                    LOG.debug("Error while reaching to address {}: {}", address.getHostAddress(), e.getMessage());
                }

            }
            if (isAddressFound) {
                break;
            }
        }
        return nonLoopBackAddress;
    }

    /**
     * Loopback addresses and interfaces that are down are included; the list is empty when no IPv4
     * address exists.
     */
    public static List<String> getAllLocalIpAddresses() throws SocketException {
        List<String> ipAddresses = new ArrayList<>();

        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress inetAddress = addresses.nextElement();
                if (inetAddress instanceof Inet4Address) {
                    ipAddresses.add(inetAddress.getHostAddress());
                }
            }
        }
        return ipAddresses;

    }
}
