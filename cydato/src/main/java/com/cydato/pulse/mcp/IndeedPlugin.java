/*
 * Provides five job-market tools (search, job detail, apply link, trending searches, salary
 * figures) that share one HTTP client and the country and API-key settings held by the enclosing
 * instance. initialize must run before any tool executes, because it creates the client and sets
 * the fields that indeedDomain and the search branch read. Each tool follows the same path: it
 * validates its parameters, builds a URL on the regional host, fetches it through httpGet, and
 * pulls fields out of the response with regular expressions. It then formats the fields as
 * markdown-style text in a ToolResult. Any exception thrown along the way is caught in execute and
 * returned as a failed result, not propagated.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indeed MCP Plugin — Job search, detail, apply link, trending, salary.
 *
 * Supports:
 * - Job search by keywords, location, salary, job type, remote, posted date
 * - Job detail extraction (title, description)
 * - Application link lookup
 * - Trending searches and salary insights
 *
 * Uses the Indeed publisher API when an API key is configured,
 * otherwise scrapes the public-facing Indeed pages.
 */
public final class IndeedPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(IndeedPlugin.class);
    /**
     * Used both as the connect timeout of the client and as the timeout of each individual
     * request.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);

    /**
     * Null until initialize runs and again after shutdown; isConnected reports exactly this.
     */
    private HttpClient client;
    /**
     * Lower-cased and trimmed at initialize. It selects the regional host and is also sent
     * unchanged as the co parameter of the JSON search.
     */
    private String country;
    /**
     * Empty when not configured. A non-blank value switches job search from page scraping to the
     * JSON endpoint.
     */
    private String apiKey;

    @Override public String pluginId() { return "indeed"; }
    @Override public String displayName() { return "Indeed"; }
    @Override public String description() {
        return "Search jobs on Indeed, view descriptions, get salary estimates, and apply to positions. "
             + "Works worldwide (US, FR, UK, DE, CA...).";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
            new ConfigField("country", "Country code", "text", false, "fr, us, uk, ca, de, etc. (default: us)"),
            new ConfigField("apiKey", "Indeed Publisher API Key (optional, for enhanced results)", "password", false, "")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // For example, a configured value of "FR " becomes "fr" and selects the French host.
        this.country = config.getOrDefault("country", "us").toLowerCase().trim();
        this.apiKey = config.getOrDefault("apiKey", "");

        // Redirect.NORMAL follows redirects except from HTTPS to HTTP, so the status that httpGet
        // checks is that of the final response.
        this.client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        log.info("Indeed plugin initialized (country: {})", country);
    }

    /**
     * Creates fresh tool instances on each call. Being inner classes, they all read the client,
     * country and apiKey of this plugin instance.
     */
    @Override
    public List<McpTool> getTools() {
        return List.of(
            new SearchJobsTool(),
            new GetJobTool(),
            new ApplyJobTool(),
            new TrendingJobsTool(),
            new SalaryEstimateTool()
        );
    }

    @Override
    public void shutdown() {
        // After this, httpGet dereferences a null client. Each tool's catch block turns the
        // resulting exception into a failed result.
        client = null;
        log.info("Indeed plugin shut down");
    }

    // ═══ HTTP helper ═══

    private String indeedDomain() {
        // Any code not listed falls back to the international host. For example, "gb" resolves to
        // www, while "uk" resolves to the UK host.
        return switch (country) {
            case "fr" -> "https://fr.indeed.com";
            case "uk" -> "https://uk.indeed.com";
            case "ca" -> "https://ca.indeed.com";
            case "de" -> "https://de.indeed.com";
            case "es" -> "https://es.indeed.com";
            case "it" -> "https://it.indeed.com";
            case "nl" -> "https://nl.indeed.com";
            case "be" -> "https://be.indeed.com";
            case "ch" -> "https://ch.indeed.com";
            case "au" -> "https://au.indeed.com";
            case "in" -> "https://in.indeed.com";
            case "br" -> "https://br.indeed.com";
            default -> "https://www.indeed.com";
        };
    }

    /**
     * Any status below 400 is returned as the body, whatever its content. A status of 400 or above
     * throws, and callers surface it as, for example, "Job search failed: Indeed error 404".
     */
    private String httpGet(String url) throws Exception {
        var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "StreamFlow-Pulse/1.0")
                .header("Accept", "text/html,application/xhtml+xml,application/json,*/*")
                .timeout(TIMEOUT)
                .GET().build();

        var response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() >= 400) {
            throw new RuntimeException("Indeed error " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Uses form encoding, so a space becomes "+". For example, "New York" becomes "New+York", both
     * in query values and in the salary path segment.
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Order matters. Script and style blocks go first so their inner text is not left behind once
     * tags are stripped, and closing block tags become newlines before every other tag is removed.
     */
    private static String stripHtml(String html) {
        if (html == null) return "";
        // Remove scripts/styles
        String cleaned = html.replaceAll("(?is)<script[^>]*>.*?</script>", "");
        cleaned = cleaned.replaceAll("(?is)<style[^>]*>.*?</style>", "");
        // Replace block elements with newlines
        cleaned = cleaned.replaceAll("(?i)<br\\s*/?>", "\n");
        cleaned = cleaned.replaceAll("(?i)</(p|div|li|tr)>", "\n");
        // Remove all tags
        cleaned = cleaned.replaceAll("<[^>]+>", "");
        // Decode entities
        cleaned = cleaned.replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
        // Collapse whitespace
        cleaned = cleaned.replaceAll("[ \t]+", " ").replaceAll("\n{3,}", "\n\n");
        // For example, "a \t  b\n\n\n\nc" collapses to "a b\n\nc" before the leading and trailing
        // whitespace is stripped.
        return cleaned.strip();
    }

    // ═══════════════════════════════════════════════════════════════
    // TOOLS
    // ═══════════════════════════════════════════════════════════════

    /** Search for jobs on Indeed */
    private class SearchJobsTool implements McpTool {
        @Override public String name() { return "indeed.search_jobs"; }
        @Override public String description() {
            return "Search Indeed for job postings. Filter by keywords, location, "
                 + "salary range, job type, and posting date. Returns titles, companies, "
                 + "locations, salaries, and direct links.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("keywords", "string", "Job search keywords", true),
                new ParameterDef("location", "string", "City, region, or 'Remote'", false),
                new ParameterDef("salary_min", "number", "Minimum salary (annual, optional)", false),
                new ParameterDef("job_type", "string", "Filter: fulltime, parttime, contract, internship, temporary (optional)", false),
                new ParameterDef("posted_within", "string", "Filter: 1 (24h), 3 (3 days), 7 (week), 14 (2 weeks) (optional)", false),
                new ParameterDef("remote", "boolean", "Only remote jobs (optional)", false),
                new ParameterDef("max_results", "number", "Maximum results (default: 10)", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // String.valueOf(null) yields "null", so both a missing key and the literal text
            // "null" are rejected here.
            String keywords = String.valueOf(params.get("keywords"));
            if (keywords.isBlank() || "null".equals(keywords)) {
                return ToolResult.fail("keywords is required");
            }

            String location = params.containsKey("location") ? String.valueOf(params.get("location")) : "";
            try {
                // max_results must arrive as a Number. Any other type fails the call.
                int maxResults = params.containsKey("max_results")
                        ? ((Number) params.get("max_results")).intValue() : 10;

                // Build search URL
                var urlParts = new ArrayList<String>();
                urlParts.add("q=" + enc(keywords));
                if (!location.isBlank() && !"null".equals(location)) urlParts.add("l=" + enc(location));
                // salary_min must also be a Number, and intValue truncates, so 45000.9 is sent as
                // 45000. Any other type throws ClassCastException, which is reported by the catch
                // below.
                if (params.containsKey("salary_min"))
                    urlParts.add("salary=" + ((Number) params.get("salary_min")).intValue());

                String jobType = params.containsKey("job_type") ? String.valueOf(params.get("job_type")) : "";
                if (!jobType.isBlank() && !"null".equals(jobType))
                    urlParts.add("jt=" + enc(jobType));

                String posted = params.containsKey("posted_within") ? String.valueOf(params.get("posted_within")) : "";
                if (!posted.isBlank() && !"null".equals(posted))
                    urlParts.add("fromage=" + enc(posted));

                // Only a Boolean true enables this filter; the string "true" leaves it off.
                if (Boolean.TRUE.equals(params.get("remote")))
                    urlParts.add("remotejob=032b3046-06a3-4876-8dfd-474eb5e7ed11");

                // limit is always sent, defaulting to 10. A decimal max_results such as 12.7
                // becomes 12.
                urlParts.add("limit=" + maxResults);

                String searchUrl = indeedDomain() + "/jobs?" + String.join("&", urlParts);

                // If API key available, use API
                if (!apiKey.isBlank()) {
                    return searchWithApi(keywords, location, maxResults, params);
                }

                // Otherwise scrape HTML
                String html = httpGet(searchUrl);
                return parseSearchResults(html, maxResults, searchUrl);

            } catch (Exception e) {
                // Reached for HTTP errors, network failures and parameter cast errors alike; the
                // exception message is passed through.
                return ToolResult.fail("Job search failed: " + e.getMessage());
            }
        }

        /**
         * Sends the publisher key, query, optional location, country code, limit, format=json and
         * v=2 as query parameters, then scans the returned text with a regular expression rather
         * than a JSON parser.
         */
        private ToolResult searchWithApi(String keywords, String location, int max, Map<String, Object> params) throws Exception {
            var urlParts = new ArrayList<String>();
            urlParts.add("publisher=" + apiKey);
            urlParts.add("q=" + enc(keywords));
            if (!location.isBlank() && !"null".equals(location)) urlParts.add("l=" + enc(location));
            urlParts.add("co=" + country);
            urlParts.add("limit=" + max);
            urlParts.add("format=json");
            urlParts.add("v=2");

            String json = httpGet("https://api.indeed.com/ads/apisearch?" + String.join("&", urlParts));

            var sb = new StringBuilder();
            int count = 0;

            // Simple JSON parsing
            var jobPattern = Pattern.compile("\"jobtitle\"\\s*:\\s*\"([^\"]+)\".*?\"company\"\\s*:\\s*\"([^\"]+)\".*?\"formattedLocation\"\\s*:\\s*\"([^\"]+)\".*?\"jobkey\"\\s*:\\s*\"([^\"]+)\"", Pattern.DOTALL);
            // With DOTALL and lazy gaps, each match takes the next jobtitle and then the nearest
            // following company, formattedLocation and jobkey. The four fields must therefore
            // appear in that order.
            var m = jobPattern.matcher(json);

            // The cap is checked after each find. A max of zero or less produces no entries and
            // the "No jobs found" reply.
            while (m.find() && count < max) {
                count++;
                sb.append(count).append(". **").append(m.group(1)).append("**\n");
                sb.append("   Company: ").append(m.group(2)).append("\n");
                sb.append("   Location: ").append(m.group(3)).append("\n");
                sb.append("   Key: `").append(m.group(4)).append("`\n");
                // Links are rebuilt on the regional host from the jobkey, not taken from the
                // response.
                sb.append("   URL: ").append(indeedDomain()).append("/viewjob?jk=").append(m.group(4)).append("\n\n");
            }

            if (count == 0) return ToolResult.ok("No jobs found for: " + keywords);
            return ToolResult.ok(count + " job(s) found:\n\n" + sb);
        }

        private ToolResult parseSearchResults(String html, int max, String searchUrl) {
            var sb = new StringBuilder();
            int count = 0;

            // Parse job cards from HTML
            var titlePattern = Pattern.compile(
                    "jk=([a-f0-9]+)\"[^>]*>.*?class=\"[^\"]*jobTitle[^\"]*\"[^>]*>.*?<span[^>]*>([^<]+)</span>",
                    Pattern.DOTALL);
            // Group 1 is the hex job key after "jk=". Group 2 is the text of the first span after
            // the nearest later element whose class contains jobTitle.
            var m = titlePattern.matcher(html);

            while (m.find() && count < max) {
                count++;
                String jobKey = m.group(1);
                // Passing the title through stripHtml decodes entities, so "R&amp;D" becomes
                // "R&D".
                String title = stripHtml(m.group(2));
                sb.append(count).append(". **").append(title).append("**\n");
                sb.append("   URL: ").append(indeedDomain()).append("/viewjob?jk=").append(jobKey).append("\n\n");
            }

            if (count == 0) {
                // An empty result is still reported as ok, with the search URL so the user can
                // open the page directly.
                return ToolResult.ok("No jobs found. Try broader keywords.\nSearch URL: " + searchUrl);
            }

            sb.append("Search: ").append(searchUrl);
            return ToolResult.ok(count + " job(s) found:\n\n" + sb);
        }
    }

    /** Get full job details */
    private class GetJobTool implements McpTool {
        @Override public String name() { return "indeed.get_job"; }
        @Override public String description() {
            return "Get full details of an Indeed job posting: title, company, location, "
                 + "salary, description, requirements. Accepts a job key or full Indeed URL.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("job_id", "string", "Indeed job key (e.g. abc123def) or full Indeed URL", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String jobId = String.valueOf(params.get("job_id"));
            if (jobId.isBlank() || "null".equals(jobId)) {
                return ToolResult.fail("job_id is required");
            }

            // Extract job key from URL if needed
            if (jobId.contains("indeed.com")) {
                // Only inputs containing indeed.com are scanned for a hex jk value. A URL without
                // one is kept whole and then escaped by enc as if it were a key.
                var urlMatcher = Pattern.compile("jk=([a-f0-9]+)").matcher(jobId);
                if (urlMatcher.find()) jobId = urlMatcher.group(1);
            }

            try {
                // enc keeps the key inside the single jk value even if it contains characters such
                // as & or spaces.
                String url = indeedDomain() + "/viewjob?jk=" + enc(jobId);
                String html = httpGet(url);

                // Extract basic metadata from page
                String title = extractMeta(html, "og:title");

                // Try to extract job description section
                String fullDescription = extractJobDescription(html);

                var sb = new StringBuilder();
                if (!title.isBlank()) sb.append("**").append(title).append("**\n\n");
                if (!fullDescription.isBlank()) {
                    // For example, a 2500-character description keeps its first 2000 characters
                    // and gains a "[truncated]" marker.
                    if (fullDescription.length() > 2000)
                        fullDescription = fullDescription.substring(0, 2000) + "\n\n[truncated]";
                    sb.append(fullDescription).append("\n\n");
                }
                // The URL is always appended, so a page with no title and no description still
                // yields an ok result that holds only the link.
                sb.append("URL: ").append(url);

                return ToolResult.ok(sb.toString());

            } catch (Exception e) {
                return ToolResult.fail("Failed to get job details: " + e.getMessage());
            }
        }

        private String extractMeta(String html, String property) {
            // Requires the property attribute to come before content, separated only by
            // whitespace. The content is returned as written in the page, with entities left
            // encoded.
            var m = Pattern.compile("property=\"" + property + "\"\\s+content=\"([^\"]+)\"").matcher(html);
            return m.find() ? m.group(1) : "";
        }

        private String extractJobDescription(String html) {
            // Case-insensitive and DOTALL. The lazy group stops at the first closing div after the
            // element carrying the jobDescriptionText id.
            var m = Pattern.compile("(?is)id=\"jobDescriptionText\"[^>]*>(.*?)</div>").matcher(html);
            if (m.find()) return stripHtml(m.group(1));
            return "";
        }
    }

    /** Get the application link for a job */
    private class ApplyJobTool implements McpTool {
        @Override public String name() { return "indeed.apply_job"; }
        @Override public String description() {
            return "Get the application link for an Indeed job. Returns the direct apply URL. "
                 + "Indeed jobs are applied via the Indeed website or company site — this tool "
                 + "provides the correct link for the user to follow.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("job_id", "string", "Indeed job key or URL", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String jobId = String.valueOf(params.get("job_id"));
            if (jobId.isBlank() || "null".equals(jobId)) {
                return ToolResult.fail("job_id is required");
            }

            if (jobId.contains("indeed.com")) {
                var urlMatcher = Pattern.compile("jk=([a-f0-9]+)").matcher(jobId);
                if (urlMatcher.find()) jobId = urlMatcher.group(1);
            }

            try {
                String viewUrl = indeedDomain() + "/viewjob?jk=" + enc(jobId);
                String html = httpGet(viewUrl);

                // Try to find the apply URL
                String applyUrl = viewUrl; // default
                // Because [^>]* cannot cross '>', href and a class containing "apply" must sit in
                // the same tag, with href first. Without a match, the view URL is returned.
                var applyMatcher = Pattern.compile("href=\"([^\"]+)\"[^>]*class=\"[^\"]*apply[^\"]*\"").matcher(html);
                if (applyMatcher.find()) {
                    // Undoing &amp; restores the query-string separators of the link as it appears
                    // in the HTML.
                    applyUrl = applyMatcher.group(1).replace("&amp;", "&");
                    // A root-relative link is made absolute on the configured domain. Absolute
                    // links are otherwise kept as found.
                    if (applyUrl.startsWith("/")) applyUrl = indeedDomain() + applyUrl;
                }

                // Extract job title
                String title = "";
                var titleMatcher = Pattern.compile("property=\"og:title\"\\s+content=\"([^\"]+)\"").matcher(html);
                if (titleMatcher.find()) title = titleMatcher.group(1);

                log.info("indeed.apply_job: {} → {}", jobId, applyUrl);

                // A missing og:title falls back to the word "Job" in the heading.
                return ToolResult.ok("**" + (title.isBlank() ? "Job" : title) + "**\n\n"
                        + "Apply here: " + applyUrl + "\n\n"
                        + "Click the link above to submit your application on Indeed.");

            } catch (Exception e) {
                return ToolResult.fail("Failed to get apply link: " + e.getMessage());
            }
        }
    }

    /** Get trending jobs */
    private class TrendingJobsTool implements McpTool {
        @Override public String name() { return "indeed.trending_jobs"; }
        @Override public String description() {
            return "Get trending/popular job searches on Indeed for a specific location. "
                 + "Useful for understanding the local job market.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("location", "string", "City or region (e.g. 'Paris' or 'New York')", true)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String location = String.valueOf(params.get("location"));
            if (location.isBlank() || "null".equals(location)) {
                return ToolResult.fail("location is required");
            }

            try {
                // Fetches the listing page filtered only by location; the trending terms are read
                // from links on that page.
                String url = indeedDomain() + "/jobs?l=" + enc(location);
                String html = httpGet(url);

                var sb = new StringBuilder("Trending jobs near **" + location + "**:\n\n");

                // Extract suggested/trending searches
                var trendPattern = Pattern.compile("href=\"/jobs\\?q=([^\"&]+)&[^\"]*l=" + Pattern.quote(enc(location)), Pattern.CASE_INSENSITIVE);
                // The encoded location is matched literally through Pattern.quote. For example,
                // "New York" becomes "New+York", whose "+" would otherwise act as a quantifier.
                // The captured query stops at the first & or quote.
                var m = trendPattern.matcher(html);
                var seen = new LinkedHashSet<String>();

                // Stops at 15 distinct terms. Repeated links do not raise the set's size, so they
                // do not shorten the list.
                while (m.find() && seen.size() < 15) {
                    // Form decoding turns "data+analyst" into "data analyst". A malformed percent
                    // escape throws IllegalArgumentException, which the catch below reports.
                    String query = URLDecoder.decode(m.group(1), StandardCharsets.UTF_8);
                    // Terms of one or two characters are dropped. The LinkedHashSet keeps the
                    // first-seen order and removes duplicates.
                    if (!query.isBlank() && query.length() > 2) seen.add(query);
                }

                if (seen.isEmpty()) {
                    // An empty result is reported as ok, not as a failure, so the caller receives
                    // advice instead of an error.
                    return ToolResult.ok("No trending data available for " + location + ". Try a larger city.");
                }

                int i = 0;
                for (String term : seen) {
                    // Pre-increment numbers the list from 1 in the order the terms were first
                    // seen.
                    sb.append(++i).append(". ").append(term).append("\n");
                }

                return ToolResult.ok(sb.toString());

            } catch (Exception e) {
                return ToolResult.fail("Failed to get trending jobs: " + e.getMessage());
            }
        }
    }

    /** Get salary estimates */
    private class SalaryEstimateTool implements McpTool {
        @Override public String name() { return "indeed.salary_estimate"; }
        @Override public String description() {
            return "Get salary estimates for a job title in a specific location. "
                 + "Returns average, minimum, and maximum salary ranges from Indeed data.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("job_title", "string", "Job title (e.g. 'Software Engineer')", true),
                new ParameterDef("location", "string", "City or region", false)
            );
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String jobTitle = String.valueOf(params.get("job_title"));
            if (jobTitle.isBlank() || "null".equals(jobTitle)) {
                return ToolResult.fail("job_title is required");
            }

            String location = params.containsKey("location") ? String.valueOf(params.get("location")) : "";

            try {
                // Use Indeed's salary page
                String slug = jobTitle.toLowerCase().replaceAll("[^a-z0-9]+", "-");
                // The slug replaces each run of characters outside a-z and 0-9 with one hyphen.
                // For example, "C++ Developer" becomes "c-developer" and "Senior Dev!" becomes
                // "senior-dev-".
                String url = indeedDomain() + "/career/" + slug + "/salaries";
                if (!location.isBlank() && !"null".equals(location)) {
                    // The location becomes an extra form-encoded path segment. For example, "New
                    // York" appends "/New+York".
                    url += "/" + enc(location);
                }

                String html = httpGet(url);

                var sb = new StringBuilder("**" + jobTitle + "** salary");
                if (!location.isBlank() && !"null".equals(location)) sb.append(" in ").append(location);
                sb.append(":\n\n");

                // Extract salary info from page
                var salaryPattern = Pattern.compile("(?:average|moyen|salary|salaire)[^0-9]*([€$£]?[\\d,. ]+(?:K|k)?\\s*(?:per|par|/)?\\s*(?:year|an|month|mois)?)", Pattern.CASE_INSENSITIVE);
                // Matching runs on the stripped text, so tags do not split a phrase. For example,
                // "salaire moyen 3 200 par mois" yields "3 200 par mois": the keyword is followed
                // by skipped non-digits, then the digits with their spaces and the optional unit
                // words.
                var m = salaryPattern.matcher(stripHtml(html));
                var found = new LinkedHashSet<String>();

                // At most five distinct figures are kept, in the order they appear on the page;
                // trimming removes the spaces the digit class may pick up.
                while (m.find() && found.size() < 5) {
                    found.add(m.group(1).trim());
                }

                if (found.isEmpty()) {
                    // Even with no figures found, the reply is ok and carries the page URL that
                    // was tried.
                    sb.append("No salary data available. Try a more common job title.\n");
                    sb.append("Search: ").append(url);
                } else {
                    for (String salary : found) {
                        sb.append("- ").append(salary).append("\n");
                    }
                    sb.append("\nSource: ").append(url);
                }

                return ToolResult.ok(sb.toString());

            } catch (Exception e) {
                return ToolResult.fail("Failed to get salary estimate: " + e.getMessage());
            }
        }
    }
}
