// Stand-in for com.apple.dnssd.ResolveListener of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
package com.apple.dnssd;

public interface ResolveListener extends BaseListener {
    void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port,
                         TXTRecord txtRecord);
}
