package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.observability.PulseTracer;
import com.cydato.pulse.security.quota.QuotaDimension;
import com.cydato.pulse.security.quota.QuotaService;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Webhook receiver (source)" plugin — accepts HTTP POSTs from any SaaS
 * that supports outbound webhooks and publishes each request body as an
 * event on the configured topic.
 *
 * <p>The plugin is <b>passive</b>: it registers a route on the existing
 * {@link PulseHttpServer} and waits for requests to be pushed to it.
 *
 * <h3>Five authentication modes</h3>
 * <table>
 *   <tr><th>authType</th><th>Validation logic</th></tr>
 *   <tr><td>{@code none}</td><td>(none)</td></tr>
 *   <tr><td>{@code bearer}</td><td>Authorization: Bearer &lt;secret&gt;</td></tr>
 *   <tr><td>{@code basic}</td><td>Authorization: Basic base64(secret)</td></tr>
 *   <tr><td>{@code hmac}</td><td>HMAC-SHA256 over body, header-defined</td></tr>
 *   <tr><td>{@code slack}</td><td>HMAC-SHA256 v0:ts:body + replay window</td></tr>
 * </table>
 *
 * <p>When {@code authType} is unset but {@code signatureHeader} is present,
 * the plugin auto-resolves to {@code hmac} mode; when both are unset it
 * resolves to {@code none}.
 *
 * <h3>URL shape</h3>
 *
 * <pre>POST /api/webhooks/&lt;path&gt;</pre>
 *
 * <h3>Replay protection</h3>
 *
 * <ol>
 *   <li><b>Timestamp window</b> — startup property
 *       {@code pulse.webhook.hmac-window-seconds} (default 300). The
 *       timestamp is compared against now and the request is rejected
 *       with 401 when {@code |now - ts|} exceeds the window. Slack mode
 *       requires the {@code X-Slack-Request-Timestamp} header. HMAC mode
 *       uses a {@code t=…} part of the signature value or the
 *       {@code X-Slack-Request-Timestamp} header when present, and skips
 *       the check otherwise.</li>
 *   <li><b>Idempotency dedup</b> — handled by
 *       {@link WebhookIdempotencyService}: a request whose key was already
 *       seen is answered from the cached response and is NOT republished
 *       onto the bus.</li>
 * </ol>
 *
 * <p><b>Config fields:</b>
 * <ul>
 *   <li>{@code path} <i>(text, required)</i> — URL path segment;
 *       auto-slugified to [a-z0-9-_].</li>
 *   <li>{@code topic} <i>(text, required)</i> — destination topic.</li>
 *   <li>{@code authType} <i>(text)</i> — one of
 *       {@code none / bearer / basic / hmac / slack}. Empty triggers
 *       auto-resolution.</li>
 *   <li>{@code secret} <i>(password, required when authType ≠ none)</i>
 *       — bearer token / basic credentials / HMAC secret key. For Slack
 *       mode this is the Slack signing secret.</li>
 *   <li>{@code signatureHeader} <i>(text, required when authType = hmac)</i>
 *       — which HTTP header carries the signature.</li>
 *   <li>{@code signatureScheme} <i>(text, default {@code hex})</i> — one of
 *       {@code hex}, {@code raw}, {@code base64}. (HMAC mode only.)</li>
 * </ul>
 *
 * <p>Each instance of this plugin registers <b>one</b> URL route. Operators
 * add multiple connections to expose multiple webhooks.
 */
public final class WebhookSourcePlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(WebhookSourcePlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Route prefix under which each webhook path is mounted. */
    public static final String ROUTE_PREFIX = "/api/webhooks/";

    /** Default 10 MiB cap on accepted request body bytes. Override
     *  at startup via {@code -Dpulse.webhook.max-body-bytes=N}. */
    private static final long DEFAULT_MAX_BODY_BYTES = 10 * 1024 * 1024L;
    /** Effective body cap (resolved at class-load). */
    static final long MAX_BODY_BYTES = resolveLongProp(
        "pulse.webhook.max-body-bytes", DEFAULT_MAX_BODY_BYTES);

    /** Default 300-second (5 min) replay window for HMAC + Slack modes. */
    private static final long DEFAULT_HMAC_WINDOW_SECONDS = 300L;
    /** Effective replay window (resolved at class-load). */
    static final long HMAC_WINDOW_SECONDS = resolveLongProp(
        "pulse.webhook.hmac-window-seconds", DEFAULT_HMAC_WINDOW_SECONDS);

    private static long resolveLongProp(String key, long fallback) {
        try {
            String s = System.getProperty(key);
            if (s == null || s.isBlank()) return fallback;
            long parsed = Long.parseLong(s.trim());
            // Zero, negative and unparsable values all fall back. Values are read once at class
            // load, so setting the property later has no effect.
            return parsed > 0 ? parsed : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Now (seconds-since-epoch) — overridable for deterministic replay-window checks. */
    static volatile LongSupplier NOW_SECONDS_SUPPLIER =
        () -> System.currentTimeMillis() / 1000L;

    /** Shared idempotency dedup. */
    static WebhookIdempotencyService idempotencyService = new WebhookIdempotencyService();

    /** Per-key locks so concurrent deliveries sharing an idempotency key are handled one at a time. */
    private static final ConcurrentHashMap<String, ReentrantLock> IDEM_LOCKS = new ConcurrentHashMap<>();

    private PulseHttpServer httpServer;
    private PulseEventBus eventBus;
    private QuotaService quotaService;
    private String orgId;

    /** Factory hook. */
    public void setHttpServer(PulseHttpServer httpServer) { this.httpServer = httpServer; }

    /** Bind the event bus. Set by the factory before {@link #initialize}. */
    public void setEventBus(PulseEventBus eventBus) { this.eventBus = eventBus; }

    /**
     * Bind the {@link QuotaService}. When present and an org id is set,
     * every incoming webhook is gated by the per-org {@code WEBHOOK_RPS}
     * token bucket — over-quota requests receive HTTP 429 with
     * {@code Retry-After}.
     */
    public void setQuotaService(QuotaService quotaService) {
        this.quotaService = quotaService;
    }

    /** Bind the owning org id used for quota checks. */
    public void setOrgId(String orgId) { this.orgId = orgId; }

    private String path;
    private String topic;
    private String secret;
    private String signatureHeader;
    private SignatureScheme scheme;
    private AuthMode authMode;
    private volatile boolean connected;

    // saved route key and handler so shutdown() can remove precisely what we installed
    private String mountedRoute;
    private com.sun.net.httpserver.HttpHandler mountedHandler;
    /** Org id captured on initialize so events are published under that org. */
    private String capturedOrgId;

    /** How this plugin validates inbound requests. */
    enum AuthMode {
        /** No auth — accept all. */
        NONE,
        /** {@code Authorization: Bearer <secret>}. */
        BEARER,
        /** {@code Authorization: Basic base64(secret)}. */
        BASIC,
        /** HMAC-SHA256 of body in a configurable header. */
        HMAC,
        /**
         * Slack signing scheme:
         * {@code X-Slack-Signature} header carries
         * {@code v0=HMAC-SHA256(v0:ts:body, secret)}.
         * Requires {@code X-Slack-Request-Timestamp} within replay window.
         */
        SLACK;

        /**
         * Resolves the configured auth type. When {@code authType} is empty
         * but a {@code signatureHeader} is set, selects {@link #HMAC}; when
         * both are empty, defaults to {@link #NONE}.
         */
        static AuthMode resolve(String raw, String signatureHeader, String secret) {
            // A blank authType is treated the same as a missing one. An unknown non-blank value
            // throws, which makes initialize fail before any route is mounted.
            if (raw == null || raw.isBlank()) {
                if (signatureHeader != null && !signatureHeader.isBlank()) return HMAC;
                return NONE;
            }
            return switch (raw.trim().toLowerCase()) {
                case "none", "off", "disabled" -> NONE;
                case "bearer", "bearer-token", "token" -> BEARER;
                case "basic", "basic-auth" -> BASIC;
                case "hmac", "hmac-sha256", "signature" -> HMAC;
                case "slack", "slack-signing" -> SLACK;
                default -> throw new IllegalArgumentException(
                    "Unknown authType '" + raw + "' "
                        + "(expected: none, bearer, basic, hmac, slack)");
            };
        }
    }

    /** How to interpret the signature header value as bytes for comparison. */
    enum SignatureScheme {
        /** Bare hex digest. */
        HEX,
        /** GitHub-style {@code sha256=HEX} prefix variant. */
        HEX_PREFIXED,
        /** Shopify-style raw base64. */
        BASE64;

        static SignatureScheme parse(String s) {
            if (s == null) return HEX_PREFIXED;
            // "hex" and any unrecognised value fall to the default, HEX_PREFIXED ("sha256=HEX").
            // Only "raw"/"hex-raw" select a bare digest, and "base64"/"b64" select base64.
            return switch (s.trim().toLowerCase()) {
                case "base64", "b64" -> BASE64;
                case "hex-raw", "raw" -> HEX;
                default -> HEX_PREFIXED;
            };
        }
    }

    @Override public String pluginId()           { return "webhook-source"; }
    @Override public String displayName()        { return "Webhook receiver (source)"; }
    @Override
    public String description() {
        return "Receive push notifications from Stripe / GitHub / Slack / Shopify / "
            + "Zendesk / Mailgun / Datadog / any SaaS. Publishes each request body "
            + "as an event on the configured topic. Five authentication modes: "
            + "none, Bearer token, Basic auth, HMAC-SHA256, Slack v0:t:body signing.";
    }
    @Override public boolean isConnected()       { return connected; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            ConfigField.text("path", "URL path segment",
                "'stripe' \u2192 /api/webhooks/stripe. Letters, digits, - and _ only."),
            ConfigField.text("topic", "Publish to topic",
                "Topic each incoming request is published on (e.g. 'stripe-events')"),
            ConfigField.text("authType", "Authentication mode",
                "'none', 'bearer', 'basic', 'hmac', or 'slack' (Slack v0:t:body signing scheme). "
                    + "Default: hmac (legacy behaviour)."),
            ConfigField.password("secret", "Auth secret (token / user:pass / HMAC key)"),
            ConfigField.text("signatureHeader", "Signature header (HMAC mode only)",
                "'X-Hub-Signature-256' (GitHub), 'X-Shopify-Hmac-SHA256', "
                    + "'X-Signature' \u2014 required for hmac mode, ignored for others."),
            ConfigField.text("signatureScheme", "Signature scheme (HMAC mode only)",
                "'hex' (GitHub-style, 'sha256=HEX'), 'base64' (Shopify-style), "
                    + "'raw' (just the hex digest). Default: hex")
        );
    }

    @Override
    public void initialize(Map<String, String> config) {
        if (httpServer == null) {
            throw new IllegalStateException("WebhookSourcePlugin needs a PulseHttpServer (wired by the factory)");
        }
        if (eventBus == null) {
            throw new IllegalStateException("WebhookSourcePlugin needs a PulseEventBus (wired by the factory)");
        }

        // normalisePath runs before the emptiness check, so a path that is only slashes or
        // whitespace also fails as "path is required".
        this.path            = normalisePath(config.getOrDefault("path", ""));
        this.topic           = config.getOrDefault("topic", "").trim();
        // The secret is deliberately left untrimmed; it is used byte-for-byte as the HMAC key and
        // as the bearer/basic comparison value.
        this.secret          = config.getOrDefault("secret", "");
        this.signatureHeader = config.getOrDefault("signatureHeader", "").trim();
        String schemeRaw     = config.getOrDefault("signatureScheme", "hex");
        this.scheme          = SignatureScheme.parse(schemeRaw);
        String authTypeRaw   = config.get("authType");   // null → auto-resolve
        this.authMode        = AuthMode.resolve(authTypeRaw, signatureHeader, secret);

        if (path.isEmpty())        throw new IllegalArgumentException("path is required");
        if (topic.isEmpty())       throw new IllegalArgumentException("topic is required");
        if (authMode != AuthMode.NONE && secret.isEmpty()) {
            throw new IllegalArgumentException(
                "secret is required when authType is " + authMode.name().toLowerCase());
        }
        // Only HMAC mode needs signatureHeader; bearer / basic / slack /
        // none don't have a "which-header" concept.
        if (authMode == AuthMode.HMAC && signatureHeader.isEmpty()) {
            throw new IllegalArgumentException(
                "signatureHeader is required when authType is hmac");
        }

        this.mountedRoute = ROUTE_PREFIX + path;

        // Capture the org context at register-time so the route handler
        // publishes under that org. Looked up reflectively; any failure
        // leaves it unset.
        try {
            // The class is looked up reflectively, and any Throwable, including a missing class,
            // leaves the org unset. Events are then published through the un-stamped publish call.
            Class<?> ctx = Class.forName("com.cydato.pulse.security.OrgContext");
            Object val = ctx.getMethod("currentOrDefault").invoke(null);
            this.capturedOrgId = val == null ? null : val.toString();
        } catch (Throwable t) {
            this.capturedOrgId = null;
        }

        // The route is mounted only after every validation has passed, and connected flips only
        // once the route exists. A path another instance already serves (an installed receiver
        // while this one is a connection test) stays with that instance.
        this.mountedHandler = this::handle;
        httpServer.addRouteIfAbsent(mountedRoute, mountedHandler);
        this.connected = true;
        log.info("Webhook receiver installed: POST {} \u2192 topic '{}' (authMode={}, sigHeader={}, scheme={}, capturedOrg={})",
            mountedRoute, topic, authMode, signatureHeader.isEmpty() ? "(none)" : signatureHeader,
            scheme, capturedOrgId == null ? "(default)" : capturedOrgId);
    }

    /** The topic incoming requests are published on. */
    public String getTopic() {
        return topic;
    }

    @Override
    public List<McpTool> getTools() {
        // This plugin contributes no MCP tools \u2014 the receiver route IS the interface.
        return List.of();
    }

    @Override
    public void shutdown() {
        // Safe to call twice: mountedRoute is cleared, so a second call removes nothing. Only the
        // handler this instance mounted is removed.
        if (mountedRoute != null && httpServer != null) {
            httpServer.removeRoute(mountedRoute, mountedHandler);
            log.info("Webhook receiver uninstalled: {}", mountedRoute);
        }
        mountedRoute = null;
        connected = false;
    }

    // \u2500\u2500\u2500 Request handler \u2500\u2500\u2500

    void handle(HttpExchange exchange) throws IOException {
        // Wraps the entire ingest pipeline in a tracing span.
        try (PulseTracer.Span span = PulseTracer.startSpan("pulse.webhook.ingest")
            .attr("webhook.path", path == null ? "" : path)
            .attr("webhook.topic", topic == null ? "" : topic)
            .attr("webhook.auth", authMode.name())) {
            // The span is closed by try-with-resources even when the handler throws an
            // IOException.
            handleInternal(exchange, span);
        }
    }

    private void handleInternal(HttpExchange exchange, PulseTracer.Span span) throws IOException {
        // Any method other than POST gets a 405 before the quota is charged or the body is read.
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            span.attr("webhook.outcome", "method_not_allowed");
            respond(exchange, 405, "{\"error\":\"Method not allowed (POST only)\"}");
            return;
        }

        // \u2500\u2500\u2500 Rate-limit gate \u2500\u2500\u2500
        // Consult the per-org WEBHOOK_RPS token bucket BEFORE reading the
        // body so an over-quota POST doesn't pay the body-read cost. Skipped
        // when no quota service or no orgId was wired.
        if (quotaService != null && orgId != null && !orgId.isBlank()) {
            if (!quotaService.tryConsumeBucket(orgId, QuotaDimension.WEBHOOK_RPS)) {
                long retryAfter = quotaService.retryAfterSeconds(orgId, QuotaDimension.WEBHOOK_RPS);
                exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
                respond(exchange, 429,
                        "{\"error\":\"rate limit exceeded\","
                                + "\"dimension\":\"webhook_rps\","
                                + "\"retryAfterSeconds\":" + retryAfter + "}");
                return;
            }
        }

        // \u2500\u2500\u2500 Body-size cap \u2500\u2500\u2500
        // Budget one extra byte beyond the cap so we can distinguish "exactly
        // MAX" (accept) from "MAX+1" (reject with 413).
        int readCap = (int) Math.min(Integer.MAX_VALUE - 1, MAX_BODY_BYTES + 1);
        byte[] body = exchange.getRequestBody().readNBytes(readCap);
        if (body.length > MAX_BODY_BYTES) {
            span.attr("webhook.outcome", "payload_too_large");
            log.warn("Webhook {} rejected: body > {} bytes (B93 cap)", mountedRoute, MAX_BODY_BYTES);
            respond(exchange, 413,
                "{\"error\":\"payload too large\",\"limit_bytes\":" + MAX_BODY_BYTES + "}");
            return;
        }
        span.attr("webhook.body_bytes", body.length);

        // \u2500\u2500\u2500 Authentication (dispatched on authMode) \u2500\u2500\u2500
        switch (authMode) {
            case NONE -> { /* accept-all \u2014 operator explicitly opted out */ }
            case BEARER -> {
                String authHeader = firstHeader(exchange, "Authorization");
                // The "Bearer " prefix is case-sensitive, so "bearer x" is rejected as malformed.
                // The token is trimmed but the configured secret is not, so a secret with
                // surrounding spaces can never match.
                if (authHeader == null || !authHeader.startsWith("Bearer ")) {
                    log.warn("Webhook {} rejected: missing or malformed Bearer", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"missing bearer token\"}");
                    return;
                }
                String provided = authHeader.substring("Bearer ".length()).trim();
                if (!constantTimeEquals(provided, secret)) {
                    log.warn("Webhook {} rejected: bearer mismatch", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"invalid bearer token\"}");
                    return;
                }
            }
            case BASIC -> {
                String authHeader = firstHeader(exchange, "Authorization");
                if (authHeader == null || !authHeader.startsWith("Basic ")) {
                    log.warn("Webhook {} rejected: missing or malformed Basic", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"missing basic credentials\"}");
                    return;
                }
                String providedB64 = authHeader.substring("Basic ".length()).trim();
                // Compares the encoded secret rather than decoding the header. The secret must
                // therefore be the exact "user:pass" string, and the client must use standard
                // padded base64; for example, "u:p" must arrive as "dTpw".
                String expectedB64 = Base64.getEncoder().encodeToString(
                    secret.getBytes(StandardCharsets.UTF_8));
                if (!constantTimeEquals(providedB64, expectedB64)) {
                    log.warn("Webhook {} rejected: basic mismatch", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"invalid basic credentials\"}");
                    return;
                }
            }
            case HMAC -> {
                String provided = firstHeader(exchange, signatureHeader);
                if (provided == null || provided.isEmpty()) {
                    log.warn("Webhook {} rejected: missing signature header '{}'",
                        mountedRoute, signatureHeader);
                    respond(exchange, 401, "{\"error\":\"missing signature\"}");
                    return;
                }
                // Replay-window check: only enforced when a timestamp is present on the wire.
                Long tsCandidate = extractTimestampForReplayCheck(exchange, provided);
                if (tsCandidate != null && isOutsideReplayWindow(tsCandidate)) {
                    log.warn("Webhook {} rejected: timestamp {} outside replay window (now={}, window={}s)",
                        mountedRoute, tsCandidate, NOW_SECONDS_SUPPLIER.getAsLong(),
                        HMAC_WINDOW_SECONDS);
                    respond(exchange, 401,
                        "{\"error\":\"signature timestamp outside replay window\","
                            + "\"window_seconds\":" + HMAC_WINDOW_SECONDS + "}");
                    return;
                }
                if (!verifySignature(body, provided)) {
                    log.warn("Webhook {} rejected: signature mismatch", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"signature mismatch\"}");
                    return;
                }
            }
            case SLACK -> {
                // Slack signs:    v0=HMAC-SHA256("v0:" + ts + ":" + body)
                // Header pair:    X-Slack-Request-Timestamp + X-Slack-Signature
                String tsHeader  = firstHeader(exchange, "X-Slack-Request-Timestamp");
                String sigHeader = firstHeader(exchange, "X-Slack-Signature");
                // Unlike HMAC mode, Slack mode requires the timestamp. A missing or non-numeric
                // value is a 401, not a skipped check.
                if (tsHeader == null || tsHeader.isBlank()) {
                    log.warn("Webhook {} rejected: missing X-Slack-Request-Timestamp", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"missing slack timestamp\"}");
                    return;
                }
                if (sigHeader == null || sigHeader.isBlank()) {
                    log.warn("Webhook {} rejected: missing X-Slack-Signature", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"missing slack signature\"}");
                    return;
                }
                long ts;
                try {
                    ts = Long.parseLong(tsHeader.trim());
                } catch (NumberFormatException nfe) {
                    log.warn("Webhook {} rejected: X-Slack-Request-Timestamp not numeric", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"invalid slack timestamp\"}");
                    return;
                }
                if (isOutsideReplayWindow(ts)) {
                    log.warn("Webhook {} rejected: slack timestamp {} outside replay window", mountedRoute, ts);
                    respond(exchange, 401,
                        "{\"error\":\"signature timestamp outside replay window\","
                            + "\"window_seconds\":" + HMAC_WINDOW_SECONDS + "}");
                    return;
                }
                if (!verifySlackSignature(body, ts, sigHeader)) {
                    log.warn("Webhook {} rejected: slack signature mismatch", mountedRoute);
                    respond(exchange, 401, "{\"error\":\"signature mismatch\"}");
                    return;
                }
            }
        }

        // \u2500\u2500\u2500 Idempotency dedup \u2500\u2500\u2500
        // Cache hit → short-circuit back to the cached response; do NOT
        // republish onto the bus.
        Optional<String> idempotencyKeyOpt = idempotencyService.extractKey(exchange, body);
        String idemKey = idempotencyKeyOpt.orElse(null);
        ReentrantLock idemLock = idemKey == null ? null
            : IDEM_LOCKS.computeIfAbsent(idemKey, k -> new ReentrantLock());
        if (idemLock != null) idemLock.lock();
        try {
        if (idemKey != null) {
            Optional<WebhookIdempotencyService.CachedResponse> cached =
                idempotencyService.lookup(idemKey);
            if (cached.isPresent()) {
                WebhookIdempotencyService.CachedResponse prior = cached.get();
                span.attr("webhook.outcome", "idempotent_replay");
                span.attr("webhook.idempotency_key", idemKey);
                log.info("Webhook {} idempotent replay (key={}, originalAtMs={})",
                    mountedRoute, idemKey, prior.firstSeenMs());
                String body200 = "{\"ok\":true,\"idempotent\":true,"
                    + "\"firstSeenMs\":" + prior.firstSeenMs() + "}";
                // A replay answers with the cached status code but always rebuilds the body with
                // firstSeenMs. It does not return the stored body verbatim.
                respond(exchange, prior.statusCode(), body200);
                return;
            }
        }

        // \u2500\u2500\u2500 Payload wrap + publish \u2500\u2500\u2500
        Map<String, Object> event = new LinkedHashMap<>();
        String bodyStr = new String(body, StandardCharsets.UTF_8);
        // A JSON body is embedded as a structure rather than an escaped string. A non-JSON body,
        // or the literal JSON null, is carried as the raw UTF-8 string.
        Object payload = tryParseJson(bodyStr);
        event.put("payload", payload != null ? payload : bodyStr);
        event.put("received_at", System.currentTimeMillis());
        // This is the request's actual URI path (e.g. /api/webhooks/stripe), not the configured
        // slug.
        event.put("path", exchange.getRequestURI().getPath());
        event.put("method", exchange.getRequestMethod());

        // Carry useful headers through for downstream operators
        // (which provider, which event type, etc.).
        Map<String, String> carriedHeaders = new LinkedHashMap<>();
        // signatureHeader may be empty in non-HMAC modes and is skipped below. If it names one of
        // the fixed headers, the map keeps a single entry at the first position. Lookups are
        // case-insensitive because HttpExchange header maps normalise keys.
        for (String h : List.of("Content-Type", "User-Agent", signatureHeader,
                "X-GitHub-Event", "X-GitHub-Delivery", "Stripe-Signature",
                "X-Shopify-Topic", "X-Slack-Request-Timestamp")) {
            if (h == null || h.isEmpty()) continue;
            String v = firstHeader(exchange, h);
            if (v != null) carriedHeaders.put(h, v);
        }
        // The headers key is omitted entirely when none of the listed headers were sent.
        if (!carriedHeaders.isEmpty()) event.put("headers", carriedHeaders);

        try {
            String value = MAPPER.writeValueAsString(event);
            // Publish under the orgId captured at register-time when present;
            // otherwise fall back to the un-stamped publish.
            if (capturedOrgId != null && !capturedOrgId.isBlank()) {
                // The source label is "webhook:" plus the slug, so two instances with the same
                // path share a label.
                eventBus.publish(capturedOrgId, topic, "webhook:" + path, value);
            } else {
                eventBus.publish(topic, "webhook:" + path, value);
            }
            span.attr("webhook.outcome", "published");
            log.info("Webhook {} \u2192 topic '{}' ({} bytes)", mountedRoute, topic, body.length);
            // Cache the 200 body so a retry can short-circuit back to it
            String okBody = "{\"ok\":true}";
            // The key is recorded only after publish succeeds. A publish failure (500) is never
            // cached, so a retry with the same key publishes again.
            if (idemKey != null) idempotencyService.recordOk(idemKey, okBody);
            respond(exchange, 200, okBody);
        } catch (Exception e) {
            span.recordException(e);
            log.error("Webhook {} publish failed", mountedRoute, e);
            respond(exchange, 500, "{\"error\":\"internal error\"}");
        }
        } finally {
            if (idemLock != null) {
                if (!idemLock.hasQueuedThreads()) IDEM_LOCKS.remove(idemKey, idemLock);
                idemLock.unlock();
            }
        }
    }

    private static String firstHeader(HttpExchange exchange, String name) {
        // Only the first value is used when a header is repeated. Returns null for an absent
        // header or an empty value list.
        List<String> list = exchange.getRequestHeaders().get(name);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    // \u2500\u2500\u2500 HMAC verification \u2500\u2500\u2500

    /**
     * Extract a {@code t=<seconds>} timestamp suitable for replay-window
     * validation, if one is present alongside the signature. Returns null
     * when no timestamp is visible (the check is skipped).
     *
     * <p>Sources, in priority order:
     * <ol>
     *   <li>Stripe-style signature value {@code t=<ts>,v1=<HEX>}.</li>
     *   <li>Slack's dedicated {@code X-Slack-Request-Timestamp} header.</li>
     * </ol>
     *
     * <p>GitHub-style bare {@code sha256=<HEX>} carries no timestamp, so
     * HMAC mode simply skips the check there.
     */
    static Long extractTimestampForReplayCheck(HttpExchange exchange, String provided) {
        // A timestamp is looked for in the signature value only when it contains a comma. The
        // first "t=" part wins. A malformed "t=" returns null at once, which skips the window
        // check instead of falling through to the Slack header.
        if (provided != null && provided.contains(",")) {
            for (String part : provided.split(",")) {
                String trimmed = part.trim();
                if (trimmed.startsWith("t=")) {
                    try {
                        return Long.parseLong(trimmed.substring("t=".length()).trim());
                    } catch (NumberFormatException ignore) {
                        return null;
                    }
                }
            }
        }
        String slackTs = firstHeader(exchange, "X-Slack-Request-Timestamp");
        if (slackTs != null && !slackTs.isBlank()) {
            try { return Long.parseLong(slackTs.trim()); }
            catch (NumberFormatException ignore) { return null; }
        }
        return null;
    }

    /** Returns true when {@code ts} is farther than {@link #HMAC_WINDOW_SECONDS} from now. */
    static boolean isOutsideReplayWindow(long ts) {
        long now = NOW_SECONDS_SUPPLIER.getAsLong();
        // Math.abs makes the window symmetric, so timestamps too far in the future are rejected as
        // well. With now=1000 and a 300 s window, ts=700 and ts=1300 pass (age 300), while ts=699
        // is rejected (age 301).
        long age = Math.abs(now - ts);
        return age > HMAC_WINDOW_SECONDS;
    }

    /**
     * Slack signing scheme: header value is {@code v0=HEX} where
     * {@code HEX = HMAC-SHA256("v0:" + ts + ":" + body, secret)}.
     */
    boolean verifySlackSignature(byte[] body, long timestamp, String providedHeader) {
        try {
            // The timestamp is re-rendered from the parsed long, so the signed string never
            // contains the header's own whitespace or leading zeros. A header of " 0123" is signed
            // as "v0:123:<body>".
            byte[] tsBytes = Long.toString(timestamp).getBytes(StandardCharsets.UTF_8);
            // Build "v0:<ts>:<body>" as bytes (body may be non-UTF-8 safe)
            byte[] basestring = new byte[3 + tsBytes.length + 1 + body.length];
            int p = 0;
            basestring[p++] = (byte) 'v';
            basestring[p++] = (byte) '0';
            basestring[p++] = (byte) ':';
            System.arraycopy(tsBytes, 0, basestring, p, tsBytes.length); p += tsBytes.length;
            basestring[p++] = (byte) ':';
            System.arraycopy(body, 0, basestring, p, body.length);

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(basestring);
            String expected = "v0=" + HexFormat.of().formatHex(digest);
            // The provided header is trimmed, and the expected value is lowercase "v0=" plus
            // lowercase hex.
            return constantTimeEquals(expected, providedHeader.trim());
        } catch (Exception e) {
            log.warn("Slack HMAC compute failed for webhook {}: {}", mountedRoute, e.getMessage());
            return false;
        }
    }

    boolean verifySignature(byte[] body, String provided) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(body);
            String expected = switch (scheme) {
                case HEX         -> HexFormat.of().formatHex(digest);
                // HexFormat.of() renders lowercase hex and the comparison is byte-exact, so a
                // provider sending uppercase hex never matches.
                case HEX_PREFIXED -> "sha256=" + HexFormat.of().formatHex(digest);
                case BASE64      -> Base64.getEncoder().encodeToString(digest);
            };
            // Providers (particularly Stripe's Stripe-Signature header)
            // may send "t=<ts>,v1=<HEX>" style values; take the v1 part
            // and compare it in "sha256=<HEX>" form.
            String candidate = provided;
            // The rewrite always yields "sha256=<HEX>", so a comma-separated value matches the
            // body-only digest only for HEX_PREFIXED; when a t= part is present it is also checked
            // against the digest of "<t>.<body>". Only the first v1= part is used. A value
            // with commas but no v1= part is compared whole.
            if (candidate.contains(",")) {
                String signedTs = null;
                for (String part : candidate.split(",")) {
                    String trimmed = part.trim();
                    if (trimmed.startsWith("t=") && signedTs == null) signedTs = trimmed.substring("t=".length());
                }
                for (String part : candidate.split(",")) {
                    String trimmed = part.trim();
                    if (trimmed.startsWith("v1=")) {
                        candidate = "sha256=" + trimmed.substring("v1=".length());
                        break;
                    }
                }
                if (signedTs != null) {
                    mac.update(signedTs.getBytes(StandardCharsets.UTF_8));
                    mac.update((byte) '.');
                    String timestamped = "sha256=" + HexFormat.of().formatHex(mac.doFinal(body));
                    if (constantTimeEquals(timestamped, candidate)) return true;
                }
            }
            return constantTimeEquals(expected, candidate);
        } catch (Exception e) {
            log.warn("HMAC compute failed for webhook {}: {}", mountedRoute, e.getMessage());
            return false;
        }
    }

    /**
     * MessageDigest.isEqual takes time independent of where the first differing byte is. A null on
     * either side returns false rather than throwing.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] ab = a.getBytes(StandardCharsets.UTF_8);
        byte[] bb = b.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(ab, bb);
    }

    private static Object tryParseJson(String body) {
        try {
            return MAPPER.readValue(body, new TypeReference<Object>() {});
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // A 401 carries Retry-After: 60 unless one was already set.
        if (status == 401 && exchange.getResponseHeaders().getFirst("Retry-After") == null) {
            exchange.getResponseHeaders().set("Retry-After", "60");
        }
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        // Every call ends the exchange, so each caller must return right after calling respond().
        exchange.close();
    }

    // \u2500\u2500\u2500 Helpers \u2500\u2500\u2500

    /** Strip leading slashes, lowercase, replace non [a-z0-9-_] with '-'. */
    public static String normalisePath(String raw) {
        // Only leading slashes are stripped. Inner slashes, spaces and non-ASCII letters each
        // become '-', so "/Stripe Hooks" becomes "stripe-hooks" and "a/b" becomes "a-b".
        if (raw == null) return "";
        String s = raw.trim().toLowerCase();
        while (s.startsWith("/")) s = s.substring(1);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') sb.append(c);
            else sb.append('-');
        }
        return sb.toString();
    }
}
