/*
 * Keeps the latest UpdateStatus in an AtomicReference, seeded as unknown for the running version
 * and replaced by every poll outcome. start() schedules pollSafe at a fixed rate after a
 * two-minute delay, but only when checks are enabled and a feed URL is set. checkNow() runs the
 * same poll on the caller's thread. poll() fetches the feed, turns non-2xx replies and exceptions
 * into error statuses, and hands 2xx bodies to parse(). close() marks the service closed, cancels
 * the schedule and shuts the scheduler down, so later start() calls do nothing.
 */
package com.cydato.pulse.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.config.PulseConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background poller that fetches the configured update feed (a GitHub-style release
 * JSON document) and keeps the latest {@link UpdateStatus}.
 *
 * <p>Nothing is downloaded or installed; the service only reports whether a newer
 * release exists and where its release page is.
 *
 * <p>This class does not depend on JavaFX, and the {@link HttpClient} and scheduler
 * can be supplied through the package-private constructor.
 */
public final class UpdateCheckerService implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(UpdateCheckerService.class);
    /**
     * Used both as the client's connect timeout and as the per-request timeout in poll().
     */
    private static final Duration HTTP_TIMEOUT = Duration.ofSeconds(10);
    /** Delay before the first scheduled check. */
    private static final Duration INITIAL_DELAY = Duration.ofMinutes(2);

    private final PulseConfig config;
    private final HttpClient  httpClient;
    private final ObjectMapper jsonMapper;
    private final ScheduledExecutorService scheduler;
    /**
     * Written by the scheduler thread and by any checkNow() caller; status() reads it without
     * locking, and the last write wins.
     */
    private final AtomicReference<UpdateStatus> last;
    /**
     * Guarded by the synchronized start() and close(); a non-null value means the schedule already
     * exists, which is what stops a second start() from scheduling twice.
     */
    private ScheduledFuture<?> task;
    private volatile boolean closed = false;

    public UpdateCheckerService(PulseConfig config) {
        // Daemon thread, so a pending check never keeps the JVM alive on exit.
        this(config, defaultHttpClient(), Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pulse-update-checker");
            t.setDaemon(true);
            return t;
        }));
    }

    UpdateCheckerService(PulseConfig config, HttpClient httpClient, ScheduledExecutorService scheduler) {
        this.config      = Objects.requireNonNull(config, "config");
        this.httpClient  = Objects.requireNonNull(httpClient, "httpClient");
        this.scheduler   = Objects.requireNonNull(scheduler, "scheduler");
        this.jsonMapper  = new ObjectMapper();
        this.last        = new AtomicReference<>(UpdateStatus.unknown(PulseVersion.current()));
    }

    private static HttpClient defaultHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(HTTP_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    public synchronized void start() {
        // Because task stays null when checks are disabled, a later start() call re-reads the
        // config and can still schedule.
        if (task != null || closed) return;
        if (!config.isUpdateCheckEnabled() || config.getUpdateFeedUrl() == null
                || config.getUpdateFeedUrl().isBlank()) {
            log.info("Update check disabled (enabled={}, feedUrl={})",
                    config.isUpdateCheckEnabled(), config.getUpdateFeedUrl());
            return;
        }
        // The interval is clamped to at least one hour: 0 or -3 gives 3,600,000 ms, and 24 gives
        // 86,400,000 ms. The log line below still prints the unclamped configured value.
        long periodMs = Math.max(1, config.getUpdateCheckIntervalHours()) * 60L * 60L * 1000L;
        task = scheduler.scheduleAtFixedRate(this::pollSafe, INITIAL_DELAY.toMillis(), periodMs,
                TimeUnit.MILLISECONDS);
        log.info("Update check scheduled every {} h against {}", config.getUpdateCheckIntervalHours(),
                config.getUpdateFeedUrl());
    }

    /** Trigger an immediate check on the calling thread. */
    public UpdateStatus checkNow() {
        // Not synchronized, so it can overlap a scheduled poll.
        return poll();
    }

    public UpdateStatus status() {
        return last.get();
    }

    /** Scheduled-task wrapper so a failed poll doesn't cancel the fixed-rate schedule. */
    private void pollSafe() {
        // scheduleAtFixedRate suppresses all later runs once a run throws. poll() already catches
        // Exception, so this only backs up against anything it lets through.
        try {
            poll();
        } catch (RuntimeException e) {
            log.debug("update check failed: {}", e.getMessage());
        }
    }

    private UpdateStatus poll() {
        String url = config.getUpdateFeedUrl();
        String current = PulseVersion.current();
        // The URL is re-read on every poll, so clearing it after scheduling yields an unknown
        // status rather than a request.
        if (url == null || url.isBlank()) {
            UpdateStatus s = UpdateStatus.unknown(current);
            last.set(s);
            return s;
        }
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(HTTP_TIMEOUT)
                    .header("Accept", "application/vnd.github+json")
                    .header("User-Agent", "streamflow-pulse/" + current)
                    .GET()
                    .build();
            HttpResponse<String> resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // Integer division keeps only the status class: 200 to 299 give 2, while 304 gives 3
            // and is stored as the error "HTTP 304".
            if (resp.statusCode() / 100 != 2) {
                log.debug("update feed HTTP {}", resp.statusCode());
                UpdateStatus s = UpdateStatus.error(current, "HTTP " + resp.statusCode());
                last.set(s);
                return s;
            }
            UpdateStatus parsed = parse(resp.body(), current);
            last.set(parsed);
            if (parsed.updateAvailable()) {
                log.info("Update available: {} → {} ({})", current, parsed.latestVersion(), parsed.releaseUrl());
            }
            return parsed;
        } catch (Exception e) {
            // Re-sets the interrupt flag that the catch cleared, so the scheduler thread or the
            // caller can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.debug("update feed fetch failed: {}", e.getMessage());
            UpdateStatus s = UpdateStatus.error(current, e.getMessage());
            last.set(s);
            return s;
        }
    }

    UpdateStatus parse(String body, String current) {
        try {
            JsonNode root = jsonMapper.readTree(body);
            String tag = textOrNull(root, "tag_name");
            String name = textOrNull(root, "name");
            String htmlUrl = textOrNull(root, "html_url");
            String publishedAt = textOrNull(root, "published_at");
            boolean prerelease = root.path("prerelease").asBoolean(false);
            boolean draft = root.path("draft").asBoolean(false);
            // tag_name is preferred, and the release name is used only when the tag is missing or
            // blank.
            String latestVersion = tag != null ? tag : name;
            if (latestVersion == null || latestVersion.isBlank()) {
                return UpdateStatus.error(current, "feed missing tag_name");
            }
            // Prereleases and drafts are reported with their version but never flagged as
            // available, whatever the version numbers.
            if (prerelease || draft) {
                return new UpdateStatus(current, latestVersion, false, htmlUrl, publishedAt, null, Instant.now());
            }
            // Snapshot and dev builds (blank, "snapshot" or "dev" version) are treated as up-to-date.
            boolean callerIsDev = current == null
                    || current.isBlank()
                    || current.toLowerCase(Locale.ROOT).contains("snapshot")
                    || current.equalsIgnoreCase("dev");
            // For example, a current version of "1.0-SNAPSHOT" is treated as dev, so newer stays
            // false whatever the feed says. Otherwise a positive compare result means the feed's
            // version ranks above the running one.
            boolean newer = !callerIsDev && PulseVersion.compare(latestVersion, current) > 0;
            return new UpdateStatus(current, latestVersion, newer, htmlUrl, publishedAt, null, Instant.now());
        } catch (Exception e) {
            // Malformed JSON, and any other failure above, becomes an error status rather than an
            // exception.
            return UpdateStatus.error(current, "parse failed: " + e.getMessage());
        }
    }

    private static String textOrNull(JsonNode n, String key) {
        JsonNode v = n.get(key);
        // Missing keys, JSON nulls and blank text all collapse to null, so an empty tag_name falls
        // through to name.
        if (v == null || v.isNull()) return null;
        String s = v.asText();
        return s == null || s.isBlank() ? null : s;
    }

    @Override
    public synchronized void close() {
        // Set first, so a start() that runs afterwards returns at once.
        closed = true;
        if (task != null) {
            // cancel(false) leaves a running poll alone, but shutdownNow() on the next line then
            // interrupts it. That shutdown also applies to a scheduler passed in through the
            // package-private constructor.
            task.cancel(false);
        }
        scheduler.shutdownNow();
    }
}
