/*
 * Exposes the OpenAlex scholarly API as six MCP tools that share one HTTP client and the
 * configuration held by the enclosing plugin. initialize reads the contact email and base URL and
 * builds the client. Each tool's execute then builds a path and query string and passes it through
 * req, which adds the mailto parameter and headers. It sends the request via exec, which turns
 * 4xx/5xx statuses into exceptions carrying a hint, and re-serialises the parsed JSON object
 * through okJson. Exceptions raised inside each execute's try come back as failed ToolResults, and
 * initialize must run before any tool executes because req and exec read the fields it sets.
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAlex MCP plugin — free, no-auth academic search across 250M+ scholarly
 * works, with a citation graph, author profiles, and institution lookup.
 *
 * <ul>
 *   <li>Zero auth. An optional contact email enrols the caller in the polite
 *       pool; without it requests run in the anonymous tier.</li>
 *   <li>Every user-supplied query value passes through {@link URLEncoder#encode}
 *       — OpenAlex filter strings can contain colons, commas, and other
 *       characters that must be escaped in the query string.</li>
 *   <li>Ids are URL-encoded before being placed in the {@code /works/{id}}
 *       path, so an id containing slashes cannot address a different endpoint.</li>
 *   <li>Responses are parsed and re-serialised as JSON so pagination metadata
 *       survives.</li>
 * </ul>
 */
public class OpenAlexPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(OpenAlexPlugin.class);
    /**
     * One mapper serves both directions: parsing response bodies into maps and writing tool
     * payloads back out as JSON strings.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used twice, as the client's connect timeout and as each request's timeout in req, so a
     * stalled call is bounded at 30 seconds.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    /**
     * Used when the baseUrl config value is missing or blank.
     */
    private static final String DEFAULT_BASE = "https://api.openalex.org";

    /**
     * Non-null only between initialize and shutdown; isConnected reports exactly this, and exec
     * dereferences it.
     */
    private HttpClient client;
    /**
     * Trimmed config value; empty means the anonymous tier, and req then adds no mailto parameter.
     */
    private String contactEmail;
    /**
     * Stored without trailing slashes, so concatenating it with paths that begin with '/' never
     * produces a double slash.
     */
    private String baseUrl;

    @Override public String pluginId()    { return "openalex"; }
    @Override public String displayName() { return "OpenAlex"; }
    @Override public String description() {
        return "Free, no-auth academic search across 250M+ scholarly works with a citation graph, "
                + "author profiles, and institution lookup. Primary engine for literature-review "
                + "pipelines that need deduped, authoritative metadata without paywalls. Passing a "
                + "contact email enrols the caller in the polite pool (higher rate limit).";
    }
    /**
     * True only after initialize has built the client and before shutdown clears it.
     */
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        // Both fields are optional; initialize falls back to an empty email and to DEFAULT_BASE.
        return List.of(
                new ConfigField("contactEmail", "Contact email (optional — polite pool)",
                        "text", false, "your-email@domain.com"),
                new ConfigField("baseUrl", "API base URL (override — optional)",
                        "text", false, DEFAULT_BASE)
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // A missing key becomes the empty string, which selects the anonymous tier.
        contactEmail = config.getOrDefault("contactEmail", "").trim();
        String override = config.getOrDefault("baseUrl", "").trim();
        // The regex strips every trailing slash, so an override ending in '//' loses both.
        baseUrl = override.isEmpty() ? DEFAULT_BASE : override.replaceAll("/+$", "");
        // Calling initialize again replaces the client and both config fields.
        this.client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
        log.info("OpenAlex plugin initialised (tier={}, baseUrl={})",
                contactEmail.isEmpty() ? "anonymous" : "polite", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        // Fresh tool objects on each call; as inner classes they read this plugin's current
        // client, email and base URL when they execute.
        return List.of(
                new SearchWorks(),
                new GetWork(),
                new SearchAuthors(),
                new ListCitations(),
                new ListReferences(),
                new SearchInstitutions()
        );
    }

    @Override
    public void shutdown() {
        // After this, isConnected returns false.
        this.client = null;
        this.contactEmail = null;
        log.info("OpenAlex plugin shut down");
    }

    // ── HTTP plumbing ─────────────────────────────────────────────────────────

    /** Start a request builder, appending {@code mailto} to enrol in the polite pool. */
    private HttpRequest.Builder req(String pathAndQuery) {
        // The separator depends on whether a query is already present: '/works?per_page=25' gets
        // '&mailto=…', while GetWork's '/works/W123' gets '?mailto=…'. An encoded id cannot add a
        // '?', since enc turns it into %3F.
        String finalPath = pathAndQuery;
        if (!contactEmail.isEmpty()) {
            finalPath = finalPath + (finalPath.contains("?") ? "&" : "?")
                    + "mailto=" + enc(contactEmail);
        }
        // URI.create throws IllegalArgumentException for an invalid URI; the caller's catch turns
        // it into a failed result.
        return HttpRequest.newBuilder()
                .uri(URI.create(baseUrl + finalPath))
                .header("Accept", "application/json")
                .timeout(TIMEOUT);
    }

    private String exec(HttpRequest request) throws Exception {
        // Blocking send; IOException or InterruptedException propagates to the tool's catch block.
        HttpResponse<String> res = client.send(request, HttpResponse.BodyHandlers.ofString());
        // Only 4xx and 5xx count as errors; any lower status returns the body for parsing.
        if (res.statusCode() >= 400) {
            // A hint is added for four statuses only; any other error status gets an empty hint.
            String hint = switch (res.statusCode()) {
                case 429 -> " (rate-limited — anonymous tier is 10 req/s shared; paste a contact email for the polite pool)";
                case 404 -> " (work / author / institution id not found — OpenAlex ids have the shape 'W123…', 'A123…', 'I123…')";
                case 400 -> " (malformed query — OpenAlex rejects unparseable filter expressions)";
                case 503 -> " (OpenAlex backend temporarily unavailable — retry in a few seconds)";
                default  -> "";
            };
            // The message carries status, hint and raw body; fail later passes this message
            // through as the result text.
            throw new RuntimeException("OpenAlex " + res.statusCode() + hint + ": " + res.body());
        }
        return res.body();
    }

    /** Parse {@code body} into a generic JSON object map. */
    private static Map<String, Object> parseObject(String body) throws Exception {
        // Throws if the body is not a JSON object, for example a top-level array, and the tool
        // reports that as a failure.
        return MAPPER.readValue(body, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * An encoding error becomes a failed result rather than an exception, so execute never throws
     * from here.
     */
    private static McpTool.ToolResult okJson(Object payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        // Falls back to the exception's simple class name when it has no message, e.g.
        // "NullPointerException".
        return McpTool.ToolResult.fail(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
    }

    /**
     * null becomes "", and any other value uses its string form, trimmed, so an Integer 2020
     * becomes "2020".
     */
    private static String str(Object v) { return v == null ? "" : String.valueOf(v).trim(); }

    /**
     * Form encoding: a space becomes '+', ':' becomes %3A, '/' becomes %2F and '|' becomes %7C,
     * while letters, digits, '.', '-', '*' and '_' are left as they are.
     */
    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /**
     * Clamps to [min, max]; with default 25 and range 1..200, input 500 gives 200, 0 gives 1, null
     * or "" gives 25, and "abc" gives 25.
     */
    private static int coerceInt(Object v, int defVal, int min, int max) {
        int n = defVal;
        // A non-integer Number is truncated by intValue, so 3.9 becomes 3.
        if (v instanceof Number num) n = num.intValue();
        else if (v instanceof String s && !s.isBlank()) {
            // An unparseable string returns the default unclamped; every caller's default already
            // lies within its range.
            try { n = Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return defVal; }
        }
        // Any other type, or a blank string, leaves n at the default before clamping.
        return Math.max(min, Math.min(max, n));
    }

    /** Normalise a user-provided id — accept OpenAlex ids, DOIs, and full URLs. */
    private static String normaliseId(String raw) {
        String id = raw.trim();
        if (id.startsWith("https://openalex.org/")) return id.substring("https://openalex.org/".length());
        // The prefix is matched case-insensitively and rewritten in lower case, so "DOI:10.1/x"
        // becomes "doi:10.1/x".
        if (id.toLowerCase().startsWith("doi:")) return "doi:" + id.substring(4);
        // A bare DOI such as "10.1/x" becomes "doi:10.1/x".
        if (id.startsWith("10.")) return "doi:" + id;   // bare DOI
        // Anything else, such as "W123", passes through unchanged.
        return id;
    }

    // ── 1. search_works ───────────────────────────────────────────────────────

    final class SearchWorks implements McpTool {
        @Override public String name() { return "openalex.search_works"; }
        @Override public String description() {
            return "Search scholarly works (papers, preprints, books) by keyword plus optional "
                    + "filters (year range, open-access status, cited-by count, concept/topic). "
                    + "Returns paginated results with title, authors, abstract snippet, cited-by "
                    + "count, DOI, and open-access URL.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string",
                            "Free-text search (title + abstract). Leave blank when filtering alone.", false),
                    new ParameterDef("from_year", "integer",
                            "Publication year lower bound, inclusive", false),
                    new ParameterDef("to_year", "integer",
                            "Publication year upper bound, inclusive", false),
                    new ParameterDef("min_cited_by", "integer",
                            "Minimum cited-by count (filter low-citation noise)", false),
                    new ParameterDef("is_open_access", "string",
                            "'true' / 'false' — filter by open-access availability", false),
                    new ParameterDef("per_page", "integer",
                            "Results per page, 1..200 (default 25)", false),
                    new ParameterDef("page", "integer",
                            "Page number (default 1)", false),
                    new ParameterDef("sort", "string",
                            "Sort key, e.g. 'cited_by_count:desc', 'publication_date:desc'", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = str(params.get("query"));
            StringBuilder qs = new StringBuilder("/works?");
            // per_page and page are always written first, so every later parameter can start with
            // '&'.
            int perPage = coerceInt(params.get("per_page"), 25, 1, 200);
            // page is clamped to 1..1000; an out-of-range value never reaches the API.
            int page    = coerceInt(params.get("page"),     1,  1, 1000);
            qs.append("per_page=").append(perPage).append("&page=").append(page);
            if (!query.isEmpty()) qs.append("&search=").append(enc(query));

            // Compose a single filter expression OpenAlex understands,
            // joining with commas (AND).
            StringBuilder filter = new StringBuilder();
            String fromYear = str(params.get("from_year"));
            String toYear   = str(params.get("to_year"));
            // An open end of the range becomes '*': from_year=2015 alone yields
            // "publication_year:2015-*".
            if (!fromYear.isEmpty() || !toYear.isEmpty()) {
                if (filter.length() > 0) filter.append(",");
                String from = fromYear.isEmpty() ? "*" : fromYear;
                String to   = toYear.isEmpty()   ? "*" : toYear;
                filter.append("publication_year:").append(from).append("-").append(to);
            }
            String minCited = str(params.get("min_cited_by"));
            if (!minCited.isEmpty()) {
                if (filter.length() > 0) filter.append(",");
                // OpenAlex's '>' is strict, so an integer minimum is lowered by one to keep it inclusive.
                try { minCited = String.valueOf(Long.parseLong(minCited) - 1); } catch (NumberFormatException ignored) { }
                // min_cited_by=10 becomes "cited_by_count:>9"; a non-numeric value is appended
                // unchanged.
                filter.append("cited_by_count:>").append(minCited);
            }
            // Lower-cased, so "TRUE" is accepted; any value other than true or false adds no
            // filter.
            String isOa = str(params.get("is_open_access")).toLowerCase();
            if ("true".equals(isOa) || "false".equals(isOa)) {
                if (filter.length() > 0) filter.append(",");
                filter.append("is_oa:").append(isOa);
            }
            // The whole expression is encoded once, so its ':' and ',' separators travel as %3A
            // and %2C, e.g. "publication_year%3A2015-*%2Ccited_by_count%3A%3E9".
            if (filter.length() > 0) qs.append("&filter=").append(enc(filter.toString()));

            String sort = str(params.get("sort"));
            // "cited_by_count:desc" is sent as "cited_by_count%3Adesc".
            if (!sort.isEmpty()) qs.append("&sort=").append(enc(sort));

            try {
                HttpRequest r = req(qs.toString()).GET().build();
                // The response is parsed into a map and re-serialised, so the API's top-level
                // keys, pagination metadata included, reach the caller.
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── 2. get_work ───────────────────────────────────────────────────────────

    final class GetWork implements McpTool {
        @Override public String name() { return "openalex.get_work"; }
        @Override public String description() {
            return "Fetch a single work by OpenAlex id (W123…), DOI (10.1038/…), or full openalex.org "
                    + "URL. Returns the full record: authors, affiliations, abstract_inverted_index "
                    + "(reconstruct via the position mapping), referenced_works / cited_by_count, "
                    + "and the best open-access URL when one exists.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string",
                    "OpenAlex id (W1234…), DOI (10.1038/…) or full URL", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = str(params.get("id"));
            // A whitespace-only id is already empty here, because str trims it.
            if (id.isEmpty()) return ToolResult.fail("id is required");
            try {
                // The normalised id is encoded as one path segment, so "10.1/x" is requested as
                // "/works/doi%3A10.1%2Fx".
                HttpRequest r = req("/works/" + enc(normaliseId(id))).GET().build();
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── 3. search_authors ─────────────────────────────────────────────────────

    final class SearchAuthors implements McpTool {
        @Override public String name() { return "openalex.search_authors"; }
        @Override public String description() {
            return "Search authors by name. Returns name, ORCID, last known affiliation, works_count, "
                    + "cited_by_count. Use to disambiguate 'P. Smith at Stanford' from 'P. Smith at MIT' "
                    + "before citing.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string", "Author-name query (e.g. 'Yann LeCun')", true),
                    new ParameterDef("per_page", "integer",
                            "Results per page, 1..200 (default 10)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = str(params.get("query"));
            // A whitespace-only query fails here without any request being made.
            if (query.isEmpty()) return ToolResult.fail("query is required");
            int perPage = coerceInt(params.get("per_page"), 10, 1, 200);
            try {
                // search comes first, so per_page and mailto are joined with '&'.
                HttpRequest r = req("/authors?search=" + enc(query)
                        + "&per_page=" + perPage).GET().build();
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── 4. list_citations (works citing X) ────────────────────────────────────

    final class ListCitations implements McpTool {
        @Override public String name() { return "openalex.list_citations"; }
        @Override public String description() {
            return "List works that CITE a given paper — the forward citation graph. Use for "
                    + "'how has this paper aged?' and for finding recent follow-up literature. "
                    + "Returns title, authors, year, cited_by_count.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("work_id", "string",
                            "OpenAlex work id (W123…) or DOI", true),
                    new ParameterDef("per_page", "integer",
                            "Results per page, 1..200 (default 25)", false),
                    new ParameterDef("page", "integer",
                            "Page number (default 1)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = str(params.get("work_id"));
            // Checked before any request, so a missing id costs no HTTP call.
            if (id.isEmpty()) return ToolResult.fail("work_id is required");
            int perPage = coerceInt(params.get("per_page"), 25, 1, 200);
            int page    = coerceInt(params.get("page"),     1,  1, 1000);
            try {
                // Only the id is encoded, not the "cites:" prefix; results are always sorted by
                // cited_by_count descending, with no caller control.
                HttpRequest r = req("/works?filter=cites:" + enc(normaliseId(id))
                        + "&per_page=" + perPage + "&page=" + page
                        + "&sort=cited_by_count:desc").GET().build();
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── 5. list_references (works cited BY X) ─────────────────────────────────

    final class ListReferences implements McpTool {
        @Override public String name() { return "openalex.list_references"; }
        @Override public String description() {
            return "List works CITED BY a given paper — the paper's bibliography, expanded to "
                    + "full OpenAlex metadata (titles, authors, years, dois). Use to bootstrap "
                    + "a literature review from a seed paper.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("work_id", "string",
                            "OpenAlex work id (W123…) or DOI", true),
                    new ParameterDef("per_page", "integer",
                            "Results per page, 1..200 (default 25)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = str(params.get("work_id"));
            if (id.isEmpty()) return ToolResult.fail("work_id is required");
            int perPage = coerceInt(params.get("per_page"), 25, 1, 200);
            try {
                // Two-step: fetch source work's referenced_works list, then
                // expand the first per_page ids into full records.
                HttpRequest sourceReq = req("/works/" + enc(normaliseId(id))).GET().build();
                // First request: the source work, whose referenced_works entries are full
                // openalex.org URLs.
                Map<String, Object> sourceWork = parseObject(exec(sourceReq));
                @SuppressWarnings("unchecked")
                List<String> refUrls = (List<String>) sourceWork.getOrDefault("referenced_works", List.of());
                if (refUrls.isEmpty()) {
                    // This early reply has a shape of its own, with "references" and "count" keys,
                    // unlike the search response returned otherwise.
                    return okJson(Map.of("references", List.of(), "count", 0));
                }
                List<String> refIds = new ArrayList<>();
                for (String u : refUrls) {
                    // Only the first per_page references are kept, in list order; the rest are
                    // dropped and there is no page parameter to reach them.
                    if (refIds.size() >= perPage) break;
                    refIds.add(u.startsWith("https://openalex.org/")
                            ? u.substring("https://openalex.org/".length()) : u);
                }
                // '|' separates alternatives within one filter value, so "W1|W2" matches either
                // id; the joined list is encoded as one value.
                String csv = String.join("|", refIds);
                HttpRequest expandReq = req("/works?filter=openalex_id:" + enc(csv)
                        + "&per_page=" + perPage).GET().build();
                return okJson(parseObject(exec(expandReq)));
            } catch (Exception e) { return fail(e); }
        }
    }

    // ── 6. search_institutions ────────────────────────────────────────────────

    final class SearchInstitutions implements McpTool {
        @Override public String name() { return "openalex.search_institutions"; }
        @Override public String description() {
            return "Search institutions (universities, labs, hospitals, funders) by name. "
                    + "Returns id, display_name, country_code, type, works_count. Use to "
                    + "validate an affiliation before citing or to scope a literature review "
                    + "to a specific institution's output.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string",
                            "Institution-name query (e.g. 'Stanford University')", true),
                    new ParameterDef("per_page", "integer",
                            "Results per page, 1..200 (default 10)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String query = str(params.get("query"));
            if (query.isEmpty()) return ToolResult.fail("query is required");
            int perPage = coerceInt(params.get("per_page"), 10, 1, 200);
            try {
                // LinkedHashMap keeps insertion order, so search is written before per_page; each
                // value is encoded, and the digits of perPage are left as they are.
                LinkedHashMap<String, String> qs = new LinkedHashMap<>();
                qs.put("search", query);
                qs.put("per_page", String.valueOf(perPage));
                StringBuilder sb = new StringBuilder("/institutions?");
                // The flag stops a '&' being written before the first parameter.
                boolean first = true;
                for (Map.Entry<String, String> e : qs.entrySet()) {
                    if (!first) sb.append("&");
                    sb.append(e.getKey()).append("=").append(enc(e.getValue()));
                    first = false;
                }
                HttpRequest r = req(sb.toString()).GET().build();
                return okJson(parseObject(exec(r)));
            } catch (Exception e) { return fail(e); }
        }
    }
}
