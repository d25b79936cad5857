// Stand-in for com.apple.dnssd.BrowseListener of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
package com.apple.dnssd;

public interface BrowseListener extends BaseListener {
    void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
