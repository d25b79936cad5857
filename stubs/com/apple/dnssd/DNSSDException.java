// Stand-in for com.apple.dnssd.DNSSDException of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
package com.apple.dnssd;

/**
 * Unlike DNS-SD, this stub has no getErrorCode; the code only goes into the message.
 */
public class DNSSDException extends Exception {
    static final int NO_SUCH_NAME = -65538, BAD_PARAM = -65540, SERVICE_NOT_RUNNING = -65563, TIMEOUT = -65568;

    DNSSDException(int errorCode, String message, Throwable cause) {
        super(message + " (" + errorCode + ")", cause);
    }
}
