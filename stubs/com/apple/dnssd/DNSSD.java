// Stand-in for com.apple.dnssd.DNSSD of Apple's DNS-SD (Bonjour) Java API, which no registry serves.
// Browse, resolve and address queries are done with jmdns (org.jmdns:jmdns) on the loopback interface,
// so the services announced on this machine are found.
package com.apple.dnssd;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public abstract class DNSSD {
    private static final int ADD = 2, TTL = 120, RESOLVE_TIMEOUT_MS = 5000;
    private static final String LOCAL = "local.";

    private static JmDNS sJmDNS;
    /** Addresses of the hosts found by resolve, for queryRecord. */
    private static final Map<String, InetAddress[]> sHosts = new ConcurrentHashMap<>();

    private DNSSD() {}

    private static synchronized JmDNS jmdns() throws DNSSDException {
        if (sJmDNS == null) {
            try {
                sJmDNS = JmDNS.create(InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new DNSSDException(DNSSDException.SERVICE_NOT_RUNNING, "mDNS not available", e);
            }
        }
        return sJmDNS;
    }

    private static String domain(String domain) {
        return domain == null || domain.isEmpty() ? LOCAL : (domain.endsWith(".") ? domain : domain + ".");
    }

    private static String type(String regType, String domain) {
        return (regType.endsWith(".") ? regType : regType + ".") + domain(domain);
    }

    /** The name of the network interface with that index; "" for 0 (any interface). */
    public static String getNameForIfIndex(int ifIndex) {
        if (ifIndex == 0)
            return "";
        try {
            NetworkInterface ni = NetworkInterface.getByIndex(ifIndex);
            return ni == null ? null : ni.getName();
        } catch (SocketException e) {
            return null;
        }
    }

    /**
     * Unlike the Bonjour daemon, which reports the interface each service was seen on and can set
     * flags such as more-coming, this stub ignores the flags argument, always passes flags 0, and
     * echoes the caller's ifIndex back to the listener.
     */
    public static DNSSDService browse(int flags, int ifIndex, String regType, String domain, BrowseListener listener)
            throws DNSSDException {
        final JmDNS jmdns = jmdns();
        final String type = type(regType, domain);
        final String dom = domain(domain);
        final Operation op = new Operation();
        final ServiceListener sl = new ServiceListener() {
            public void serviceAdded(ServiceEvent ev) {
                if (op.running())
                    listener.serviceFound(op, 0, ifIndex, ev.getName(), regType, dom);
            }

            public void serviceRemoved(ServiceEvent ev) {
                if (op.running())
                    listener.serviceLost(op, 0, ifIndex, ev.getName(), regType, dom);
            }

            public void serviceResolved(ServiceEvent ev) {
            }
        };
        op.onStop = () -> jmdns.removeServiceListener(type, sl);
        jmdns.addServiceListener(type, sl);
        return op;
    }

    /**
     * Bonjour keeps a resolve running until it is stopped and does not time it out by itself; this
     * stub answers at most once from its own thread and reports TIMEOUT when jmdns finds no server
     * within 5 s.
     */
    public static DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                       ResolveListener listener) throws DNSSDException {
        final JmDNS jmdns = jmdns();
        final String type = type(regType, domain);
        final Operation op = new Operation();
        op.start(() -> {
            long end = System.currentTimeMillis() + RESOLVE_TIMEOUT_MS;
            ServiceInfo info = jmdns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT_MS);
            // DNS-SD resolves the SRV and the TXT record together; jmdns may answer before the TXT is in
            while (info != null && info.getTextBytes().length < 2 && System.currentTimeMillis() < end && op.running()) {
                try { Thread.sleep(100); } catch (InterruptedException e) { return; }
                info = jmdns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT_MS);
            }
            if (!op.running())
                return;
            if (info == null || info.getServer() == null || info.getServer().isEmpty()) {
                listener.operationFailed(op, DNSSDException.TIMEOUT);
                return;
            }
            List<InetAddress> addrs = new ArrayList<>(List.of(info.getInet4Addresses()));
            addrs.addAll(List.of(info.getInet6Addresses()));
            sHosts.put(info.getServer().toLowerCase(), addrs.toArray(new InetAddress[0]));
            listener.serviceResolved(op, 0, ifIndex, escape(serviceName) + "." + type, info.getServer(),
                                     info.getPort(), new TXTRecord(info.getTextBytes()));
        });
        return op;
    }

    /** Answers A (1) and AAAA (28) queries of class IN (1) for the hosts found by resolve. */
    public static DNSSDService queryRecord(int flags, int ifIndex, String serviceName, int rrtype, int rrclass,
                                           QueryListener listener) throws DNSSDException {
        // The real queryRecord accepts any record type and class and sends the query through the
        // daemon; this stub throws BAD_PARAM for all but A and AAAA of class IN and answers only
        // for hosts that an earlier resolve put into sHosts.
        if (rrclass != 1 || (rrtype != 1 && rrtype != 28))
            throw new DNSSDException(DNSSDException.BAD_PARAM, "only A and AAAA records of class IN", null);
        final Operation op = new Operation();
        op.start(() -> {
            String host = serviceName.endsWith(".") ? serviceName : serviceName + ".";
            InetAddress[] addrs = sHosts.get(host.toLowerCase());
            boolean answered = false;
            for (InetAddress a : addrs == null ? new InetAddress[0] : addrs) {
                if ((a instanceof Inet4Address) == (rrtype == 1) && op.running()) {
                    listener.queryAnswered(op, ADD, ifIndex, serviceName, rrtype, rrclass, a.getAddress(), TTL);
                    answered = true;
                }
            }
            if (!answered && op.running())
                listener.operationFailed(op, DNSSDException.NO_SUCH_NAME);
        });
        return op;
    }

    /** A service instance name as DNS-SD writes it in a full name: '.', '\' and non-printables escaped. */
    private static String escape(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (c == '.' || c == '\\')
                sb.append('\\').append(c);
            else if (c <= ' ' || c == 127)
                sb.append(String.format("\\%03d", (int)c));
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** A running operation; resolve and query work on a thread of their own, as the daemon answers. */
    private static final class Operation implements DNSSDService {
        private volatile boolean mRunning = true;
        Runnable onStop;

        boolean running() {
            return mRunning;
        }

        void start(Runnable work) {
            Thread t = new Thread(work, "DNSSD");
            t.setDaemon(true);
            t.start();
        }

        public void stop() {
            mRunning = false;
            if (onStop != null)
                onStop.run();
        }
    }
}
