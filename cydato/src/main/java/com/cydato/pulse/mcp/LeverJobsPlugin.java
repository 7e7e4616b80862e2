/*
 * Lets an agent read job postings from Lever's public postings API through three tools that share
 * the plugin's configured state. initialize parses the comma-separated site list into an immutable
 * lowercase list, strips trailing slashes from the base URL and builds the one HttpClient every
 * fetch uses. The listing and single-posting tools both go through httpGet, which turns HTTP error
 * statuses into exceptions, then parse the JSON with the shared Jackson mapper and reshape chosen
 * fields into insertion-ordered maps that are serialised back to JSON. initialize must run before
 * any tool fetches, because client is null until then and again after shutdown. Posting timestamps
 * are normalised to epoch millis, with 0 meaning unknown.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lever job postings.
 *
 * <p>Targets Lever's public (unauthenticated) postings API at
 * {@code https://api.lever.co/v0/postings/{site}?mode=json}. Exposes three
 * read-only tools so an agent can:
 *
 * <ol>
 *   <li>Poll every configured Lever site for roles created after a given timestamp.</li>
 *   <li>Pull the full description + categories for a single posting.</li>
 *   <li>Inspect the preset site list.</li>
 * </ol>
 *
 * <p>No API key required — Lever's public endpoint is unauthenticated. Each Lever site is an
 * organisation's job-board slug (e.g. {@code netflix}, {@code spotify}, {@code doordash}).
 *
 * <p>Config keys:
 *
 * <ul>
 *   <li>{@code companies} — optional comma-separated Lever site slugs to poll by default.</li>
 *   <li>{@code baseUrl}   — optional override for the API base URL; defaults to
 *                           {@code https://api.lever.co/v0}. Useful for tests and self-hosted mirrors.</li>
 * </ul>
 */
public final class LeverJobsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(LeverJobsPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Serves both as the connect timeout on the client and as the per-request timeout in httpGet.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final String DEFAULT_BASE = "https://api.lever.co/v0";

    /**
     * Null until initialize and reset to null by shutdown; isConnected reports on it and httpGet
     * dereferences it, so fetches need a prior initialize.
     */
    private HttpClient client;
    /**
     * Starts empty, so tools called before initialize see no preset sites; initialize replaces it
     * with an immutable copy.
     */
    private List<String> companies = List.of();
    private String baseUrl = DEFAULT_BASE;

    @Override public String pluginId()    { return "lever"; }
    @Override public String displayName() { return "Lever Postings"; }
    @Override public String description() {
        return "Read job postings from Lever's public Postings API — used by ~25% of tech companies. "
             + "No auth required; list newly-posted jobs across one or many Lever sites.";
    }

    @Override
    public boolean isConnected() {
        return client != null;
    }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("companies", "Comma-separated Lever sites (optional)",
                "text", false, "e.g. netflix,spotify,doordash"),
            new ConfigField("baseUrl", "API base URL override (for self-hosted / testing)",
                "text", false, "")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        String raw = config.getOrDefault("companies", "").trim();
        List<String> parsed = new ArrayList<>();
        if (!raw.isEmpty()) {
            // Each entry is trimmed and lowercased and blank ones are dropped, so " Foo, ,bar "
            // becomes [foo, bar]; duplicates are kept and would be polled twice.
            for (String s : raw.split(",")) {
                String slug = s.trim().toLowerCase();
                if (!slug.isEmpty()) parsed.add(slug);
            }
        }
        this.companies = List.copyOf(parsed);

        String override = config.getOrDefault("baseUrl", "").trim();
        this.baseUrl = override.isEmpty() ? DEFAULT_BASE : override.replaceAll("/+$", "");

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        log.info("Lever plugin initialised — {} preset site(s), baseUrl={}",
            companies.size(), baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
            new ListNewJobsTool(),
            new GetJobTool(),
            new ListCompaniesPresetTool()
        );
    }

    @Override
    public void shutdown() {
        // After this, isConnected is false and fetching tools need initialize to run again.
        this.client = null;
        log.info("Lever plugin shut down");
    }

    // --- HTTP helpers -------------------------------------------------------

    private String httpGet(String path) throws Exception {
        // The path is appended to baseUrl unchanged, so callers must start it with "/" and encode
        // each segment with enc; URI.create throws IllegalArgumentException on an invalid result.
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Accept", "application/json")
            .header("User-Agent", "StreamFlow-Pulse/1.0")
            .timeout(TIMEOUT)
            .GET()
            .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        // 404 is checked before the general error branch so a missing site gets a specific
        // message; any other status of 400 or more carries at most 200 characters of the body, and
        // lower statuses return the body as is.
        if (response.statusCode() == 404) {
            throw new RuntimeException("Lever 404: site not found or has no public postings");
        }
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Lever API " + response.statusCode() + ": "
                + truncate(response.body(), 200));
        }
        return response.body();
    }

    private static String enc(String s) {
        // Form-style encoding in UTF-8: letters, digits and ". - * _" pass through, a space
        // becomes "+", and other bytes become %XX escapes.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String truncate(String s, int max) {
        if (s == null) return "";
        // A 250-character body becomes its first 200 characters plus an ellipsis, 201 characters
        // in all; null becomes "".
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Parse an ISO-8601 string ({@code 2023-05-26T09:12:45.971Z}) into epoch millis. Returns 0 on
     * a null/blank/unparseable string so callers can treat the timestamp as "unknown".
     */
    private static long parseIsoToEpochMillis(String iso) {
        if (iso == null || iso.isBlank()) return 0;
        try {
            // OffsetDateTime.parse accepts both "Z" and explicit offsets such as "+02:00";
            // Instant.parse is a second attempt, and a date with no time such as "2023-05-26"
            // fails both and yields 0.
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return Instant.parse(iso).toEpochMilli();
            } catch (DateTimeParseException ignored) {
                return 0;
            }
        }
    }

    /** Accepts epoch millis as a Number or a numeric string; anything else yields 0. */
    private static long asEpochMillis(Object value) {
        // Jackson maps JSON integers to Integer or Long; a fractional number is truncated by
        // longValue.
        if (value instanceof Number n) return n.longValue();
        if (value instanceof String s && !s.isBlank()) {
            try { return Long.parseLong(s.trim()); }
            catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asMapList(Object o) {
        if (o instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) out.add((Map<String, Object>) m);
            }
            return out;
        }
        return List.of();
    }

    private static String strOf(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Missing keys and JSON nulls both give "", and non-string values go through
        // String.valueOf, so a nested object yields its map text.
        return v == null ? "" : String.valueOf(v);
    }

    @SuppressWarnings("unchecked")
    private static String nestedString(Map<String, Object> map, String parent, String child) {
        Object p = map.get(parent);
        // Gives "" when the parent key is absent or is not a JSON object, for example a posting
        // without a categories block.
        if (p instanceof Map<?, ?> m) {
            return strOf((Map<String, Object>) m, child);
        }
        return "";
    }

    // --- Tool: list-new-jobs ------------------------------------------------

    private class ListNewJobsTool implements McpTool {
        @Override public String name()        { return "lever.list_new_jobs"; }
        @Override public String description() {
            return "List Lever postings, optionally filtered to those created after a given "
                 + "ISO-8601 timestamp. Used by auto-apply pipelines to poll for newly-opened "
                 + "roles without replaying the full catalogue.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("companySlug", "string",
                    "Lever site id (e.g. 'netflix'). Optional when the plugin was configured with "
                    + "`companies` — all preset sites are polled then.", false),
                new ParameterDef("sinceIso", "string",
                    "ISO-8601 timestamp; postings with createdAt <= sinceIso are dropped. "
                    + "Omit to return every active posting.", false),
                new ParameterDef("limit", "number",
                    "Max total results (default 50, max 200)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            List<String> targets = resolveCompanies(params);
            if (targets.isEmpty()) {
                return ToolResult.fail("No companySlug supplied and no preset companies configured");
            }
            // sinceIso only counts when it is a String; any other type, or text neither parser
            // accepts, gives 0, which turns the date filter off.
            long sinceMillis = parseIsoToEpochMillis(
                params.get("sinceIso") instanceof String s ? s : null);
            // A non-number such as the string "100" falls back to 50, zero or negative becomes 50,
            // values above 200 are capped at 200, and 12.9 truncates to 12.
            int limit = params.get("limit") instanceof Number n ? n.intValue() : 50;
            if (limit <= 0) limit = 50;
            if (limit > 200) limit = 200;

            List<Map<String, Object>> collected = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (String slug : targets) {
                // The limit is shared across all sites: once it is reached the remaining sites are
                // not fetched, though companies_queried still lists them.
                if (collected.size() >= limit) break;
                try {
                    String body = httpGet("/postings/" + enc(slug) + "?mode=json");
                    // The site response must be a JSON array; any other shape throws here and is
                    // recorded as that site's error.
                    List<Map<String, Object>> postings = MAPPER.readValue(body,
                        new TypeReference<List<Map<String, Object>>>() {});
                    for (Map<String, Object> p : postings) {
                        long createdAt = asEpochMillis(p.get("createdAt"));
                        // A posting is dropped only when both times are known and createdAt is not
                        // after since: with since = 1000, createdAt 1000 is dropped, 1001 is kept,
                        // and 0 (unknown) is kept.
                        if (sinceMillis > 0 && createdAt > 0 && createdAt <= sinceMillis) continue;
                        // LinkedHashMap keeps the keys in this order in the JSON output; id is
                        // copied as parsed and may be null.
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("company", slug);
                        row.put("id", p.get("id"));
                        row.put("title", strOf(p, "text"));
                        row.put("absolute_url", strOf(p, "hostedUrl"));
                        row.put("createdAt", createdAt);
                        row.put("location", nestedString(p, "categories", "location"));
                        row.put("team", nestedString(p, "categories", "team"));
                        row.put("commitment", nestedString(p, "categories", "commitment"));
                        row.put("department", nestedString(p, "categories", "department"));
                        collected.add(row);
                        // This break ends only the current site; the check at the top of the outer
                        // loop then stops the remaining sites.
                        if (collected.size() >= limit) break;
                    }
                } catch (Exception e) {
                    errors.add(slug + ": " + e.getMessage());
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("count", collected.size());
            out.put("companies_queried", targets);
            out.put("jobs", collected);
            // The errors key appears only when a site failed, so a result can have count 0
            // together with errors.
            if (!errors.isEmpty()) out.put("errors", errors);
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Serialisation: " + e.getMessage());
            }
        }

        private List<String> resolveCompanies(Map<String, Object> params) {
            Object single = params.get("companySlug");
            // Blank text and the literal string "null" count as absent, so the call falls back to
            // the whole preset list, which is returned as the shared immutable list.
            if (single instanceof String s && !s.isBlank() && !"null".equals(s)) {
                return List.of(s.trim().toLowerCase());
            }
            return companies;
        }
    }

    // --- Tool: get-job ------------------------------------------------------

    private class GetJobTool implements McpTool {
        @Override public String name()        { return "lever.get_job"; }
        @Override public String description() {
            return "Full details of a single Lever posting — title, description (plain text + HTML), "
                 + "hostedUrl, and the full categories block (location, team, commitment, department).";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("companySlug", "string",
                    "Lever site id (required if no preset companies are configured)", false),
                new ParameterDef("jobId", "string",
                    "Lever posting id (UUID)", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Any type is accepted and turned into text through String.valueOf, so a numeric id
            // still works.
            Object jobIdObj = params.get("jobId");
            if (jobIdObj == null) return ToolResult.fail("jobId is required");
            String jobId = String.valueOf(jobIdObj).trim();
            // Blank text and the literal string "null" are rejected the same way as a missing
            // value.
            if (jobId.isBlank() || "null".equals(jobId)) return ToolResult.fail("jobId is required");

            // Without an explicit slug only the first preset site is used, so a posting on any
            // other preset site needs companySlug.
            String slug = params.get("companySlug") instanceof String s && !s.isBlank()
                ? s.trim().toLowerCase()
                : (companies.isEmpty() ? null : companies.get(0));
            if (slug == null) {
                return ToolResult.fail("companySlug is required (no preset companies configured)");
            }
            try {
                // Both path segments are encoded separately, so characters such as "/" in either
                // value cannot alter the path structure.
                String body = httpGet("/postings/" + enc(slug) + "/" + enc(jobId) + "?mode=json");
                Map<String, Object> posting = MAPPER.readValue(body,
                    new TypeReference<Map<String, Object>>() {});
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("company", slug);
                out.put("id", posting.get("id"));
                out.put("title", strOf(posting, "text"));
                out.put("absolute_url", strOf(posting, "hostedUrl"));
                out.put("createdAt", asEpochMillis(posting.get("createdAt")));
                out.put("descriptionPlain", strOf(posting, "descriptionPlain"));
                out.put("description", strOf(posting, "description"));
                // categories and lists are passed through as the parsed JSON structures rather
                // than flattened into strings.
                out.put("categories", posting.get("categories"));
                out.put("lists", posting.get("lists"));
                out.put("additional", strOf(posting, "additional"));
                // Serialising inside the try means a serialisation error is also reported as
                // "get_job failed".
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("get_job failed: " + e.getMessage());
            }
        }
    }

    // --- Tool: list-companies-preset ---------------------------------------

    private class ListCompaniesPresetTool implements McpTool {
        @Override public String name()        { return "lever.list_companies_preset"; }
        @Override public String description() {
            return "List the Lever site slugs this plugin was configured with.";
        }

        @Override
        public List<ParameterDef> parameters() { return List.of(); }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                // Map.of has no defined iteration order, so the two keys may appear in either
                // order in the JSON; before initialize this reports count 0 and an empty list.
                return ToolResult.ok(MAPPER.writeValueAsString(Map.of(
                    "count",     companies.size(),
                    "companies", companies
                )));
            } catch (Exception e) {
                return ToolResult.fail("Serialisation: " + e.getMessage());
            }
        }
    }
}
