/*
 * Lists and fetches public job postings from the Greenhouse Job Board API through three tools that
 * share this plugin's HTTP client, preset company list and base URL. initialize must run first. It
 * parses the comma-separated slugs into a lowercase immutable list, trims trailing slashes from
 * the base URL and builds the client, which isConnected reports and shutdown drops. The list tool
 * takes one slug or the preset list and fetches each board through httpGet. It drops jobs not
 * updated after an optional timestamp and flattens the rest into rows until a capped limit is
 * reached. The detail tool fetches one job with its questions, and the preset tool echoes the
 * configured slugs.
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
 * Greenhouse Job Board — public listings for a set of companies. Uses the
 * unauthenticated {@code boards-api.greenhouse.io/v1/boards/{company}/jobs}
 * endpoint. Each call lists a single company; {@code list_new_jobs} fans out
 * across every configured company and aggregates the result.
 *
 * <p>Config:
 * <ul>
 *   <li>{@code companies} — comma-separated list of Greenhouse board tokens
 *       ("stripe,airbnb,...").</li>
 *   <li>{@code baseUrl} — optional override. Defaults
 *       to {@code https://boards-api.greenhouse.io/v1}.</li>
 * </ul>
 */
public final class GreenhouseJobsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(GreenhouseJobsPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the client's connect timeout and as the per-request timeout in httpGet.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(20);
    private static final String DEFAULT_BASE = "https://boards-api.greenhouse.io/v1";

    /**
     * Null until initialize runs and again after shutdown; isConnected reads only this field.
     */
    private HttpClient client;
    /**
     * Lowercase, non-blank slugs from config, shared by all three tools; empty means callers must
     * pass companySlug themselves.
     */
    private List<String> companies = List.of();
    private String baseUrl = DEFAULT_BASE;

    @Override public String pluginId()       { return "greenhouse"; }
    @Override public String displayName()   { return "Greenhouse Job Board"; }
    @Override
    public String description() {
        return "Read job postings from Greenhouse's public Job Board API — used by ~40% of tech "
             + "startups. No authentication required; list newly-posted jobs for one or many companies.";
    }

    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("companies", "Comma-separated company slugs (optional)", "text", false,
                "e.g. stripe,airbnb,gitlab"),
            new ConfigField("baseUrl", "API base URL override (for self-hosted / testing)", "text", false,
                "")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key and an all-blank value both give an empty preset list rather than an
        // error, since companies is optional.
        String raw = config.getOrDefault("companies", "").trim();
        List<String> parsed = new ArrayList<>();
        if (!raw.isEmpty()) {
            // Pieces are trimmed and lowercased and empty ones skipped, so " Stripe, ,airbnb,"
            // becomes [stripe, airbnb]; duplicates are kept.
            for (String s : raw.split(",")) {
                String slug = s.trim().toLowerCase();
                if (!slug.isEmpty()) parsed.add(slug);
            }
        }
        // List.copyOf gives an unmodifiable list, so the tools that hand it out cannot have it
        // altered through the result.
        this.companies = List.copyOf(parsed);

        String override = config.getOrDefault("baseUrl", "").trim();
        this.baseUrl = override.isEmpty() ? DEFAULT_BASE : override.replaceAll("/+$", "");

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP.
        this.client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
        log.info("Greenhouse plugin initialised — {} preset company(ies), baseUrl={}", companies.size(), baseUrl);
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
        client = null;
        log.info("Greenhouse plugin shut down");
    }

    /**
     * Builds the URL by plain concatenation, so path must start with "/", be already encoded and
     * carry its own query string. A 404 and any other status of 400 or more become
     * RuntimeExceptions, the latter with the body cut to 200 characters. Callers catch these and
     * turn them into failed results or per-company error entries.
     */
    private String httpGet(String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .header("Accept", "application/json")
            .header("User-Agent", "StreamFlow-Pulse/1.0")
            .timeout(TIMEOUT)
            .GET()
            .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 404) {
            throw new RuntimeException("Greenhouse 404: company slug not found or has no jobs");
        }
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Greenhouse API " + response.statusCode() + ": "
                + truncate(response.body(), 200));
        }
        return response.body();
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    /**
     * Returns "" for null; otherwise keeps at most max characters and marks a cut with an
     * ellipsis, so a 250-character body yields 200 characters plus "…".
     */
    private static String truncate(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }

    /**
     * Tries OffsetDateTime first, for text with an explicit offset such as +02:00, then Instant.
     * It returns 0 for null, blank or unparseable input, and callers treat 0 as "unknown", so bad
     * timestamps disable filtering rather than fail.
     */
    private static long parseIsoToEpoch(String iso) {
        if (iso == null || iso.isBlank()) return 0L;
        try { return OffsetDateTime.parse(iso).toEpochSecond(); }
        catch (DateTimeParseException e) {
            try { return Instant.parse(iso).getEpochSecond(); }
            catch (DateTimeParseException ignored) { return 0L; }
        }
    }

    /**
     * Keeps only the Map elements of a JSON array and drops anything else. A non-list value,
     * including null, yields an empty list, so a missing "jobs" or "departments" key simply
     * produces nothing.
     */
    private static List<Map<String, Object>> asList(Object o) {
        if (o instanceof List<?> list) {
            List<Map<String, Object>> out = new ArrayList<>(list.size());
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) //noinspection unchecked
                    out.add((Map<String, Object>) m);
            }
            return out;
        }
        return List.of();
    }

    /**
     * Missing keys and JSON nulls both become "", and numbers are rendered with String.valueOf, so
     * the returned string is never null.
     */
    private static String strOf(Map<String, Object> map, String key) {
        Object v = map.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    // ── List new jobs ────────────────────────────────────────────────────

    private class ListNewJobsTool implements McpTool {

        @Override public String name()        { return "greenhouse.list_new_jobs"; }
        @Override
        public String description() {
            return "List jobs on a Greenhouse board, optionally filtered to those updated after a given "
                 + "ISO-8601 timestamp. Used by auto-apply pipelines to poll for newly-posted roles "
                 + "without replaying the full catalogue each cycle.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("companySlug", "string",
                    "Greenhouse board token (e.g. 'stripe'). Optional when the plugin was configured "
                  + "with `companies` — all preset companies are polled then.", false),
                new ParameterDef("sinceIso", "string",
                    "ISO-8601 timestamp; jobs with updated_at <= sinceIso are dropped. Omit to return "
                  + "every active posting.", false),
                new ParameterDef("limit", "number", "Max total results (default 50, max 200)", false)
            );
        }

        /**
         * Queries each target board in order and stops once limit rows are collected, so later
         * companies may never be queried. A failing company adds "slug: message" to errors without
         * aborting the rest, and the result still succeeds with whatever was gathered.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            List<String> targets = resolveCompanies(params);
            if (targets.isEmpty()) {
                return ToolResult.fail("No companySlug supplied and no preset companies configured");
            }
            // A non-string or unparseable sinceIso gives 0, which means no time filter.
            long since = parseIsoToEpoch(params.get("sinceIso") instanceof String s ? s : null);
            // Numbers are truncated to int; non-numbers, zero and negatives fall back to 50 and
            // values above 200 are clamped, so 0 gives 50 and 500 gives 200. A numeric string such
            // as "10" is not a Number and also gives 50.
            int limit = params.get("limit") instanceof Number n ? n.intValue() : 50;
            if (limit <= 0) limit = 50;
            if (limit > 200) limit = 200;

            List<Map<String, Object>> collected = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (String slug : targets) {
                // Checked before each request, so no HTTP call is made once the cap has been
                // reached.
                if (collected.size() >= limit) break;
                try {
                    // Only the fields copied into row below reach the output, whatever else the
                    // board returns.
                    String body = httpGet("/boards/" + enc(slug) + "/jobs?content=true");
                    Map<String, Object> root = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
                    for (Map<String, Object> job : asList(root.get("jobs"))) {
                        long updated = parseIsoToEpoch(strOf(job, "updated_at"));
                        // A job is dropped only when both the cutoff and its own timestamp are
                        // known and it is not newer. Equal timestamps are dropped, and jobs whose
                        // updated_at cannot be parsed are always kept.
                        if (since > 0 && updated > 0 && updated <= since) continue;

                        // LinkedHashMap keeps this key order in the serialised JSON.
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("company",        slug);
                        row.put("id",             job.get("id"));
                        row.put("title",          strOf(job, "title"));
                        row.put("absolute_url",   strOf(job, "absolute_url"));
                        row.put("updated_at",     strOf(job, "updated_at"));
                        row.put("location",       locationOf(job));
                        row.put("departments",    departmentNames(job));
                        collected.add(row);
                        // Stops mid-company when the cap is hit; the outer check then ends the
                        // loop over companies.
                        if (collected.size() >= limit) break;
                    }
                } catch (Exception e) {
                    errors.add(slug + ": " + e.getMessage());
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("count",      collected.size());
            // Lists every target, including any the limit stopped the loop from querying.
            out.put("companies_queried", targets);
            out.put("jobs",       collected);
            // errors appears only when at least one company failed.
            if (!errors.isEmpty()) out.put("errors", errors);
            try { return ToolResult.ok(MAPPER.writeValueAsString(out)); }
            catch (Exception e) { return ToolResult.fail("Serialisation: " + e.getMessage()); }
        }

        /**
         * Accepts location either as an object, taking its "name", or as a plain value, which is
         * stringified; absence gives "".
         */
        @SuppressWarnings("unchecked")
        private String locationOf(Map<String, Object> job) {
            Object loc = job.get("location");
            if (loc instanceof Map<?, ?> m) return strOf((Map<String, Object>) m, "name");
            return strOf(job, "location");
        }

        /**
         * Collects non-blank department names, skipping non-map entries; a missing departments key
         * gives an empty list.
         */
        @SuppressWarnings("unchecked")
        private List<String> departmentNames(Map<String, Object> job) {
            List<String> out = new ArrayList<>();
            for (Map<String, Object> d : asList(job.get("departments"))) {
                String n = strOf(d, "name");
                if (!n.isBlank()) out.add(n);
            }
            return out;
        }

        /**
         * A non-blank companySlug other than the literal string "null" overrides the preset list
         * and is normalised like config slugs. Otherwise the preset list is returned, and if it is
         * empty execute fails.
         */
        private List<String> resolveCompanies(Map<String, Object> params) {
            Object single = params.get("companySlug");
            if (single instanceof String s && !s.isBlank() && !"null".equals(s)) {
                return List.of(s.trim().toLowerCase());
            }
            return companies;
        }
    }

    // ── Get one job's full detail ────────────────────────────────────────

    private class GetJobTool implements McpTool {

        @Override public String name()        { return "greenhouse.get_job"; }
        @Override
        public String description() {
            return "Full details of a single Greenhouse posting — title, description, application URL, "
                 + "departments, offices, and custom questions.";
        }

        @Override
        public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("companySlug", "string",
                    "Board token (required if no preset companies are configured)", false),
                new ParameterDef("jobId", "string", "Greenhouse job id (number or string)", true)
            );
        }

        /**
         * jobId may be any type; it is stringified and trimmed, so a number 4012 becomes "4012",
         * and missing, blank or "null" values are rejected.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            Object jobIdObj = params.get("jobId");
            if (jobIdObj == null) return ToolResult.fail("jobId is required");
            String jobId = String.valueOf(jobIdObj).trim();
            if (jobId.isBlank() || "null".equals(jobId)) return ToolResult.fail("jobId is required");

            // Without companySlug only the first preset slug is tried, so a job on another preset
            // board needs companySlug passed explicitly.
            String slug = params.get("companySlug") instanceof String s && !s.isBlank()
                ? s.trim().toLowerCase()
                : companies.isEmpty() ? null : companies.get(0);
            if (slug == null) return ToolResult.fail("companySlug is required (no preset companies configured)");

            try {
                // Both slug and jobId are URL-encoded before being placed in the path.
                String body = httpGet("/boards/" + enc(slug) + "/jobs/" + enc(jobId) + "?questions=true");
                Map<String, Object> job = MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("company",      slug);
                out.put("id",           job.get("id"));
                out.put("title",        strOf(job, "title"));
                out.put("absolute_url", strOf(job, "absolute_url"));
                out.put("updated_at",   strOf(job, "updated_at"));
                out.put("content",      strOf(job, "content"));
                // Unlike the list tool, questions, location, departments and offices are passed
                // through as raw parsed JSON rather than flattened.
                out.put("questions",    job.get("questions"));
                out.put("location",     job.get("location"));
                out.put("departments",  job.get("departments"));
                out.put("offices",      job.get("offices"));
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) { return ToolResult.fail("get_job failed: " + e.getMessage()); }
        }
    }

    private class ListCompaniesPresetTool implements McpTool {

        @Override public String name()        { return "greenhouse.list_companies_preset"; }
        @Override
        public String description() {
            return "List the company slugs this plugin was configured with. Useful when a template wants "
                 + "to iterate over the operator's preset list without hard-coding it in the pipeline JSON.";
        }

        @Override public List<ParameterDef> parameters() { return List.of(); }

        /**
         * Returns the configured list as-is, possibly empty with count 0, without any HTTP call.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(
                    Map.of("count", companies.size(), "companies", companies)));
            } catch (Exception e) { return ToolResult.fail("Serialisation: " + e.getMessage()); }
        }
    }
}
