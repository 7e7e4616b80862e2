package com.cydato.pulse.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Air-gap security policy for OpenPulse.
 *
 * <p>Enforces controlled network egress:
 * <ul>
 *   <li><b>AIR_GAPPED</b> — allow outbound only to whitelisted hosts (localhost by default); the default mode</li>
 *   <li><b>CHANNELS_ONLY</b> — allow outbound only to whitelisted hosts, such as messaging platform hosts</li>
 *   <li><b>UNRESTRICTED</b> — allow all outbound</li>
 * </ul>
 */
public final class AirGapPolicy {

    private static final Logger log = LoggerFactory.getLogger(AirGapPolicy.class);

    public enum Mode { AIR_GAPPED, CHANNELS_ONLY, UNRESTRICTED }

    /**
     * volatile so a setMode call is seen by the next allowConnection on any thread without
     * locking.
     */
    private volatile Mode mode;
    private final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    private final AtomicLong allowedCount = new AtomicLong();
    private final AtomicLong deniedCount = new AtomicLong();
    private final List<ConnectionAttempt> auditLog = Collections.synchronizedList(new ArrayList<>());
    private static final int MAX_AUDIT = 10_000;

    public record ConnectionAttempt(long timestamp, String host, int port, String reason, boolean allowed) {}

    public AirGapPolicy() { this(Mode.AIR_GAPPED); }

    public AirGapPolicy(Mode mode) {
        this.mode = mode;
        // These loopback entries stay whitelisted in every mode unless they are dropped with
        // removeHost.
        whitelist.add("localhost");
        whitelist.add("127.0.0.1");
        whitelist.add("0.0.0.0");
    }

    /**
     * Check whether an outbound connection is permitted under the current policy.
     */
    public boolean allowConnection(String host, int port, String reason) {
        // Both restricted modes apply the same lookup: the host is lowercased and compared by
        // exact equality, so "sub.example.com" does not match "example.com". A null host throws
        // here, but not under UNRESTRICTED. A null mode makes the switch throw.
        boolean allowed = switch (mode) {
            case AIR_GAPPED -> whitelist.contains(host.toLowerCase());
            case CHANNELS_ONLY -> whitelist.contains(host.toLowerCase());
            case UNRESTRICTED -> true;
        };

        var attempt = new ConnectionAttempt(System.currentTimeMillis(), host, port, reason, allowed);
        // Every attempt is recorded, allowed or not. The loop drops the oldest entries so that at
        // most MAX_AUDIT (10,000) remain.
        auditLog.add(attempt);
        while (auditLog.size() > MAX_AUDIT) auditLog.remove(0);

        if (allowed) {
            allowedCount.incrementAndGet();
            log.debug("ALLOW outbound: {}:{} ({})", host, port, reason);
        } else {
            deniedCount.incrementAndGet();
            log.warn("DENY outbound: {}:{} ({}) — air-gap policy active", host, port, reason);
        }
        return allowed;
    }

    /** Add a host to the whitelist. */
    public void whitelistHost(String host) {
        // Stored lowercase to match the lowercased lookup in allowConnection.
        whitelist.add(host.toLowerCase());
        log.info("Air-gap whitelist: added '{}'", host);
    }

    /** Add a messaging channel's host to the whitelist by channel ID. */
    public void whitelistChannel(String channelId) {
        // Channel IDs match case-insensitively. Unknown IDs add nothing and only log, and matrix
        // adds nothing either.
        switch (channelId.toLowerCase()) {
            case "telegram" -> whitelist.add("api.telegram.org");
            case "discord" -> whitelist.add("discord.com");
            case "slack" -> whitelist.add("slack.com");
            case "teams" -> whitelist.add("outlook.office.com");
            case "github" -> whitelist.add("api.github.com");
            case "wechat" -> whitelist.add("qyapi.weixin.qq.com");
            case "whatsapp" -> { whitelist.add("graph.facebook.com"); whitelist.add("wa.me"); }
            case "matrix" -> {} // no fixed host for Matrix
            case "sms" -> whitelist.add("api.twilio.com");
            default -> log.debug("No known hosts for channel '{}'", channelId);
        }
    }

    /** Remove a host from the whitelist. */
    public void removeHost(String host) { whitelist.remove(host.toLowerCase()); }

    /** Get the current policy mode. */
    public Mode getMode() { return mode; }

    /** Change the policy mode. */
    public void setMode(Mode mode) {
        this.mode = mode;
        log.info("Air-gap mode changed to: {}", mode);
    }

    /** Get all whitelisted hosts. */
    public Set<String> getWhitelist() { return Collections.unmodifiableSet(whitelist); }

    /** Get recent connection attempts (last N). */
    public List<ConnectionAttempt> getAuditLog(int maxEntries) {
        // Example: with 10,000 entries and maxEntries 50, this returns entries 9,950 to 9,999,
        // oldest first. A larger maxEntries returns everything. The copy detaches the result from
        // the live log.
        synchronized (auditLog) {
            int size = auditLog.size();
            int from = Math.max(0, size - maxEntries);
            return new ArrayList<>(auditLog.subList(from, size));
        }
    }

    public long getAllowedCount() { return allowedCount.get(); }
    public long getDeniedCount() { return deniedCount.get(); }
}
