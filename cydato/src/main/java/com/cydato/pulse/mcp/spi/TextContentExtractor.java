package com.cydato.pulse.mcp.spi;

import com.cydato.pulse.mcp.HttpSsrfGuard;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extracts the text of plain-text documents (text, Markdown, CSV, JSON, XML, HTML) from files
 * saved under an uploads directory, or from a URL. HTML is reduced to its visible text. Binary
 * formats are refused, so the caller reports them as not extractable.
 */
public final class TextContentExtractor implements ContentExtractor {

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();

    private final Path baseDir;

    /** @param baseDir directory that relative file paths (such as upload ids) resolve against */
    public TextContentExtractor(Path baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public Map<String, Object> extractFromFile(String filePath, String fileName, String mediaType) throws Exception {
        String type = mediaType == null ? "" : mediaType.toLowerCase(Locale.ROOT);
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
        if (!isText(type, name)) {
            throw new IllegalArgumentException("unsupported media type '" + mediaType + "' (only text formats)");
        }
        Path root = baseDir.toAbsolutePath().normalize();
        Path target = root.resolve(filePath).normalize();
        if (!target.startsWith(root)) {
            throw new IllegalArgumentException("file path outside the uploads directory");
        }
        String raw = Files.readString(target, StandardCharsets.UTF_8);
        boolean html = type.contains("html") || name.endsWith(".html") || name.endsWith(".htm");
        return envelope(html ? htmlToText(raw) : raw, html ? "html" : "text", html ? htmlTitle(raw) : fileName);
    }

    @Override
    public Map<String, Object> extractFromUrl(String url) throws Exception {
        URI target = URI.create(url);
        HttpResponse<String> res;
        // Up to five redirects, the NORMAL policy's limit, followed by hand so every hop passes the SSRF guard.
        for (int hop = 0; ; hop++) {
            HttpSsrfGuard.Decision d = HttpSsrfGuard.check(target.toString());
            if (!d.ok()) throw new IllegalArgumentException("Refused by SSRF policy: " + d.reason());
            res = d.pin(HTTP, target).send(HttpRequest.newBuilder(target)
                    .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
            String location = res.headers().firstValue("Location").orElse("");
            if (res.statusCode() / 100 != 3 || location.isBlank() || hop == 5) break;
            target = target.resolve(location);
        }
        if (res.statusCode() / 100 != 2) {
            throw new IllegalStateException("HTTP " + res.statusCode() + " from " + url);
        }
        String type = res.headers().firstValue("Content-Type").orElse("text/html");
        boolean html = type.contains("html");
        return envelope(html ? htmlToText(res.body()) : res.body(), "url", html ? htmlTitle(res.body()) : url);
    }

    private static boolean isText(String type, String name) {
        return type.startsWith("text/") || type.contains("json") || type.contains("xml") || type.contains("csv")
                || name.matches(".*\\.(txt|md|markdown|csv|json|xml|html?|log|ya?ml)$");
    }

    private static Map<String, Object> envelope(String content, String sourceType, String title) {
        String text = content.strip();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("content", text);
        out.put("wordCount", text.isEmpty() ? 0 : text.split("\\s+").length);
        out.put("sourceType", sourceType);
        out.put("title", title);
        out.put("metadata", Map.of());
        return out;
    }

    private static String htmlTitle(String html) {
        var m = java.util.regex.Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        return m.find() ? m.group(1).strip() : null;
    }

    private static String htmlToText(String html) {
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ")
                .replaceAll("\\n\\s*\\n+", "\n\n");
    }
}
