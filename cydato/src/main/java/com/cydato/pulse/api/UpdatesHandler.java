package com.cydato.pulse.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.PulseVersion;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.tunnel.TunnelService;
import com.cydato.pulse.update.UpdateCheckerService;
import com.cydato.pulse.update.UpdateDownloadService;
import com.cydato.pulse.update.UpdateStatus;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler for Pulse self-update operations.
 *
 * <pre>
 *   GET    /api/pulse/version                → {@code { version, buildTimestamp, dev, tunnel? }}
 *   GET    /api/pulse/updates/check          → cached {@link UpdateStatus}
 *   POST   /api/pulse/updates/check          → forced-fresh {@link UpdateStatus} (bypasses cache)
 *   GET    /api/pulse/updates/diagnose       → manifest fetch diagnostic
 *   GET    /api/pulse/updates/latest         → Tauri-updater manifest
 *   GET    /api/pulse/updates/latest-native  → Tauri-updater manifest (native variant)
 *   POST   /api/pulse/updates/download       → {@code { assetUrl, filename, expectedSha256? }}
 *   GET    /api/pulse/updates/downloads      → list of staged artefacts
 *   DELETE /api/pulse/updates/downloads/{filename}
 * </pre>
 *
 * <p>{@code /api/pulse/version} and the manifest endpoints are public — their
 * payloads contain no secrets.
 *
 * <p>The cached check GET and the diagnose GET only require an authenticated
 * user. The forced-fresh POST check, the download and the delete additionally
 * go through
 * {@code PulseHttpServer#requirePermissionOrLegacyAdmin(..., "org.update_settings", ...)}
 * once a server has been registered.
 */
public final class UpdatesHandler {

    private static final Logger log = LoggerFactory.getLogger(UpdatesHandler.class);

    /** Default URL for the Pulse update manifest.
     *  Override via the {@code PULSE_UPDATE_MANIFEST_URL} environment variable. */
    public static final String DEFAULT_MANIFEST_URL =
            "https://pulse-updates.example/storage/v1/object/public/manifests/latest.json";

    /** Cap on the diagnose GET ({@link #runDiagnose(String, String)}). */
    static final Duration DIAGNOSE_TIMEOUT = Duration.ofSeconds(10);

    /** Cap on the raw response body preview the diagnose response includes. */
    private static final int RAW_BODY_PREVIEW_BYTES = 2048;

    private final UpdateCheckerService checker;
    private final UpdateDownloadService downloadService; // null = feature disabled
    private final AuditStore auditLog;
    /**
     * One mapper is shared by all requests. Jackson allows concurrent reads once the mapper is
     * configured.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient diagnoseHttpClient;
    private final String manifestUrl;

    /** Optional tunnel service reference for exposing public URL in /version. */
    private volatile TunnelService tunnelService;

    /** HttpServer reference, populated by {@link #registerRoutes}; lets the
     *  check endpoint reuse the server's permission resolver without forcing
     *  every caller to thread one through the constructor. */
    private volatile PulseHttpServer server;

    /** Constructor without download service — for callers that don't use the
     *  download endpoints. */
    public UpdatesHandler(UpdateCheckerService checker, AuditStore auditLog) {
        this(checker, null, auditLog);
    }

    public UpdatesHandler(UpdateCheckerService checker,
                          UpdateDownloadService downloadService,
                          AuditStore auditLog) {
        // The connect timeout and the per-request timeout both use DIAGNOSE_TIMEOUT, so each phase
        // is capped at 10 s.
        this(checker, downloadService, auditLog,
                resolveManifestUrl(),
                HttpClient.newBuilder().connectTimeout(DIAGNOSE_TIMEOUT).build());
    }

    /** Test constructor — lets unit tests inject a deterministic manifest URL
     *  + a scriptable {@link HttpClient} so the diagnose path can be exercised
     *  without hitting the network. The default ctor delegates here. */
    UpdatesHandler(UpdateCheckerService checker,
                   UpdateDownloadService downloadService,
                   AuditStore auditLog,
                   String manifestUrl,
                   HttpClient diagnoseHttpClient) {
        // Only downloadService may be null. It decides whether the download routes exist at all.
        this.checker = Objects.requireNonNull(checker, "checker");
        this.downloadService = downloadService;
        this.auditLog = Objects.requireNonNull(auditLog, "auditLog");
        this.manifestUrl = Objects.requireNonNull(manifestUrl, "manifestUrl");
        this.diagnoseHttpClient = Objects.requireNonNull(diagnoseHttpClient, "diagnoseHttpClient");
    }

    /** Wire the tunnel service so version responses can include the public URL. */
    public void setTunnelService(TunnelService ts) {
        this.tunnelService = ts;
    }

    /** Resolve the manifest URL: env var wins, otherwise the hardcoded default. */
    private static String resolveManifestUrl() {
        String env = System.getenv("PULSE_UPDATE_MANIFEST_URL");
        // The value is trimmed, and a blank variable falls back to the default. This is read once,
        // when the handler is constructed.
        if (env != null && !env.isBlank()) return env.trim();
        return DEFAULT_MANIFEST_URL;
    }

    public void registerRoutes(PulseHttpServer server) {
        // server is stored before any route is added. Handlers read it to decide whether
        // permission checks apply.
        this.server = server;
        server.addRoute("/api/pulse/version", this::handleVersion);
        server.addRoute("/api/pulse/updates/check", this::handleCheck);
        server.addRoute("/api/pulse/updates/diagnose", this::handleDiagnose);
        // Tauri-updater-compatible manifest endpoint. Returns 200 with
        // platform download metadata when an update is available, or
        // 204 No Content when the desktop is current.
        server.addRoute("/api/pulse/updates/latest", this::handleTauriManifest);
        // Same shape, served from `desktop-release-native.json`.
        server.addRoute("/api/pulse/updates/latest-native", this::handleTauriManifestNative);
        // Without a download service these three paths are never registered.
        if (downloadService != null) {
            // POST .../download   — body { assetUrl, filename, expectedSha256? }
            // GET  .../downloads  — list staged artefacts
            // DELETE .../downloads/{filename}
            server.addRoute("/api/pulse/updates/download", this::handleDownload);
            server.addRoute("/api/pulse/updates/downloads", this::handleList);
            // Catch-all for .../downloads/{filename} — the context does prefix
            // matching so any sub-path routes here; handleItem parses filename.
            server.addRoute("/api/pulse/updates/downloads/", this::handleItem);
        }
    }

    void handleVersion(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", PulseVersion.current());
        body.put("buildTimestamp", PulseVersion.buildTimestamp());
        body.put("dev", PulseVersion.isDev());

        // Expose the public tunnel URL if a tunnel is running.
        TunnelService ts = tunnelService;
        if (ts != null) {
            String publicUrl = ts.publicUrlForVersionPayload();
            Map<String, Object> tunnelBlock = new LinkedHashMap<>();
            // With no public URL the block still appears, with empty url and mode and
            // running=false. It is left out entirely only when no tunnel service is wired.
            tunnelBlock.put("url", publicUrl == null ? "" : publicUrl);
            tunnelBlock.put("mode", publicUrl == null ? "" : ts.currentMode());
            tunnelBlock.put("running", publicUrl != null);
            body.put("tunnel", tunnelBlock);
        }

        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * Tauri-updater-compatible manifest endpoint.
     *
     * <pre>
     *   GET /api/pulse/updates/latest?current=&lt;semver&gt;&amp;platform=&lt;os&gt;&amp;arch=&lt;arch&gt;
     *     → 200 + { version, notes, pub_date, url, signature }   when newer exists
     *     → 204 No Content                                       otherwise
     * </pre>
     *
     * <p>The manifest source is {@code desktop-release.json} in
     * {@code $PULSE_HOME} (default {@code ~/.pulse}).
     *
     * <p>Auth: not required.
     */
    void handleTauriManifest(HttpExchange exchange) throws IOException {
        serveManifest(exchange, "desktop-release.json");
    }

    /**
     * Variant of {@link #handleTauriManifest} that serves
     * {@code desktop-release-native.json} from the same directory.
     */
    void handleTauriManifestNative(HttpExchange exchange) throws IOException {
        serveManifest(exchange, "desktop-release-native.json");
    }

    private void serveManifest(HttpExchange exchange, String manifestFile) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        String platform = q.getOrDefault("platform", "");
        String arch = q.getOrDefault("arch", "");
        // A poll without ?current= is compared using this server's own version.
        String current = q.getOrDefault("current", PulseVersion.current());

        TauriManifest manifest = loadDesktopManifest(manifestFile);
        if (manifest == null) {
            // A length of -1 tells HttpExchange there is no body. close() then finishes the
            // exchange, since nothing else writes to it.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // SAFETY RAIL: a poll reporting current=0.1.0 comes from a binary
        // without a stamped version. Answer 204 so it is not offered the same
        // update over and over in a reinstall loop.
        if ("0.1.0".equals(current) && !"0.1.0".equals(manifest.version())) {
            log.warn("Update poll arrived with current=0.1.0 — likely a binary built before the version-stamp CI fix"
                    + " (manifest={}, platform={}, arch={}). Returning 204 to break a potential reinstall loop.",
                    manifest.version(), platform, arch);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // Either side may carry a leading 'v'; the comparison strips it.
        if (compareSemver(current, manifest.version()) >= 0) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        // No entry for this platform → 204 (no update available for it).
        String key = (platform + "-" + arch).toLowerCase();
        Map<String, Object> platformEntry = manifest.platforms().get(key);
        if (platformEntry == null) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("version", manifest.version());
        body.put("notes", manifest.notes());
        body.put("pub_date", manifest.pubDate());
        body.put("url", platformEntry.get("url"));
        body.put("signature", platformEntry.get("signature"));
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    private TauriManifest loadDesktopManifest(String fileName) {
        // The file is read from disk on every poll. Replacing it takes effect on the next request
        // without a restart.
        String homeProp = System.getenv("PULSE_HOME");
        Path home = (homeProp != null && !homeProp.isBlank())
                ? Path.of(homeProp)
                : Path.of(System.getProperty("user.home"), ".pulse");
        Path manifestFile = home.resolve(fileName);
        if (!Files.exists(manifestFile)) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = mapper.readValue(manifestFile.toFile(), Map.class);
            String version = String.valueOf(raw.getOrDefault("version", ""));
            String notes = String.valueOf(raw.getOrDefault("notes", ""));
            String pubDate = String.valueOf(raw.getOrDefault("pub_date", ""));
            Object pf = raw.get("platforms");
            // A blank version, or a platforms value that is not an object, makes the whole
            // manifest unusable. The caller answers 204 rather than an error.
            if (!(pf instanceof Map<?, ?> pfMap) || version.isBlank()) {
                return null;
            }
            Map<String, Map<String, Object>> platforms = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : pfMap.entrySet()) {
                // Platform entries whose key is not a string or whose value is not an object are
                // dropped silently, as are non-string keys inside an entry.
                if (e.getKey() instanceof String key && e.getValue() instanceof Map<?, ?> entry) {
                    Map<String, Object> normalised = new LinkedHashMap<>();
                    for (Map.Entry<?, ?> kv : entry.entrySet()) {
                        if (kv.getKey() instanceof String s) {
                            normalised.put(s, kv.getValue());
                        }
                    }
                    platforms.put(key.toLowerCase(), normalised);
                }
            }
            return new TauriManifest(version, notes, pubDate, platforms);
        } catch (Exception e) {
            log.warn("Failed to parse {}: {}", fileName, e.getMessage());
            return null;
        }
    }

    private record TauriManifest(
            String version,
            String notes,
            String pubDate,
            Map<String, Map<String, Object>> platforms) {}

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isBlank()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // A pair without '=' is dropped. A repeated key keeps its last value, because put
            // overwrites.
            if (eq < 0) continue;
            try {
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.put(k, v);
            } catch (Exception ignored) { /* malformed pair — skip */ }
        }
        return out;
    }

    /** Returns negative if a < b, zero if equal, positive if a > b. Tolerates a leading 'v'. */
    static int compareSemver(String a, String b) {
        String an = normalizeForCompare(a);
        String bn = normalizeForCompare(b);
        // If either side normalises to empty (null, blank, or not starting with a digit, such as
        // "dev"), this returns 0. serveManifest then treats the client as current and answers 204,
        // and the diagnose path reports no newer version.
        if (an.isEmpty() || bn.isEmpty()) return 0;
        // Numeric-segment compare. Non-numeric segments fall back to lex.
        String[] aParts = an.split("\\.");
        String[] bParts = bn.split("\\.");
        int len = Math.max(aParts.length, bParts.length);
        for (int i = 0; i < len; i++) {
            // A missing segment counts as "0", so "1.2" equals "1.2.0". Segments compare as
            // numbers, so "1.10.0" > "1.9.3" because 10 > 9.
            String ai = i < aParts.length ? aParts[i] : "0";
            String bi = i < bParts.length ? bParts[i] : "0";
            try {
                int cmp = Integer.compare(Integer.parseInt(ai), Integer.parseInt(bi));
                if (cmp != 0) return cmp;
            } catch (NumberFormatException nfe) {
                // This runs when either segment is not an int, including values past
                // Integer.MAX_VALUE. Such segments compare as strings, so "10" < "9a" because '1'
                // < '9'.
                int cmp = ai.compareTo(bi);
                if (cmp != 0) return cmp;
            }
        }
        return 0;
    }

    private static String normalizeForCompare(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return "";
        // Strip leading 'v'.
        if (s.charAt(0) == 'v' || s.charAt(0) == 'V') s = s.substring(1);
        // Cut build metadata (+abc123) and any prerelease (-beta.1) suffix —
        // only the base version is compared.
        int cut = s.indexOf('-');
        // The prerelease is cut before build metadata. "v1.4.0-beta.1+abc" and "1.4.0+b-7" both
        // reduce to "1.4.0", so a prerelease compares equal to its release.
        if (cut >= 0) s = s.substring(0, cut);
        cut = s.indexOf('+');
        if (cut >= 0) s = s.substring(0, cut);
        if (s.isEmpty()) return "";
        // Reject anything that doesn't start with a digit — those aren't
        // versions. Caller treats empty as "skip compare, return equal".
        if (!Character.isDigit(s.charAt(0))) return "";
        // Treat the 4-segment form X.Y.Z.0 as the 3-segment release X.Y.Z.
        String[] parts = s.split("\\.");
        if (parts.length == 4 && "0".equals(parts[3])) {
            return parts[0] + "." + parts[1] + "." + parts[2];
        }
        return s;
    }

    /**
     * {@code GET} returns the cached {@link UpdateStatus} (cheap, no network)
     * to any authenticated user; {@code POST} forces a fresh check against the
     * manifest endpoint and is gated by the {@code org.update_settings}-OR-admin
     * permission check.
     */
    void handleCheck(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        // Authentication is checked first, so an unauthenticated call with any method gets 401,
        // not 405.
        switch (exchange.getRequestMethod().toUpperCase()) {
            case "GET" -> getCached(exchange);
            case "POST" -> runNow(exchange, user);
            default -> PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
        }
    }

    private void getCached(HttpExchange exchange) throws IOException {
        PulseHttpServer.sendJsonResponse(exchange, 200, toMap(checker.status()));
    }

    private void runNow(HttpExchange exchange, JwtClaims user) throws IOException {
        // The permission check runs only after registerRoutes has set server. On false this method
        // returns without writing anything, so the response is left to
        // requirePermissionOrLegacyAdmin.
        if (server != null
                && !server.requirePermissionOrLegacyAdmin(exchange,
                        "org.update_settings", "/api/pulse/updates/runNow")) {
            return;
        }
        UpdateStatus status;
        // Only RuntimeException is mapped to 502. A checked failure inside checkNow cannot reach
        // here.
        try {
            status = checker.checkNow();
        } catch (RuntimeException e) {
            log.warn("Forced update check failed: {}", e.getMessage());
            // The failure is audited before the response is written, so it is recorded even if
            // sending the 502 throws.
            auditLog.record(user.userId(), "UPDATE_CHECK_ERROR", e.getMessage(), false);
            // Surface the failure as a 502 with the error in the body.
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", "Update check failed: " + e.getMessage()));
            return;
        }
        auditLog.record(user.userId(), "UPDATE_CHECK",
                "latest=" + status.latestVersion() + " available=" + status.updateAvailable(),
                true);
        PulseHttpServer.sendJsonResponse(exchange, 200, toMap(status));
    }

    // ── Updater download endpoints ──

    void handleDownload(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        // The routes are not registered without the service, but this guard still covers direct
        // calls such as from tests.
        if (downloadService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Update download service not enabled"));
            return;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Permission is checked before the body is read, so a caller without permission never has
        // the body parsed.
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "org.update_settings", "/api/pulse/updates/download")) return;

        String body = PulseHttpServer.readRequestBody(exchange);
        String assetUrl;
        String filename;
        String expectedSha256;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = mapper.readValue(body, Map.class);
            // Blank strings count as absent. Non-string JSON values are passed on via toString, so
            // 5 becomes "5".
            assetUrl = valueOrNull(parsed, "assetUrl");
            filename = valueOrNull(parsed, "filename");
            expectedSha256 = valueOrNull(parsed, "expectedSha256");
        } catch (Exception e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Malformed JSON body"));
            return;
        }
        if (assetUrl == null || filename == null) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "assetUrl and filename are required"));
            return;
        }
        try {
            UpdateDownloadService.DownloadResult result =
                    downloadService.download(assetUrl, filename, expectedSha256);
            auditLog.record(user.userId(), "UPDATE_DOWNLOAD",
                    filename + " sha256=" + result.sha256(), true);
            PulseHttpServer.sendJsonResponse(exchange, 201, toDownloadMap(result));
        } catch (IllegalArgumentException bad) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", bad.getMessage()));
        } catch (IOException e) {
            log.warn("Update download failed for user {} file {}: {}", user.userId(), filename, e.getMessage());
            auditLog.record(user.userId(), "UPDATE_DOWNLOAD_FAILED",
                    filename + " " + e.getMessage(), false);
            // 502 with the message verbatim so failures such as checksum
            // mismatches are not masked.
            PulseHttpServer.sendJsonResponse(exchange, 502, Map.of("error", e.getMessage()));
        }
    }

    void handleList(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (downloadService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Update download service not enabled"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        List<UpdateDownloadService.DownloadResult> list = downloadService.list();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("count", list.size());
        // The absolute staging path goes to any authenticated caller, since listing has no
        // permission check.
        out.put("stagingDir", downloadService.stagingDir().toAbsolutePath().toString());
        out.put("downloads", list.stream().map(UpdatesHandler::toDownloadMap).toList());
        PulseHttpServer.sendJsonResponse(exchange, 200, out);
    }

    void handleItem(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) { PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated")); return; }
        if (downloadService == null) {
            PulseHttpServer.sendJsonResponse(exchange, 503, Map.of("error", "Update download service not enabled"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String prefix = "/api/pulse/updates/downloads/";
        // The exact prefix with nothing after it has no filename and gets 400. This check runs
        // before the method check, so a GET on ".../downloads/" gets 400 as well.
        if (!path.startsWith(prefix) || path.length() <= prefix.length()) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", "Download filename required"));
            return;
        }
        // getPath() is already percent-decoded, and everything after the prefix, including further
        // slashes, is passed to delete as the filename.
        String filename = path.substring(prefix.length());
        if (!"DELETE".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (server != null && !server.requirePermissionOrLegacyAdmin(exchange,
                "org.update_settings", "update-download:" + filename)) return;

        try {
            boolean removed = downloadService.delete(filename);
            // This is audited as a success even when nothing was removed. removed=false is
            // recorded in the detail and returned as "deleted".
            auditLog.record(user.userId(), "UPDATE_DOWNLOAD_DELETE",
                    filename + " removed=" + removed, true);
            PulseHttpServer.sendJsonResponse(exchange, 200, Map.of("deleted", removed, "filename", filename));
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400, Map.of("error", e.getMessage()));
        }
    }

    private static Map<String, Object> toDownloadMap(UpdateDownloadService.DownloadResult r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("filename", r.filename());
        m.put("path", r.path());
        m.put("sizeBytes", r.sizeBytes());
        m.put("sha256", r.sha256());
        m.put("checksumVerified", r.checksumVerified());
        // A null timestamp is emitted as JSON null, otherwise as its toString() form.
        m.put("downloadedAt", r.downloadedAt() == null ? null : r.downloadedAt().toString());
        return m;
    }

    private static String valueOrNull(Map<?, ?> m, String key) {
        Object v = m.get(key);
        if (v == null) return null;
        String s = v.toString();
        // Whitespace-only values count as missing, the same as an absent key.
        return s.isBlank() ? null : s;
    }

    /**
     * Read-only diagnostic for authenticated users that fetches the update
     * manifest and reports back what it parsed.
     *
     * <p>Lets operators verify that the manifest pipeline is healthy without
     * fetching the URL by hand. Failure modes are reported in the
     * {@code error} field of a 200 response so the UI can render them inline.
     * The underlying GET is time-boxed to {@link #DIAGNOSE_TIMEOUT}.
     *
     * <h4>Response shape</h4>
     * <pre>
     * {
     *   url, currentVersion, platformKey,
     *   elapsedMs, httpStatus,
     *   headers, contentType, contentLength,   // contentLength null if header missing
     *   bodyRaw, bodyParsed,
     *   manifestVersion,
     *   platformBlock:      { url: "...", signature: "..." },
     *   newerVersionAvailable,
     *   error                                   // null or short string describing the failure
     * }
     * </pre>
     */
    void handleDiagnose(HttpExchange exchange) throws IOException {
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401, Map.of("error", "Not authenticated"));
            return;
        }
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }

        // Optional ?platform=darwin-aarch64 override. When absent we
        // auto-detect from the JVM's system properties.
        Map<String, String> q = parseQuery(exchange.getRequestURI().getRawQuery());
        // The override is matched exactly against manifest keys in runDiagnose. Unlike
        // serveManifest, no lowercasing is applied on either side.
        String platformKey = q.getOrDefault("platform", detectPlatformKey());

        Map<String, Object> body = runDiagnose(manifestUrl, platformKey);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /** Package-private so tests can drive the diagnose path without standing
     *  up a real HttpServer. Mirrors what the HTTP route runs after auth.
     *
     *  <p>SECURITY: the {@code url} parameter is server-controlled only —
     *  callers MUST resolve it from {@link #resolveManifestUrl()} or the test
     *  fixture and MUST NOT propagate it from any user-supplied query
     *  parameter or request body, so this method never fetches a
     *  caller-chosen URL. */
    Map<String, Object> runDiagnose(String url, String platformKey) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("url", url);
        out.put("currentVersion", PulseVersion.current());
        out.put("platformKey", platformKey);

        long started = System.nanoTime();
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(DIAGNOSE_TIMEOUT)
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<String> res = diagnoseHttpClient.send(req, HttpResponse.BodyHandlers.ofString());
            // Nanoseconds are converted to whole milliseconds by truncation. For example,
            // 1_500_999_999 ns reports 1500.
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            out.put("elapsedMs", elapsedMs);
            out.put("httpStatus", res.statusCode());

            // Capture a small allow-list of headers only.
            Map<String, String> headers = new LinkedHashMap<>();
            // HttpHeaders lookup is case-insensitive, so these lowercase names match whatever
            // casing the server sends.
            res.headers().firstValue("content-type").ifPresent(v -> headers.put("content-type", v));
            res.headers().firstValue("content-length").ifPresent(v -> headers.put("content-length", v));
            res.headers().firstValue("cache-control").ifPresent(v -> headers.put("cache-control", v));
            res.headers().firstValue("etag").ifPresent(v -> headers.put("etag", v));
            res.headers().firstValue("last-modified").ifPresent(v -> headers.put("last-modified", v));
            res.headers().firstValue("x-cache").ifPresent(v -> headers.put("x-cache", v));
            out.put("headers", headers);
            out.put("contentType", headers.get("content-type"));
            // The value is null both when the header is absent and when it is not a valid long.
            out.put("contentLength", parseLong(headers.get("content-length")));

            // Raw response body preview, capped to RAW_BODY_PREVIEW_BYTES
            // characters so the diagnose response stays small.
            String rawBody = res.body() == null ? "" : res.body();
            // The substring counts UTF-16 chars, not encoded bytes. The full body, not the
            // preview, is what gets parsed below.
            String preview = rawBody.length() > RAW_BODY_PREVIEW_BYTES
                    ? rawBody.substring(0, RAW_BODY_PREVIEW_BYTES)
                    : rawBody;
            out.put("bodyRaw", preview);

            // Try to interpret as JSON; a non-JSON body yields null here and a
            // descriptive structural error below instead of a parse exception.
            Map<String, Object> parsed = tryParseJson(rawBody);
            out.put("bodyParsed", parsed);

            String manifestVersion = null;
            Map<String, Object> platformBlock = null;
            if (parsed != null) {
                Object v = parsed.get("version");
                if (v != null) manifestVersion = String.valueOf(v);
                Object pf = parsed.get("platforms");
                if (pf instanceof Map<?, ?> pfMap) {
                    Object entry = pfMap.get(platformKey);
                    if (entry instanceof Map<?, ?> entryMap) {
                        // Only url + signature are surfaced from the entry.
                        platformBlock = new LinkedHashMap<>();
                        Object pUrl = entryMap.get("url");
                        Object pSig = entryMap.get("signature");
                        if (pUrl != null) platformBlock.put("url", String.valueOf(pUrl));
                        if (pSig != null) platformBlock.put("signature", String.valueOf(pSig));
                    }
                }
            }
            out.put("manifestVersion", manifestVersion);
            out.put("platformBlock", platformBlock);
            out.put("newerVersionAvailable",
                    manifestVersion != null
                            && compareSemver(PulseVersion.current(), manifestVersion) < 0);

            String structuralError = checkManifestStructure(parsed, platformKey);
            // A non-200 status takes precedence over any structural error. On success "error" is
            // still written explicitly as null, so the key is always present.
            if (res.statusCode() != 200) {
                out.put("error", "Manifest endpoint returned HTTP " + res.statusCode());
            } else if (structuralError != null) {
                out.put("error", structuralError);
            } else {
                out.put("error", null);
            }
        } catch (HttpTimeoutException e) {
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            out.put("elapsedMs", elapsedMs);
            out.put("httpStatus", 0);
            out.put("error", "Manifest fetch timed out after " + elapsedMs + "ms");
        } catch (Exception e) {
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            out.put("elapsedMs", elapsedMs);
            out.put("httpStatus", 0);
            out.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return out;
    }

    /** Returns the parsed JSON map, or {@code null} if the body isn't valid JSON.
     *  Avoids throwing so the diagnose response can still surface the raw body
     *  and a helpful error message to the operator. */
    private Map<String, Object> tryParseJson(String body) {
        if (body == null || body.isBlank()) return null;
        try {
            // Only a top-level JSON object is accepted. An array or scalar body fails and yields
            // null like any invalid JSON.
            return mapper.readValue(body, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Validate the parsed manifest has the structure the desktop shell
     * expects. Returns {@code null} when the manifest is well-formed, or a
     * descriptive error string when something is amiss — HTTP 200 with a
     * broken body is indistinguishable from success without this.
     */
    private static String checkManifestStructure(Map<String, Object> parsed, String platformKey) {
        if (parsed == null) {
            // A null parse result covers an empty body, invalid JSON, and a non-object top level
            // alike.
            return "Response body is not valid JSON — the manifest endpoint "
                    + "may be returning an HTML error page.";
        }
        Object version = parsed.get("version");
        if (version == null || String.valueOf(version).isBlank()) {
            return "Manifest is missing the required `version` field.";
        }
        Object platforms = parsed.get("platforms");
        // An empty platforms object is reported the same as a missing one.
        if (!(platforms instanceof Map<?, ?> pfMap) || pfMap.isEmpty()) {
            return "Manifest is missing the required `platforms` map (or it is empty).";
        }
        Object entry = pfMap.get(platformKey);
        if (entry == null) {
            return "Manifest has no entry for platform key `" + platformKey
                    + "` — the desktop shell will silently treat this as 'no update'.";
        }
        // The entry is present but not an object. This is reported as well-formed because only
        // object entries are inspected for url and signature.
        if (!(entry instanceof Map<?, ?> entryMap)) {
            // Entries that aren't objects are not checked further.
            return null;
        }
        Object pUrl = entryMap.get("url");
        Object pSig = entryMap.get("signature");
        if (pUrl == null || String.valueOf(pUrl).isBlank()) {
            return "Manifest entry for `" + platformKey + "` is missing the `url` field.";
        }
        if (pSig == null || String.valueOf(pSig).isBlank()) {
            return "Manifest entry for `" + platformKey + "` is missing the `signature` field.";
        }
        return null;
    }

    private static Long parseLong(String s) {
        if (s == null || s.isBlank()) return null;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Returns the {@code {os}-{arch}} platform key for the JVM's host. Used as
     * the default when the diagnose endpoint is hit without
     * {@code ?platform=...}.
     */
    static String detectPlatformKey() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        String osKey;
        // The mac/darwin test must come before the "win" test, because "darwin" itself contains
        // "win" and would otherwise map to windows. Any OS name matching neither falls through to
        // linux.
        if (os.contains("mac") || os.contains("darwin")) osKey = "darwin";
        else if (os.contains("win")) osKey = "windows";
        else osKey = "linux";
        String archKey;
        // The arm test must run first, since "aarch64" also contains "64". For example, amd64
        // becomes x86_64, while an arch with no "64" in it, such as x86, passes through unchanged
        // and gives "linux-x86".
        if (arch.contains("aarch64") || arch.contains("arm64")) archKey = "aarch64";
        else if (arch.contains("64")) archKey = "x86_64";
        else archKey = arch;
        return osKey + "-" + archKey;
    }

    static Map<String, Object> toMap(UpdateStatus s) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("currentVersion", s.currentVersion());
        out.put("latestVersion", s.latestVersion());
        out.put("updateAvailable", s.updateAvailable());
        out.put("releaseUrl", s.releaseUrl());
        out.put("publishedAt", s.publishedAt());
        out.put("error", s.error());
        Instant checkedAt = s.checkedAt();
        // An unchecked status serialises checkedAt as null rather than omitting the key.
        out.put("checkedAt", checkedAt == null ? null : checkedAt.toString());
        return out;
    }

}
