/*
 * Formats the addresses of one family, ip4 or ip6, as distinct host-address strings joined by
 * newlines in first-seen order; any other family string is rejected.
 */
package com.soltatro.android;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;

/** Join the distinct addresses of one family, one per line. */
final class DnsAddresses {
    static String format(String family, InetAddress[] addresses) {
        if (!"ip4".equals(family) && !"ip6".equals(family)) throw new IllegalArgumentException(
            "Unsupported address family"
        );
        // Keeps input order and drops repeats, e.g. two copies of one IPv4 address give one line;
        // no match gives an empty string.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        for (InetAddress address : addresses) {
            if (address == null) continue;
            boolean inFamily = "ip4".equals(family) && address instanceof Inet4Address
                || "ip6".equals(family) && address instanceof Inet6Address;
            if (inFamily) selected.add(address.getHostAddress());
        }
        return String.join("\n", selected);
    }
}
