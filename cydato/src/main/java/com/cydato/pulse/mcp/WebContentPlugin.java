/*
 * Fetches one http or https page for an agent and reduces it to a title and plain text. The tool
 * follows redirects itself, up to five requests, and runs HttpSsrfGuard on each URL before sending
 * it, because the client is built never to follow them. HTML responses go through htmlToText, a
 * chain of regex passes, while other content is returned unchanged. The text is then cut to a
 * caller-chosen limit, with a flag saying whether anything was cut.
 */
package com.cydato.pulse.mcp;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web content fetcher — downloads a public web page and returns its title and readable text
 * (scripts, styles and markup removed). No credentials. Every URL passes the
 * {@link HttpSsrfGuard} first.
 */
public final class WebContentPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(WebContentPlugin.class);
    private static final int DEFAULT_MAX_CHARS = 20_000;
    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    /**
     * The backreference makes the closing tag match the opening one, so a whole script, style,
     * noscript, svg or head element goes with its contents; HTML comments are dropped as well.
     */
    private static final Pattern DROP = Pattern.compile("(?is)<(script|style|noscript|svg|head)\\b[^>]*>.*?</\\1>|<!--.*?-->");
    /**
     * Line breaks and the closing tags of block elements mark where the plain text should break
     * its lines.
     */
    private static final Pattern BLOCK = Pattern.compile("(?i)<(br|/p|/div|/li|/h[1-6]|/tr|/section|/article)[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private HttpClient client;

    @Override public String pluginId()    { return "web-content"; }
    @Override public String displayName() { return "Web Content"; }
    @Override public String description() {
        return "Fetch a web page and return its title and readable text for an agent to read or summarise.";
    }
    @Override public boolean isConnected() { return client != null; }
    @Override public List<ConfigField> getConfigFields() { return List.of(); }

    @Override
    public void initialize(Map<String, String> config) {
        this.client = HttpClient.newBuilder().connectTimeout(PluginHttp.TIMEOUT)
                .followRedirects(HttpClient.Redirect.NEVER).build();
        log.info("Web content plugin initialized");
    }

    @Override public List<McpTool> getTools() { return List.of(new FetchTool()); }

    @Override
    public void shutdown() {
        client = null;
        log.info("Web content plugin shut down");
    }

    /** Readable text of an HTML document: blocks become line breaks, entities decoded, blank runs collapsed. */
    static String htmlToText(String html) {
        // Whole elements must be removed before TAG strips the markup, or script and style bodies
        // would survive as text.
        String s = DROP.matcher(html).replaceAll(" ");
        s = BLOCK.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll(" ");
        // &amp; is decoded last so an escaped entity like '&amp;lt;' ends as the literal '&lt;'
        // rather than '<'.
        s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
        // Runs of horizontal whitespace become one space, then each newline together with the
        // spaces and newlines after it becomes one newline, e.g. 'a \n \n b' gives 'a\nb'.
        s = s.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\\n[ \\n]*", "\n");
        return s.trim();
    }

    private final class FetchTool implements McpTool {
        @Override public String name() { return "web-content.fetch"; }
        @Override public String description() {
            return "Fetch a web page (http/https). Returns {url, status, contentType, title, text, truncated}; "
                    + "HTML is reduced to readable text, other text types are returned as is.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("url", "string", "Page URL", true),
                    new ParameterDef("max_chars", "integer", "Cap on the returned text (default 20000)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String url = PluginHttp.str(params, "url");
            // The limit never drops below 100, so a max_chars of 10 is treated as 100.
            int maxChars = Math.max(100, PluginHttp.intParam(params, "max_chars", DEFAULT_MAX_CHARS));
            try {
                HttpResponse<String> res = null;
                // Redirects are followed by hand so every hop passes the SSRF guard.
                for (int hop = 0; hop < 5; hop++) {
                    HttpSsrfGuard.Decision d = HttpSsrfGuard.check(url);
                    if (!d.ok()) return ToolResult.fail("Refused by SSRF policy: " + d.reason());
                    res = d.pin(client, URI.create(url)).send(HttpRequest.newBuilder().uri(URI.create(url)).timeout(PluginHttp.TIMEOUT)
                            .header("User-Agent", "Pulse-WebContent/1.0")
                            .header("Accept", "text/html,text/plain;q=0.9,*/*;q=0.5").GET().build(),
                            HttpResponse.BodyHandlers.ofString());
                    int sc = res.statusCode();
                    // Stops on any non-3xx status, or on a 3xx without Location, which is then
                    // handled as an ordinary response.
                    if (sc < 300 || sc >= 400 || res.headers().firstValue("Location").isEmpty()) break;
                    url = URI.create(url).resolve(res.headers().firstValue("Location").get()).toString();
                }
                // A redirect still held here means all five requests were redirects, and url
                // already names the next, unfetched target.
                if (res.statusCode() >= 300 && res.statusCode() < 400
                        && res.headers().firstValue("Location").isPresent()) {
                    return ToolResult.fail("Too many redirects fetching " + url);
                }
                if (res.statusCode() >= 400) {
                    return ToolResult.fail("HTTP " + res.statusCode() + " fetching " + url);
                }
                String type = res.headers().firstValue("Content-Type").orElse("");
                String body = res.body() == null ? "" : res.body();
                // When there is no Content-Type header, a body whose first non-blank character is
                // '<' is treated as HTML.
                boolean html = type.contains("html") || (type.isEmpty() && body.stripLeading().startsWith("<"));
                String title = "";
                if (html) {
                    Matcher m = TITLE.matcher(body);
                    // Only the first title element is used, and it goes through htmlToText to
                    // decode entities and collapse spacing.
                    if (m.find()) title = htmlToText(m.group(1));
                }
                String text = html ? htmlToText(body) : body;
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("url", url);
                out.put("status", res.statusCode());
                out.put("contentType", type);
                out.put("title", title);
                // The flag compares the full text length, so it is true exactly when the substring
                // below cuts something off.
                out.put("truncated", text.length() > maxChars);
                out.put("text", text.length() > maxChars ? text.substring(0, maxChars) : text);
                return PluginHttp.okJson(out);
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
