/*
 * Fetches RSS 2.0 or Atom job feeds and returns their postings as one filtered list through a
 * single tool. initialize splits the configured feed URLs and builds an HTTP client that never
 * follows redirects on its own. For each target feed, the tool runs fetch, which re-checks every
 * redirect hop against the SSRF guard, then parseFeed, which flattens items or entries into title,
 * link, published and summary maps. It then calls parseDate on each posting to apply the since
 * filter. Per-feed failures are collected instead of aborting, and a shared limit stops further
 * feeds from being fetched once enough postings are gathered.
 */
package com.cydato.pulse.mcp;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * RSS job feeds — polls RSS 2.0 / Atom job boards (We Work Remotely, Remotive, company career
 * feeds, …) and returns their postings, optionally only those newer than a timestamp or
 * matching keywords. No credentials; feed URLs pass the {@link HttpSsrfGuard}.
 */
public final class RssJobsPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(RssJobsPlugin.class);

    /**
     * Non-null only between initialize and shutdown; isConnected reports exactly that, and fetch
     * needs it set.
     */
    private HttpClient client;
    /**
     * Immutable list of default feed URLs, used when a call gives no feedUrl; empty until
     * initialize runs.
     */
    private List<String> feeds = List.of();

    @Override public String pluginId()    { return "rss-jobs"; }
    @Override public String displayName() { return "RSS Job Feeds"; }
    @Override public String description() {
        return "Poll RSS / Atom job feeds for new postings (title, link, date, summary) for job-matching pipelines.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(new ConfigField("feeds", "Default feed URLs (comma-separated, optional)", "text", false,
                "https://weworkremotely.com/remote-jobs.rss"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        List<String> list = new ArrayList<>();
        // A missing or empty setting splits to one empty string, which the blank check drops; for
        // example " a.rss , ,b.rss" becomes [a.rss, b.rss].
        for (String f : config.getOrDefault("feeds", "").split(",")) {
            if (!f.isBlank()) list.add(f.trim());
        }
        this.feeds = List.copyOf(list);
        // Redirects are turned off here so that fetch sees every 3xx itself and can run the SSRF
        // check on each new location before requesting it.
        this.client = HttpClient.newBuilder().connectTimeout(PluginHttp.TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER).build();
        log.info("RSS jobs plugin initialized ({} default feeds)", feeds.size());
    }

    @Override public List<McpTool> getTools() { return List.of(new ListNewJobsTool()); }

    @Override
    public void shutdown() {
        client = null;
        log.info("RSS jobs plugin shut down");
    }

    /** Epoch seconds of an RFC-1123 or ISO-8601 date; 0 when absent or unparseable. */
    static long parseDate(String s) {
        // Null or blank input maps to 0, which callers read as "no date".
        if (s == null || s.isBlank()) return 0L;
        String t = s.trim();
        // Tries three formats in turn and returns the first that parses: RFC-1123 as used by RSS
        // pubDate, then ISO-8601 with an offset, then an ISO instant. A value with no zone or
        // offset, such as a bare local date-time, fails all three and yields 0.
        try { return ZonedDateTime.parse(t, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond(); } catch (Exception ignored) { }
        try { return OffsetDateTime.parse(t).toEpochSecond(); } catch (Exception ignored) { }
        try { return Instant.parse(t).getEpochSecond(); } catch (Exception ignored) { }
        return 0L;
    }

    /** Items of an RSS 2.0 or Atom document as {title, link, published, summary}. */
    static List<Map<String, Object>> parseFeed(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Any DOCTYPE makes parsing throw, so a feed declaring a DTD or entities ends up in the
        // tool's errors list rather than in results; secure processing and no entity expansion add
        // further parser limits.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        f.setExpandEntityReferences(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        List<Map<String, Object>> out = new ArrayList<>();
        // getElementsByTagName searches the whole document; only when it finds no RSS item at all
        // is the feed treated as Atom and its entry elements read instead.
        NodeList items = doc.getElementsByTagName("item");
        boolean atom = items.getLength() == 0;
        if (atom) items = doc.getElementsByTagName("entry");
        for (int i = 0; i < items.getLength(); i++) {
            Element e = (Element) items.item(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("title", child(e, "title"));
            // RSS carries the URL as link text, while Atom puts it in an href attribute. So for
            // Atom, or when the text is empty, the first link descendant with a non-empty href
            // wins.
            String link = child(e, "link");
            if (atom || link.isEmpty()) {
                NodeList links = e.getElementsByTagName("link");
                for (int k = 0; k < links.getLength() && link.isEmpty(); k++) {
                    link = ((Element) links.item(k)).getAttribute("href");
                }
            }
            row.put("link", link);
            // Date and summary each fall back through RSS then Atom element names; a posting with
            // none of them gets an empty string, which parseDate later turns into 0.
            String date = child(e, "pubDate");
            if (date.isEmpty()) date = child(e, "published");
            if (date.isEmpty()) date = child(e, "updated");
            row.put("published", date);
            String summary = child(e, "description");
            if (summary.isEmpty()) summary = child(e, "summary");
            if (summary.isEmpty()) summary = child(e, "content");
            // Summaries may hold HTML markup and are reduced to plain text through the web-content
            // plugin's helper.
            row.put("summary", WebContentPlugin.htmlToText(summary));
            out.add(row);
        }
        return out;
    }

    /**
     * Looks only at direct children, not deeper descendants, and returns the trimmed text of the
     * first match or an empty string, never null. The local-name comparison also lets a prefixed
     * element match when the parser reports a local name.
     */
    private static String child(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element c && (tag.equals(c.getTagName()) || tag.equals(c.getLocalName()))) {
                return c.getTextContent() == null ? "" : c.getTextContent().trim();
            }
        }
        return "";
    }

    /** Fetches a feed, following up to five redirects, each hop checked by the SSRF guard. */
    private byte[] fetch(String url) throws Exception {
        // Makes at most five requests: each redirect resolves the Location header against the
        // current URL, so relative locations work, and loops back to the guard. Four redirects are
        // followed, and a fifth ends in "too many redirects".
        for (int hop = 0; hop < 5; hop++) {
            HttpSsrfGuard.Decision d = HttpSsrfGuard.check(url);
            if (!d.ok()) throw new IllegalArgumentException("Refused by SSRF policy: " + d.reason());
            // Each request is sent through the client returned by the guard decision's pin method
            // for this URL, not through the plain client field.
            HttpResponse<byte[]> res = d.pin(client, URI.create(url)).send(HttpRequest.newBuilder().uri(URI.create(url)).timeout(PluginHttp.TIMEOUT)
                    .header("Accept", "application/rss+xml, application/atom+xml, application/xml, text/xml").GET().build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            var location = res.headers().firstValue("Location");
            if (res.statusCode() >= 300 && res.statusCode() < 400 && location.isPresent()) {
                url = URI.create(url).resolve(location.get()).toString();
                continue;
            }
            // A 3xx without a Location header falls through to here and is reported as an HTTP
            // error, like any 4xx or 5xx.
            if (res.statusCode() >= 300) throw new RuntimeException("HTTP " + res.statusCode());
            return res.body();
        }
        throw new RuntimeException("too many redirects");
    }

    /**
     * Reads the enclosing plugin's feeds and client, so it works only after initialize.
     */
    private final class ListNewJobsTool implements McpTool {
        @Override public String name() { return "rss-jobs.list_new_jobs"; }
        @Override public String description() {
            return "List postings from one feed (feedUrl) or the configured feeds, optionally only those "
                    + "published after sinceIso and whose title or summary contains one of the keywords.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("feedUrl", "string", "RSS/Atom feed URL (default: the configured feeds)", false),
                    new ParameterDef("sinceIso", "string", "Only postings published after this ISO-8601 time", false),
                    new ParameterDef("keywords", "string", "Comma-separated keywords; any one must match", false),
                    new ParameterDef("limit", "number", "Max results (default 50, max 200)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String single = PluginHttp.str(params, "feedUrl");
            // A feedUrl argument replaces the configured feeds entirely rather than adding to
            // them.
            List<String> targets = single.isEmpty() ? feeds : List.of(single);
            if (targets.isEmpty()) return ToolResult.fail("No feedUrl supplied and no default feeds configured");
            // An absent or unparseable sinceIso gives 0, which turns the since filter off.
            long since = parseDate(PluginHttp.str(params, "sinceIso"));
            List<String> keywords = new ArrayList<>();
            for (String k : PluginHttp.str(params, "keywords").split(",")) {
                if (!k.isBlank()) keywords.add(k.trim().toLowerCase(Locale.ROOT));
            }
            // The limit defaults to 50, non-positive values reset to 50 and larger ones are capped
            // at 200; for example 500 becomes 200 and -3 becomes 50.
            int limit = PluginHttp.intParam(params, "limit", 50);
            if (limit <= 0) limit = 50;
            limit = Math.min(limit, 200);
            List<Map<String, Object>> jobs = new ArrayList<>();
            List<String> errors = new ArrayList<>();
            for (String feed : targets) {
                // Once the limit is reached, remaining feeds are not fetched at all.
                if (jobs.size() >= limit) break;
                try {
                    for (Map<String, Object> row : parseFeed(fetch(feed))) {
                        long published = parseDate(String.valueOf(row.get("published")));
                        // A posting is dropped only when both dates parse and it is not strictly
                        // newer than since; undated postings always pass.
                        if (since > 0 && published > 0 && published <= since) continue;
                        if (!keywords.isEmpty()) {
                            // Keywords match case-insensitively as substrings of title plus
                            // summary, and one hit is enough, so keywords "java, rust" keep a
                            // posting titled "Senior Rust Engineer".
                            String hay = (row.get("title") + " " + row.get("summary")).toLowerCase(Locale.ROOT);
                            if (keywords.stream().noneMatch(hay::contains)) continue;
                        }
                        row.put("feed", feed);
                        jobs.add(row);
                        if (jobs.size() >= limit) break;
                    }
                } catch (Exception e) {
                    // A failing feed only adds a "url: message" entry; postings gathered from
                    // other feeds are still returned.
                    errors.add(feed + ": " + e.getMessage());
                }
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("count", jobs.size());
            // Lists every target, including feeds that failed or were skipped after the limit was
            // hit.
            out.put("feeds_queried", targets);
            out.put("jobs", jobs);
            // The errors key is present only when at least one feed failed.
            if (!errors.isEmpty()) out.put("errors", errors);
            return PluginHttp.okJson(out);
        }
    }
}
