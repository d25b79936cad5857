// Stand-in for com.apple.dnssd.DNSSDService of Apple's DNS-SD (Bonjour) Java API, which no registry serves:
// a running browse, resolve or query.
package com.apple.dnssd;

public interface DNSSDService {
    /** Ends the operation; its listener gets no more calls. */
    void stop();
}
