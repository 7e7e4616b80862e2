/*
 * Checks that each peer in the desired config accepts a TCP connection and turns the outcome into
 * a stage verdict. Each peer string is first split by the nested HostPort parser, and a parse
 * failure or a failed connect both put the peer in the unreachable list with an error text under
 * that peer. The details map always carries the comma-joined reachable and unreachable lists and
 * the probe count, plus one "error.<peer>" entry per failing peer. An empty peer list is BLOCKED,
 * no failures is SUCCESS, and anything else is NEEDS_OPERATOR.
 */
package com.cydato.pulse.deployment.ha;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Probes each peer in {@link com.cydato.pulse.deployment.DeploymentConfig}
 * with a short TCP connect, surfacing misconfigured DNS /
 * firewall rules.
 *
 * <p>Peer strings are split per the documented contract
 * (host:port). Bad strings are reported as unreachable with
 * the parse error in the details map.
 */
public final class PeerReachabilityStage implements UpgradeStage {

    private static final Logger LOG =
            LoggerFactory.getLogger(PeerReachabilityStage.class);

    /**
     * Converted to 2000 ms at each connect; peers are probed one after another, so n dead peers
     * can take about 2n seconds.
     */
    private static final Duration PROBE_TIMEOUT = Duration.ofSeconds(2);

    @Override public String id() { return "peer-reachability"; }
    @Override public String label() { return "Every cluster peer is reachable"; }

    @Override
    public String description() {
        return "Opens a TCP socket to each peer in the desired "
                + "config with a 2s timeout. Surfaces unreachable peers.";
    }

    @Override
    public StageResult execute(StageContext context) {
        List<String> peers = context.desired().peers();
        // Checked up front because with no peers the loop never runs, unreachable stays empty and
        // the stage would report success.
        if (peers.isEmpty()) {
            return StageResult.blocked(
                    "haEnabled=true but no peers configured.",
                    Map.of("hint", "Add at least one host:port in "
                            + "Settings → Deployment → HA peers."));
        }

        List<String> reachable = new ArrayList<>();
        List<String> unreachable = new ArrayList<>();
        // Keyed by the raw peer string, so a peer listed twice counts twice in the lists and in
        // totalProbed but leaves only one error entry.
        Map<String, String> errors = new LinkedHashMap<>();
        for (String peer : peers) {
            HostPort hp;
            try {
                hp = HostPort.parse(peer);
            } catch (IllegalArgumentException ex) {
                unreachable.add(peer);
                errors.put(peer, ex.getMessage());
                continue;
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(hp.host(), hp.port()),
                        (int) PROBE_TIMEOUT.toMillis());
                reachable.add(peer);
            } catch (IOException ex) {
                unreachable.add(peer);
                // The error text is the exception's simple class name and its message, so a
                // timeout reads as "SocketTimeoutException: " followed by the message.
                errors.put(peer, ex.getClass().getSimpleName()
                        + ": " + ex.getMessage());
                LOG.debug("Peer {} unreachable: {}", peer, ex.toString());
            }
        }

        Map<String, String> details = new LinkedHashMap<>();
        details.put("reachable", String.join(",", reachable));
        details.put("unreachable", String.join(",", unreachable));
        details.put("totalProbed", String.valueOf(peers.size()));
        if (!errors.isEmpty()) {
            errors.forEach((peer, err) -> details.put("error." + peer, err));
        }
        if (unreachable.isEmpty()) {
            return StageResult.success(
                    "All " + peers.size() + " peer(s) reachable.", details);
        }
        return StageResult.needsOperator(
                unreachable.size()
                        + " peer(s) unreachable. Fix DNS / firewall and retry.",
                details);
    }

    /** Internal host:port splitter. */
    record HostPort(String host, int port) {
        static HostPort parse(String input) {
            String trimmed = input.trim();
            if (trimmed.isEmpty()) {
                throw new IllegalArgumentException("empty peer");
            }
            // Last colon for IPv6 support.
            int colon = trimmed.lastIndexOf(':');
            // A colon index of -1 (no colon), 0 (no host) or the last position (no port) is
            // rejected; "fe80::1:443" splits at the last colon into host "fe80::1" and port 443.
            if (colon <= 0 || colon == trimmed.length() - 1) {
                throw new IllegalArgumentException(
                        "expected host:port, got '" + input + "'");
            }
            String host = trimmed.substring(0, colon);
            int port;
            try {
                port = Integer.parseInt(trimmed.substring(colon + 1));
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException(
                        "non-numeric port in '" + input + "'");
            }
            // Only 1 to 65535 is accepted, so "-1" or "0" parse as numbers but fail here.
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException(
                        "port out of range in '" + input + "'");
            }
            return new HostPort(host, port);
        }
    }
}
