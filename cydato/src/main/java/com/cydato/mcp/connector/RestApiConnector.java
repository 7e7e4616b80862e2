package com.cydato.mcp.connector;

import com.cydato.common.model.ToolResult;
import com.cydato.mcp.tool.Tool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic REST API adapter for HTTP-based tool integrations.
 * Supports GET, POST, PUT, DELETE with configurable default headers and retries.
 *
 * Input schema:
 * {
 *   "method": "GET|POST|PUT|DELETE",
 *   "path": "/api/v1/users",
 *   "body": "..."
 * }
 *
 */
public class RestApiConnector implements Tool, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(RestApiConnector.class);

    /** Default maximum number of retry attempts for retryable HTTP status codes. */
    private static final int DEFAULT_MAX_RETRIES = 3;

    /** Default maximum response body size (10 MB). Responses exceeding this are truncated. */
    private static final long DEFAULT_MAX_RESPONSE_BYTES = 10L * 1024 * 1024;

    /** Default HTTP connection timeout (applied to the underlying HttpClient). */
    private static final Duration DEFAULT_CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /** Default per-request timeout. */
    private static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /** Default number of consecutive failures before the circuit breaker opens. */
    private static final int DEFAULT_CB_FAILURE_THRESHOLD = 5;

    /** Default duration before the circuit breaker resets from OPEN to HALF_OPEN. */
    private static final Duration DEFAULT_CB_RESET_TIMEOUT = Duration.ofSeconds(30);

    private final String name;
    private final String description;
    private final String baseUrl;
    private final HttpClient httpClient;
    private final Map<String, String> defaultHeaders;
    private final int maxRetries;
    private final long maxResponseBytes;
    private final Duration requestTimeout;
    private final int cbFailureThreshold;
    private final Duration cbResetTimeout;

    // ─── Circuit Breaker State ─────────────────────────────────────────
    // Protects downstream services when they are struggling. When
    // consecutive failures reach the threshold, the circuit opens and
    // rejects new requests immediately until the reset timeout elapses.
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * Zero marks the circuit as not open; onSuccess and the half-open transition both write it
     * back to zero.
     */
    private volatile long circuitOpenedAt = 0;

    public RestApiConnector(String name, String description, String baseUrl) {
        this(name, description, baseUrl, Map.of());
    }

    public RestApiConnector(String name, String description, String baseUrl,
                            Map<String, String> defaultHeaders) {
        this(name, description, baseUrl, defaultHeaders,
             DEFAULT_MAX_RETRIES, DEFAULT_MAX_RESPONSE_BYTES, DEFAULT_REQUEST_TIMEOUT,
             DEFAULT_CB_FAILURE_THRESHOLD, DEFAULT_CB_RESET_TIMEOUT);
    }

    /**
     * Creates a RestApiConnector with full configuration control.
     *
     * @param name         unique adapter name
     * @param description  human-readable description
     * @param baseUrl      base URL for the REST API (must not be null or blank)
     * @param defaultHeaders default headers applied to every request
     * @param maxRetries   maximum retry attempts for retryable status codes (0 = no retries)
     * @param maxResponseBytes maximum response body size in bytes (responses exceeding this are truncated)
     * @param requestTimeout per-request timeout
     * @param cbFailureThreshold consecutive failures before circuit breaker opens
     * @param cbResetTimeout    duration before circuit breaker transitions to HALF_OPEN
     */
    public RestApiConnector(String name, String description, String baseUrl,
                            Map<String, String> defaultHeaders,
                            int maxRetries, long maxResponseBytes,
                            Duration requestTimeout,
                            int cbFailureThreshold, Duration cbResetTimeout) {
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("RestApiConnector name must not be null or blank");
        }
        if (baseUrl == null || baseUrl.isBlank()) {
            throw new IllegalArgumentException("RestApiConnector baseUrl must not be null or blank");
        }
        if (maxRetries < 0) {
            throw new IllegalArgumentException("maxRetries must not be negative, got: " + maxRetries);
        }
        if (maxResponseBytes <= 0) {
            throw new IllegalArgumentException("maxResponseBytes must be positive, got: " + maxResponseBytes);
        }
        if (requestTimeout == null) {
            throw new IllegalArgumentException("requestTimeout must not be null");
        }
        if (cbResetTimeout == null) {
            throw new IllegalArgumentException("cbResetTimeout must not be null");
        }
        if (cbFailureThreshold <= 0) {
            throw new IllegalArgumentException("cbFailureThreshold must be positive, got: " + cbFailureThreshold);
        }
        this.name = name;
        this.description = description != null ? description : "";
        this.baseUrl = baseUrl; // no trailing-slash stripping — path is appended as-is
        // Map.copyOf makes the headers immutable and throws NullPointerException for a null key or
        // value.
        this.defaultHeaders = defaultHeaders != null ? Map.copyOf(defaultHeaders) : Map.of();
        this.maxRetries = maxRetries;
        this.maxResponseBytes = maxResponseBytes;
        this.requestTimeout = requestTimeout;
        this.cbFailureThreshold = cbFailureThreshold;
        this.cbResetTimeout = cbResetTimeout;
        // Default headers are applied per-request in execute(), not at the client level.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT)
                .build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ToolResult execute(Map<String, Object> input) {
        Instant start = Instant.now();

        // Extract parameters defensively
        String method;
        String path;
        String body;
        try {
            method = extractString(input, "method", "GET");
            path = extractString(input, "path", "/");
            // A non-String body is sent in its toString form, so a Map body is not serialized as
            // JSON.
            body = input != null ? asString(input.get("body")) : null;
        } catch (IllegalArgumentException e) {
            return ToolResult.failure(name, e.getMessage(), Duration.ZERO);
        }

        // Only an explicit null method reaches here; an absent one defaults to GET.
        if (method == null) {
            return ToolResult.failure(name, "HTTP method must not be null", Duration.ZERO);
        }

        URI uri;
        try {
            uri = URI.create(baseUrl + path);
        } catch (IllegalArgumentException e) {
            return ToolResult.failure(name, "Invalid URI: %s%s — %s".formatted(baseUrl, path, e.getMessage()),
                    Duration.ZERO);
        }

        if (!hasBaseOrigin(uri)) {
            return ToolResult.failure(name,
                    "Invalid path: '%s' does not resolve to the configured base URL host".formatted(path),
                    Duration.ZERO);
        }

        // Circuit breaker check
        if (isCircuitOpen()) {
            return ToolResult.failure(name,
                    "Circuit breaker open — too many consecutive failures. Retry after cooldown.",
                    Duration.ZERO);
        }

        // The breaker is checked once per call, so a call admitted before it opens still makes all
        // its attempts. Each call adds at most one failure to the breaker, however many attempts
        // it makes.
        Exception lastException = null;

        // Retry loop with exponential backoff for I/O errors and retryable
        // status codes. All methods are retried, including POST, so callers
        // must tolerate potential duplicates.
        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            // With maxRetries 3, a call makes up to 4 attempts and sleeps 1s, 2s and 4s between
            // them. That is 7s of backoff plus up to 30s per attempt under the default request
            // timeout.
            if (attempt > 0) {
                try {
                    // Exponential backoff: 1s, 2s, 4s, 8s, ... (capped by maxRetries)
                    long backoffMs = (long) Math.pow(2, attempt - 1) * 1000L;
                    Thread.sleep(backoffMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers up the stack still see it; an
                    // interrupted call is not counted as a breaker failure.
                    Thread.currentThread().interrupt();
                    Duration elapsed = Duration.between(start, Instant.now());
                    return ToolResult.failure(name, "Interrupted during retry backoff", elapsed);
                }
            }

            try {
                HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                        .uri(uri)
                        .timeout(requestTimeout);

                // Content-Type is set separately for requests with a body — HttpRequest.header()
                // appends (duplicate), it does NOT replace, so skip it here.
                defaultHeaders.forEach((headerName, headerValue) -> {
                    if (!"Content-Type".equalsIgnoreCase(headerName)) {
                        requestBuilder.header(headerName, headerValue);
                    }
                });
                // Method names match case-insensitively. Anything other than POST, PUT or DELETE,
                // including "PATCH" or "HEAD", is sent as GET.
                HttpRequest request = switch (method.toUpperCase()) {
                    // POST and PUT with a null body send an empty body.
                    case "POST" -> requestBuilder
                            .POST(HttpRequest.BodyPublishers.ofString(body != null ? body : ""))
                            .header("Content-Type", defaultHeaders.getOrDefault("Content-Type", "application/json"))
                            .build();
                    case "PUT" -> requestBuilder
                            .PUT(HttpRequest.BodyPublishers.ofString(body != null ? body : ""))
                            .header("Content-Type", defaultHeaders.getOrDefault("Content-Type", "application/json"))
                            .build();
                    case "DELETE" -> requestBuilder
                            .DELETE()
                            .build();
                    default -> requestBuilder
                            .GET()
                            .build();
                };

                HttpResponse<InputStream> response = httpClient.send(request,
                        HttpResponse.BodyHandlers.ofInputStream());

                // Measured from the start of execute, so it covers all earlier attempts and
                // backoff.
                Duration elapsed = Duration.between(start, Instant.now());

                // Enforce response size limit — truncate with a marker so the
                // caller is aware that data was cut off.
                String responseBody;
                boolean truncated;
                try (InputStream in = response.body()) {
                    // At most one byte past the limit is read, so an oversized body is never
                    // buffered whole.
                    int limit = (int) Math.min(maxResponseBytes, Integer.MAX_VALUE - 1);
                    byte[] bytes = in.readNBytes(limit + 1);
                    truncated = bytes.length > limit;
                    responseBody = new String(bytes, 0, Math.min(bytes.length, limit), StandardCharsets.UTF_8);
                }
                if (truncated) {
                    responseBody = responseBody
                            + "...[TRUNCATED, exceeded %d bytes]".formatted(maxResponseBytes);
                }

                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                    onSuccess();
                    return ToolResult.success(name, responseBody, elapsed);
                } else if (isRetryableStatus(response.statusCode()) && attempt < maxRetries) {
                    lastException = new IOException("HTTP " + response.statusCode());
                    // Continue to next retry attempt
                } else {
                    // Also reached by a retryable status on the last attempt, so that case is
                    // reported with its status and body.
                    onFailure();
                    return ToolResult.failure(name,
                            "HTTP %d: %s".formatted(response.statusCode(), responseBody), elapsed);
                }

            } catch (IOException e) {
                lastException = e;
                // I/O errors count toward the breaker only once, on the final attempt.
                if (attempt == maxRetries) {
                    onFailure();
                }
                // Continue to next retry attempt
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Duration elapsed = Duration.between(start, Instant.now());
                return ToolResult.failure(name, "Request interrupted: " + e.getMessage(), elapsed);
            } catch (Exception e) {
                // Other exceptions, such as a header name or value the request builder rejects,
                // fail at once without retry and count as one breaker failure.
                Duration elapsed = Duration.between(start, Instant.now());
                log.error("REST API call failed for tool '{}'", name, e);
                onFailure();
                return ToolResult.failure(name, "Request failed: " + e.getMessage(), elapsed);
            }
        }

        // Reached only when the final attempt threw an IOException; every other outcome returns
        // inside the loop.
        Duration elapsed = Duration.between(start, Instant.now());
        log.error("REST API call failed after {} retries for tool '{}'", maxRetries, name, lastException);
        return ToolResult.failure(name,
                "Request failed after %d retries: %s".formatted(maxRetries,
                        lastException != null ? lastException.getMessage() : "unknown"),
                elapsed);
    }

    // ─── Helper Methods ────────────────────────────────────────────────

    /**
     * Extracts a string parameter from the input map with validation.
     *
     * @throws IllegalArgumentException if the value is present but not a String (and non-null)
     */
    private String extractString(Map<String, Object> input, String key, String defaultValue) {
        if (input == null) return defaultValue;
        Object raw = input.get(key);
        if (raw == null) return input.containsKey(key) ? null : defaultValue;
        if (raw instanceof String s) return s;
        throw new IllegalArgumentException(
                "Parameter '%s' must be a String, got: %s".formatted(key, raw.getClass().getSimpleName()));
    }

    /**
     * Safely converts a value to a String if possible.
     * Returns null for null input; uses toString() for any Object.
     */
    private String asString(Object value) {
        if (value == null) return null;
        if (value instanceof String s) return s;
        return value.toString();
    }

    /**
     * Whether the given URI has the same scheme and authority (user info, host, port)
     * as the configured base URL.
     */
    private boolean hasBaseOrigin(URI uri) {
        // The constructor checks baseUrl only for blank, so if baseUrl alone cannot be parsed,
        // this check fails for every path.
        URI base;
        try {
            base = URI.create(baseUrl);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return Objects.equals(uri.getScheme(), base.getScheme())
                && Objects.equals(uri.getRawAuthority(), base.getRawAuthority());
    }

    // ─── Retry & Circuit Breaker Logic ─────────────────────────────────

    /**
     * Whether the given HTTP status code should trigger a retry.
     * <ul>
     *   <li>429 Too Many Requests — rate limited by the downstream API</li>
     *   <li>502 Bad Gateway — transient upstream failure</li>
     *   <li>503 Service Unavailable — typically transient</li>
     *   <li>504 Gateway Timeout — upstream did not respond in time</li>
     * </ul>
     * All other status codes are not retried.
     */
    private boolean isRetryableStatus(int statusCode) {
        // Other 5xx codes, such as 500, fail on the first response without retry.
        return statusCode == 429 || statusCode == 503 || statusCode == 502 || statusCode == 504;
    }

    /**
     * Whether the circuit breaker is currently open (rejecting requests).
     * If the circuit has been open longer than {@link #cbResetTimeout},
     * the failure counter is reset to threshold-1 to allow a probe
     * request through (half-open state). This avoids a permanent open circuit
     * that can never recover.
     */
    private boolean isCircuitOpen() {
        // With threshold 5 and a 30s reset, the fifth failure opens the circuit, and every call is
        // rejected for 30s. The first check after that lets one probe through and restamps the open
        // time, so other callers stay rejected for another 30s unless the probe succeeds, which
        // resets the count to 0.
        if (consecutiveFailures.get() >= cbFailureThreshold) {
            synchronized (this) {
                long elapsed = System.currentTimeMillis() - circuitOpenedAt;
                if (elapsed < cbResetTimeout.toMillis()) {
                    return true;
                }
                circuitOpenedAt = System.currentTimeMillis();
            }
        }
        return false;
    }

    /** Reset circuit breaker state on a successful request. */
    private void onSuccess() {
        // Any single success closes the circuit fully, including the half-open probe.
        consecutiveFailures.set(0);
        circuitOpenedAt = 0;
    }

    /** Increment failure counter and open the circuit if the threshold is reached. */
    private void onFailure() {
        int failures = consecutiveFailures.incrementAndGet();
        // The zero check records the opening time once, so failures while open do not push back
        // the reset.
        if (failures >= cbFailureThreshold && circuitOpenedAt == 0) {
            circuitOpenedAt = System.currentTimeMillis();
            log.warn("Circuit breaker OPEN for tool '{}' after {} consecutive failures", name, failures);
        }
    }

    @Override
    public void close() {
        httpClient.close();
    }
}
