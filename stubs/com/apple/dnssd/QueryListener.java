// Stand-in for com.apple.dnssd.QueryListener of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
package com.apple.dnssd;

public interface QueryListener extends BaseListener {
    void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                       byte[] rdata, int ttl);
}
