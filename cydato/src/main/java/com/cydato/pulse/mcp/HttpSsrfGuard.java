package com.cydato.pulse.mcp;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.util.Locale;

/**
 * SSRF guard for the agent-driven {@link HttpPlugin}.
 *
 * <p>The HTTP plugin lets an LLM agent issue arbitrary
 * {@code GET|POST|PUT|DELETE} requests from the Pulse server's network position.
 * Without filtering, that is a textbook SSRF primitive: the agent could be tricked
 * into fetching {@code 169.254.169.254} (cloud metadata), {@code 127.0.0.1}
 * (localhost services), or an RFC 1918 host the public LAN can't see but the
 * Pulse host can.</p>
 *
 * <p>This guard inspects every URL <em>before</em> {@link java.net.http.HttpClient}
 * performs the request, refusing it when a resolved address lands in any of:</p>
 * <ul>
 *   <li>loopback (IPv4 {@code 127/8}, IPv6 {@code ::1})</li>
 *   <li>link-local (IPv4 {@code 169.254/16}, IPv6 {@code fe80::/10}) — covers AWS
 *       EC2 instance metadata at {@code 169.254.169.254}</li>
 *   <li>RFC 1918 private ranges (IPv4), the IPv6 unique-local block
 *       {@code fc00::/7}, and the v6 cloud-metadata alias {@code fd00:ec2::254}
 *       (which lives inside ULA)</li>
 *   <li>multicast (IPv4 {@code 224/4}, IPv6 {@code ff00::/8})</li>
 *   <li>any-local / unspecified ({@code 0.0.0.0}, {@code ::})</li>
 * </ul>
 *
 * <p>Operators who genuinely want a tool to hit internal endpoints can opt back in
 * with {@code -Dpulse.http.allow-private-ranges=true} (or
 * {@code PULSE_HTTP_ALLOW_PRIVATE_RANGES=true}). The flag disables the deny list
 * entirely.</p>
 *
 * <p>The guard performs a synchronous DNS lookup via {@link InetAddress#getAllByName}
 * for the URL's host. If <em>any</em> resolved address is on the deny list and the
 * private-range opt-in is not enabled, the request is refused. This is the strict
 * choice — a hostile authoritative DNS server can otherwise hand out one good and
 * one bad A record and trick a non-strict resolver into using the bad one.</p>
 */
public final class HttpSsrfGuard {

    /** Property operators can set to allow private-range targets. */
    public static final String ALLOW_PRIVATE_PROP = "pulse.http.allow-private-ranges";

    /**
     * Static methods only; not meant to be instantiated.
     */
    private HttpSsrfGuard() {}

    /** Result of {@link #check(String)}. {@code ok=true} means the URL is safe to fetch. */
    public record Decision(boolean ok, String reason, InetAddress[] resolved) {
        public static Decision allow(InetAddress[] addrs) {
            return new Decision(true, "ok", addrs);
        }
        public static Decision deny(String reason) {
            return new Decision(false, reason, new InetAddress[0]);
        }

        /**
         * The client to fetch the checked {@code uri} with: {@link #pinned} to the first resolved
         * address, or {@code client} itself when private ranges are allowed, since then no address
         * is refused that a second lookup could reach.
         */
        public HttpClient pin(HttpClient client, URI uri) {
            return allowPrivateRanges() ? client : pinned(client, uri, resolved[0]);
        }
    }

    /**
     * Inspect {@code url} and return a {@link Decision}. The caller MUST treat
     * {@code ok=false} as a hard refusal — the URL has not been fetched, and the
     * request should be aborted before {@link java.net.http.HttpClient#send} is
     * invoked.
     */
    public static Decision check(String url) {
        if (url == null || url.isBlank()) return Decision.deny("url is required");

        URI uri;
        try {
            // URI.create throws IllegalArgumentException on syntax errors such as a space inside
            // the URL.
            uri = URI.create(url.trim());
        } catch (IllegalArgumentException e) {
            return Decision.deny("malformed URL: " + e.getMessage());
        }

        String scheme = uri.getScheme();
        if (scheme == null) return Decision.deny("URL is missing a scheme (need http or https)");
        String s = scheme.toLowerCase(Locale.ROOT);
        if (!s.equals("http") && !s.equals("https")) {
            return Decision.deny("scheme '" + scheme + "' is not allowed (only http/https)");
        }

        // URI returns a null host for names it cannot parse as a server authority, e.g. a hostname
        // containing "_", so such URLs are denied here.
        String host = uri.getHost();
        if (host == null || host.isBlank()) return Decision.deny("URL has no host component");

        InetAddress[] addrs;
        try {
            // IP literals are parsed directly without a DNS query; hostnames may yield several
            // addresses.
            addrs = InetAddress.getAllByName(host);
        } catch (UnknownHostException uhe) {
            return Decision.deny("DNS resolution failed for host '" + host + "'");
        }
        if (addrs.length == 0) {
            return Decision.deny("no IP addresses for host '" + host + "'");
        }

        // Read on every call, so changing the property or environment takes effect on the next
        // check.
        boolean allowPrivate = allowPrivateRanges();
        // One denied address denies the whole host, even if the others are public.
        for (InetAddress addr : addrs) {
            String why = denyReason(addr);
            if (why != null && !allowPrivate) {
                return Decision.deny(
                        "host '" + host + "' resolves to a denied address (" + addr.getHostAddress()
                                + "): " + why);
            }
        }

        return Decision.allow(addrs);
    }

    /**
     * Returns a client that sends a plain-http request for {@code uri} to {@code addr}, the address
     * a check passed, instead of resolving the host name again when it connects, so a name that
     * answers with another address the second time cannot turn the request there. The request
     * still names the host. An https request keeps {@code client}: its certificate must match the
     * host name, whatever address the name resolves to.
     */
    public static HttpClient pinned(HttpClient client, URI uri, InetAddress addr) {
        if (!"http".equalsIgnoreCase(uri.getScheme())) return client;
        // The checked address stands in as the proxy, so the client connects to it and sends the
        // whole URL, host included, in the request line.
        HttpClient.Builder b = HttpClient.newBuilder().followRedirects(client.followRedirects())
                .proxy(ProxySelector.of(new InetSocketAddress(addr, uri.getPort() < 0 ? 80 : uri.getPort())));
        client.connectTimeout().ifPresent(b::connectTimeout);
        return b.build();
    }

    /**
     * Returns a non-null reason string if {@code addr} is on the deny list, or
     * {@code null} if the address is publicly routable.
     */
    public static String denyReason(InetAddress addr) {
        if (addr == null) return "null address";
        if (addr.isAnyLocalAddress()) return "wildcard / any-local address";
        if (addr.isLoopbackAddress()) return "loopback (127/8 or ::1)";
        if (addr.isLinkLocalAddress()) return "link-local (169.254/16 or fe80::/10)";
        if (addr.isSiteLocalAddress()) return "site-local (RFC 1918 private range)";
        if (addr.isMulticastAddress()) return "multicast";

        if (addr instanceof Inet4Address v4) {
            byte[] b = v4.getAddress();
            // "& 0xFF" turns the signed byte into 0–255, e.g. byte -84 becomes 172.
            int a = b[0] & 0xFF;
            int c = b[1] & 0xFF;
            if (a == 10) return "RFC 1918 (10.0.0.0/8)";
            if (a == 172 && c >= 16 && c <= 31) return "RFC 1918 (172.16.0.0/12)";
            if (a == 192 && c == 168) return "RFC 1918 (192.168.0.0/16)";
            if (a == 169 && c == 254) return "link-local (169.254.0.0/16, instance metadata)";
            if (a == 127) return "loopback (127.0.0.0/8)";
            // A /10 fixes only the top two bits of the second octet, so it ranges from 64 to 127.
            if (a == 100 && c >= 64 && c <= 127) return "carrier-grade NAT (100.64.0.0/10)";
            if (a == 0) return "this-network / wildcard (0.0.0.0/8)";
            if (a >= 224 && a <= 239) return "multicast (224.0.0.0/4)";
        } else if (addr instanceof Inet6Address v6) {
            byte[] b = v6.getAddress();
            // ULA fc00::/7
            int high = b[0] & 0xFE;
            if (high == 0xFC) return "IPv6 unique-local (fc00::/7)";
            // IPv4-mapped IPv6 (::ffff:a.b.c.d) — re-classify the embedded v4.
            // Layout: 0000:0000:0000:0000:0000:ffff:AABB:CCDD where bytes 10/11 are 0xff/0xff.
            if (b[10] == (byte) 0xFF && b[11] == (byte) 0xFF
                    && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0
                    && b[4] == 0 && b[5] == 0 && b[6] == 0 && b[7] == 0
                    && b[8] == 0 && b[9] == 0) {
                int a = b[12] & 0xFF;
                int c = b[13] & 0xFF;
                if (a == 10) return "IPv4-mapped RFC 1918 (10.0.0.0/8)";
                if (a == 172 && c >= 16 && c <= 31) return "IPv4-mapped RFC 1918 (172.16.0.0/12)";
                if (a == 192 && c == 168) return "IPv4-mapped RFC 1918 (192.168.0.0/16)";
                if (a == 127) return "IPv4-mapped loopback (127.0.0.0/8)";
                if (a == 169 && c == 254) return "IPv4-mapped link-local (169.254.0.0/16)";
            }
        }

        // null means no rule matched; check then treats the address as allowed.
        return null;
    }

    /**
     * Returns {@code true} if the operator has explicitly opted into private-range
     * targets, in which case the deny list is not enforced.
     *
     * <p>The system property wins over the environment variable.</p>
     */
    public static boolean allowPrivateRanges() {
        String prop = System.getProperty(ALLOW_PRIVATE_PROP);
        // A set property wins even when it is "false". parseBoolean is true only for "true" in any
        // case, so a value like "yes" counts as false.
        if (prop != null) return Boolean.parseBoolean(prop.trim());

        String env = System.getenv("PULSE_HTTP_ALLOW_PRIVATE_RANGES");
        return env != null && Boolean.parseBoolean(env.trim());
    }
}
