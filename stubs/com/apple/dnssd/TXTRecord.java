// Stand-in for com.apple.dnssd.TXTRecord of Apple's DNS-SD (Bonjour) Java API, which no registry serves:
// the raw RDATA of a TXT record.
package com.apple.dnssd;

/**
 * Only the raw bytes here; DNS-SD's TXTRecord also reads keys and values from them.
 */
public class TXTRecord {
    private final byte[] mBytes;

    public TXTRecord(byte[] initBytes) {
        mBytes = initBytes == null ? new byte[0] : initBytes.clone();
    }

    public byte[] getRawBytes() {
        return mBytes.clone();
    }
}
