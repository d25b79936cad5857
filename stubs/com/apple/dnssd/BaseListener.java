// Stand-in for com.apple.dnssd.BaseListener of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
package com.apple.dnssd;

public interface BaseListener {
    void operationFailed(DNSSDService service, int errorCode);
}
