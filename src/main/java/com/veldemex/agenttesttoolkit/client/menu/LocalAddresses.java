package com.veldemex.agenttesttoolkit.client.menu;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.List;

/**
 * What counts as a local network address for the menu channel.
 */
public final class LocalAddresses
{
    private LocalAddresses() {}

    /** Whether every address in a resolved list is local; a null or empty list is not. */
    public static boolean allLocal(List<InetAddress> addresses)
    {
        // An empty result means nothing resolved, and that never counts as local.
        if (addresses == null || addresses.isEmpty())
        {
            return false;
        }
        for (InetAddress address : addresses)
        {
            if (!isLocal(address))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether one resolved address is local: loopback, site local or link local for IPv4,
     * loopback, link local or unique local for IPv6.
     */
    public static boolean isLocal(InetAddress address)
    {
        // The wildcard address and multicast addresses are never local, whatever their prefix.
        if (address == null || address.isAnyLocalAddress() || address.isMulticastAddress())
        {
            return false;
        }
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address)
        {
            // Carrier grade NAT space (100.64.0.0/10) is not local.
            int first = b[0] & 0xff;
            // Bytes are signed, so the mask gives 0 to 255. A second octet of 64 to 127 with a
            // first of 100 is the /10 range.
            int second = b[1] & 0xff;
            if (first == 100 && second >= 64 && second <= 127)
            {
                return false;
            }
            return address.isLoopbackAddress() || address.isSiteLocalAddress()
                || address.isLinkLocalAddress();
        }
        if (address instanceof Inet6Address)
        {
            if (address.isLoopbackAddress() || address.isLinkLocalAddress())
            {
                return true;
            }
            // The unique local prefix fd7a:115c:a1e0::/48 is excluded; other fc00::/7 addresses count.
            if ((b[0] & 0xff) == 0xfd && (b[1] & 0xff) == 0x7a && (b[2] & 0xff) == 0x11
                && (b[3] & 0xff) == 0x5c && (b[4] & 0xff) == 0xa1 && (b[5] & 0xff) == 0xe0)
            {
                return false;
            }
            // fc00::/7 fixes the top seven bits, so masking off the low bit accepts a first byte
            // of 0xfc or 0xfd.
            return (b[0] & 0xfe) == 0xfc;
        }
        // Any other address type is not local.
        return false;
    }
}
