/*
 * Serves the read-only user-guide HTTP API over a UserGuideStore. Two routes are registered: the
 * bare path goes to handleRoot, and the trailing-slash path goes to handleSubpath. handleSubpath
 * sends an empty remainder back to handleRoot, sends a remainder starting with "search" to
 * handleSearch, and treats anything else as locale/sectionId. Each entry point checks the method
 * before authentication, so a non-GET request gets 405 even without a user. The locale comes from
 * the "locale" query parameter first and then from the Accept-Language header.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.security.JwtClaims;
import com.cydato.pulse.userguide.UserGuideStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handlers for the in-app user-guide endpoints.
 *
 * <p>Wires three GET endpoints:
 * <ul>
 *   <li>{@code /api/pulse/user-guide} — list sections (TOC) for the most
 *       relevant locale</li>
 *   <li>{@code /api/pulse/user-guide/{locale}/{sectionId}} — markdown body
 *       for a specific section</li>
 *   <li>{@code /api/pulse/user-guide/search?q=...&locale=...} — top-K
 *       full-text matches across the guide tree</li>
 * </ul>
 *
 * <p>All three routes require an authenticated user.
 */
public class UserGuideHandler {

    private static final Logger log = LoggerFactory.getLogger(UserGuideHandler.class);

    private final UserGuideStore store;

    public UserGuideHandler(UserGuideStore store) {
        // The store is required at construction, so every handler can use it without a null check.
        this.store = Objects.requireNonNull(store, "store");
    }

    public void registerRoutes(PulseHttpServer server) {
        server.addRoute("/api/pulse/user-guide", this::handleRoot);
        server.addRoute("/api/pulse/user-guide/", this::handleSubpath);
    }

    // ---------------------------------------------------------------- root

    /** GET /api/pulse/user-guide — returns the TOC. */
    private void handleRoot(HttpExchange exchange) throws IOException {
        // The method check runs before authentication, so a wrong method answers 405 whoever
        // calls.
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }
        String locale = pickLocale(exchange);
        List<UserGuideStore.LocalisedTocEntry> toc = store.getToc(locale);

        // Map.of rejects null values, which is why a null icon becomes ""; a null id, title or
        // resolvedLocale would throw. The JSON key order follows Map.of iteration, not the listed
        // order.
        ArrayList<Map<String, Object>> entries = new ArrayList<>(toc.size());
        for (UserGuideStore.LocalisedTocEntry t : toc) {
            entries.add(new LinkedHashMap<>(Map.of(
                    "id", t.id(),
                    "order", t.order(),
                    "icon", t.icon() == null ? "" : t.icon(),
                    "title", t.title(),
                    "resolvedLocale", t.resolvedLocale())));
        }
        // A LinkedHashMap keeps the response keys in insertion order: locale, supportedLocales,
        // sections.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("locale", locale);
        body.put("supportedLocales", store.getSupportedLocales());
        body.put("sections", entries);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    // ---------------------------------------------------------------- subpath

    /** Splits {@code /api/pulse/user-guide/X} → either a markdown body or a search hit list. */
    private void handleSubpath(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405,
                    Map.of("error", "Method not allowed"));
            return;
        }
        JwtClaims user = PulseHttpServer.currentUser();
        if (user == null) {
            PulseHttpServer.sendJsonResponse(exchange, 401,
                    Map.of("error", "Not authenticated"));
            return;
        }

        String path = exchange.getRequestURI().getPath();
        // This assumes the path begins with the registered prefix; whatever follows it is the
        // remainder.
        String remainder = path.substring("/api/pulse/user-guide/".length());
        // This request is handed to handleRoot, which repeats the method and user checks before
        // building the TOC.
        if (remainder.isEmpty()) {
            // /api/pulse/user-guide/ → same as root
            handleRoot(exchange);
            return;
        }
        // This is a prefix match on the path alone, so "search", "searchx" and "search/a" all
        // reach handleSearch, and the query string plays no part.
        if (remainder.startsWith("search")) {
            handleSearch(exchange);
            return;
        }
        // {locale}/{sectionId}
        int slash = remainder.indexOf('/');
        // This rejects three shapes: no slash (indexOf is -1), an empty locale (slash at 0), and
        // an empty section id. For example, "en/" has slash 2 and length 3, so it is refused.
        if (slash <= 0 || slash == remainder.length() - 1) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Expected /api/pulse/user-guide/{locale}/{sectionId}"));
            return;
        }
        String locale = remainder.substring(0, slash);
        String sectionId = remainder.substring(slash + 1);
        // Only one path segment is allowed for the id. For example, "en/a/b" yields the section id
        // "a/b" and is rejected.
        if (sectionId.contains("/") || sectionId.contains("..")) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Invalid section id"));
            return;
        }
        Optional<String> body = store.getSection(locale, sectionId);
        if (body.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "Section not found", "sectionId", sectionId));
            return;
        }
        // Detect fallback: if the body equals the English one for a
        // non-English request, mark resolvedLocale as "en".
        String requested = UserGuideStore.normaliseLocale(locale);
        // A missing English section gives null, and equals(null) is false, so no fallback is
        // reported. A translated body that is identical to the English text is also reported as
        // "en".
        boolean usedFallback = !"en".equals(requested)
                && body.get().equals(store.getSection("en", sectionId).orElse(null));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("sectionId", sectionId);
        response.put("requestedLocale", requested);
        response.put("resolvedLocale", usedFallback ? "en" : requested);
        response.put("markdown", body.get());
        PulseHttpServer.sendJsonResponse(exchange, 200, response);
    }

    /**
     * This is reached only through handleSubpath, which has already checked the method and the
     * user.
     */
    private void handleSearch(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> qs = parseQueryString(query);
        String q = qs.getOrDefault("q", "").strip();
        String locale = qs.get("locale");
        // Unlike pickLocale, there is no "en" default here, so the locale is whatever the header
        // parser returns.
        if (locale == null || locale.isBlank()) {
            locale = ChatHandler.parseAcceptLanguageHeader(
                    exchange.getRequestHeaders().getFirst("Accept-Language"));
        }
        int limit;
        try {
            // A missing or non-numeric limit becomes 5 (for example, limit=abc gives 5). Zero or
            // negative values are passed to the store unchanged.
            limit = Integer.parseInt(qs.getOrDefault("limit", "5"));
        } catch (NumberFormatException e) {
            limit = 5;
        }
        // This check runs only after the limit has been parsed, so a blank or whitespace-only q
        // always ends here with 400.
        if (q.isEmpty()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Query 'q' is required"));
            return;
        }
        List<UserGuideStore.SearchHit> hits = store.search(q, locale, limit);
        ArrayList<Map<String, Object>> jsonHits = new ArrayList<>(hits.size());
        for (UserGuideStore.SearchHit h : hits) {
            jsonHits.add(new LinkedHashMap<>(Map.of(
                    "sectionId", h.sectionId(),
                    "title", h.title(),
                    "snippet", h.snippet(),
                    "locale", h.locale())));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("query", q);
        // The echoed locale is normalised, whereas the raw value was what store.search received.
        body.put("locale", UserGuideStore.normaliseLocale(locale));
        body.put("hits", jsonHits);
        PulseHttpServer.sendJsonResponse(exchange, 200, body);
    }

    /**
     * The query parameter wins if it is non-blank. Otherwise the Accept-Language result is used,
     * or "en" when the parser returns null.
     */
    private String pickLocale(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> qs = parseQueryString(query);
        String locale = qs.get("locale");
        if (locale != null && !locale.isBlank()) {
            return locale;
        }
        String fromHeader = ChatHandler.parseAcceptLanguageHeader(
                exchange.getRequestHeaders().getFirst("Accept-Language"));
        return fromHeader == null ? "en" : fromHeader;
    }

    /**
     * This decodes the raw query with URLDecoder, so "+" becomes a space, and a malformed escape
     * such as "%zz" throws IllegalArgumentException. Each pair splits at the first '=', so "a=b=c"
     * gives a="b=c". A part without '=' maps to "". A repeated key keeps its last value: "q=x&q=y"
     * gives q="y".
     */
    private static Map<String, String> parseQueryString(String query) {
        if (query == null || query.isBlank()) return Map.of();
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                out.put(URLDecoder.decode(part, StandardCharsets.UTF_8), "");
                continue;
            }
            String k = URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            out.put(k, v);
        }
        return out;
    }
}
