package com.cydato.pulse.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.PulseVersion;

import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background service that keeps the license token fresh.
 *
 * <p>On each tick the license server is asked for a freshly-signed
 * token once the current one is within the refresh window. A 2xx
 * response carrying a token is installed over the current one; a
 * 402 or any other non-2xx is a no-op (the existing token remains
 * valid until its own expiry). Each tick also checks the server's
 * revocation list.
 *
 * <p>Network errors never affect the stored token — only tokens that
 * pass verification in {@link EntitlementStore#install} are installed.
 */
public final class LicenseRefreshService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(LicenseRefreshService.class);
    /**
     * The same value serves as both the connect timeout and the per-request timeout.
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(20);

    private final EntitlementStore store;
    private final String licenseServerUrl;
    private final Duration interval;
    private final HttpClient httpClient;
    private final ScheduledExecutorService scheduler;
    private final ObjectMapper mapper = new ObjectMapper();

    private ScheduledFuture<?> task;
    /**
     * Volatile so a close() on another thread is seen. start() refuses to schedule once this is
     * set.
     */
    private volatile boolean closed = false;

    /**
     * Fired when a refresh actually swapped the token. The hook
     * receives the new effective plan. Optional — nullable.
     */
    private volatile Consumer<LicensePlan> tierChangeHook;

    /**
     * May be set at any time. Each refresh reads it once into a local.
     */
    public void setTierChangeHook(Consumer<LicensePlan> hook) {
        this.tierChangeHook = hook;
    }

    public LicenseRefreshService(EntitlementStore store, String licenseServerUrl, Duration interval) {
        this(store, licenseServerUrl, interval, defaultHttpClient(), defaultScheduler());
    }

    /** Test seam — inject a client and scheduler so the loop is exercisable in-process. */
    LicenseRefreshService(EntitlementStore store, String licenseServerUrl, Duration interval,
                          HttpClient httpClient, ScheduledExecutorService scheduler) {
        this.store = Objects.requireNonNull(store, "store");
        // Left nullable. A null or blank URL makes start() skip scheduling.
        this.licenseServerUrl = licenseServerUrl;
        this.interval = Objects.requireNonNull(interval, "interval");
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    private static HttpClient defaultHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    private static ScheduledExecutorService defaultScheduler() {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-license-refresh");
            // Daemon, so the refresh thread never keeps the JVM alive.
            t.setDaemon(true);
            return t;
        });
    }

    /** Schedule the recurring check. First run fires after 60 seconds; the period is at least one hour. */
    public synchronized void start() {
        // A second start() is a no-op, and a closed service never restarts.
        if (task != null || closed) return;
        if (licenseServerUrl == null || licenseServerUrl.isBlank()) {
            log.info("License refresh disabled (no server URL configured).");
            return;
        }
        long initialDelaySec = 60L;
        // The period has a one-hour floor: a 10-minute interval runs every 3600s, while a 2-hour
        // interval runs every 7200s. toSeconds truncates any fractional seconds.
        long periodSec = Math.max(3600L, interval.toSeconds());
        // With scheduleAtFixedRate, a tick that throws cancels all later runs, which is why the
        // task goes through tickSafe.
        task = scheduler.scheduleAtFixedRate(this::tickSafe,
                initialDelaySec, periodSec, TimeUnit.SECONDS);
        log.info("License refresh scheduled every {}s against {}", periodSec, licenseServerUrl);
    }

    /**
     * Immediate check — same body the scheduled tick runs. Returns true
     * if a refresh actually swapped the token; false if no refresh is
     * needed yet OR the renewal call failed (the existing token remains
     * valid until its own expiry).
     */
    public boolean checkNow() {
        // Refresh runs first, then the revocation check re-reads the store, so it sees any newly
        // installed token. Revocation is checked even when no refresh is due.
        boolean refreshed = refreshIfDue();
        applyRevocationIfListed();
        return refreshed;
    }

    /**
     * RuntimeExceptions are swallowed so the fixed-rate schedule keeps running.
     */
    private void tickSafe() {
        try { checkNow(); }
        catch (RuntimeException e) {
            log.debug("License refresh tick failed: {}", e.getMessage());
        }
    }

    /**
     * Refresh the token from {@code <server>/refresh} when it has a real
     * license id and is within the refresh window. Success fires
     * {@link #tierChangeHook}.
     */
    private boolean refreshIfDue() {
        LicenseToken tok = store.current();
        // FREE tier has no token to refresh.
        if (tok.plan() == LicensePlan.FREE) return false;

        // Tokens with no id, a blank id, or the "anonymous-free" id are never refreshed.
        if (tok.licenseId() != null && !tok.licenseId().isBlank()
                && !"anonymous-free".equals(tok.licenseId())) {
            // Only bother refreshing inside the renewal window.
            int days = tok.daysUntilHardExpiry(Instant.now());
            // With a threshold of 45, a token 60 days from hard expiry is skipped. At 45 days or
            // fewer, the server is called on every tick.
            if (days > REFRESH_THRESHOLD_DAYS) return false;

            try {
                // Trailing slashes are stripped, so a base ending in "/" or "//" yields exactly
                // one "/" before "refresh".
                String url = licenseServerUrl.replaceAll("/+$", "")
                        + "/refresh?licenseId="
                        + URLEncoder.encode(tok.licenseId(), StandardCharsets.UTF_8);
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(HTTP_TIMEOUT)
                        .header("Accept", "application/json")
                        .header("User-Agent", "streamflow-pulse/" + PulseVersion.current())
                        .GET()
                        .build();
                HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
                if (resp.statusCode() == 402) {
                    // Subscription lapsed; let the existing token run out on its own.
                    log.info("License refresh: server returned 402 (subscription inactive) — leaving current token in place until it expires naturally.");
                    return false;
                }
                // Integer division admits 200–299. A 2xx with no token is still rejected below.
                if (resp.statusCode() / 100 != 2) {
                    log.debug("License refresh: HTTP {}", resp.statusCode());
                    return false;
                }
                JsonNode body = mapper.readTree(resp.body());
                // asText(null) yields null when the field is absent, which the blank check then
                // catches.
                String newToken = body.path("token").asText(null);
                if (newToken == null || newToken.isBlank()) {
                    log.debug("License refresh: server response carried no 'token' field.");
                    return false;
                }
                // store.install() throws InvalidLicenseException if the
                // token fails verification — we treat that as a
                // refresh no-op and keep the current token intact.
                store.install(newToken);
                log.info("License auto-refreshed: new expiresAt={}",
                        store.current().planExpiresAt());
                // Copying to a local means the null check and the call see the same hook.
                var hook = tierChangeHook;
                if (hook != null) {
                    // Hook failures are swallowed so an install that already completed still
                    // returns true.
                    try { hook.accept(store.current().effectivePlan(Instant.now())); }
                    catch (RuntimeException e) { log.debug("tier change hook threw: {}", e.getMessage()); }
                }
                return true;
            } catch (InterruptedIOException ie) {
                // Restores the interrupt flag, which the catch cleared.
                Thread.currentThread().interrupt();
                return false;
            } catch (Exception e) {
                log.debug("License refresh failed: {}", e.getMessage());
                return false;
            }
        }

        return false;
    }

    /** Days-before-hard-expiry threshold at which we start calling /refresh. */
    private static final int REFRESH_THRESHOLD_DAYS = 45;

    /**
     * Fetch the server's revocation list and, if our token's license id
     * is in it, clear the stored token and revert to FREE.
     */
    private void applyRevocationIfListed() {
        LicenseToken tok = store.current();
        // There is nothing to check for a token with no id or the "anonymous-free" id.
        if (tok.licenseId() == null || "anonymous-free".equals(tok.licenseId())) return;
        try {
            String url = licenseServerUrl.replaceAll("/+$", "") + "/revoked.json";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(HTTP_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET().build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // A non-2xx status or a missing array leaves the token alone. Only an explicit listing
            // clears it.
            if (resp.statusCode() / 100 != 2) return;
            JsonNode body = mapper.readTree(resp.body());
            JsonNode arr = body.path("revoked");
            if (!arr.isArray()) return;
            for (JsonNode entry : arr) {
                // Entries without a licenseId read as an empty string.
                String id = entry.path("licenseId").asText("");
                if (tok.licenseId().equals(id)) {
                    log.warn("License {} is in the revocation list — clearing local cache and reverting to FREE plan.", id);
                    // clear() deletes the file and resets to FREE. The return stops the scan after
                    // the first match.
                    store.clear();
                    return;
                }
            }
        } catch (InterruptedIOException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.debug("Revocation fetch failed: {}", e.getMessage());
        }
    }

    @Override
    public synchronized void close() {
        // Marking closed first means a later start() is refused.
        closed = true;
        if (task != null) task.cancel(false);
        // This also shuts down a scheduler injected through the test seam.
        scheduler.shutdownNow();
    }
}
