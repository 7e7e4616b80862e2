package com.cydato.pulse.developerhub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the bundled Developer Hub docs from the classpath.
 *
 * <p><strong>Storage shape</strong>: each section lives in its own markdown
 * file under {@code developer-hub/}, plus an {@code _index.json} manifest
 * that declares the table of contents (id, order, icon, category). These
 * are static classpath resources, not database content.
 *
 * <h2>_index.json shape</h2>
 * <pre>
 * {
 *   "sections": [
 *     { "id": "getting-started", "order": 1, "icon": "rocket", "category": "Start Here" },
 *     { "id": "architecture",    "order": 2, "icon": "code",   "category": "Concepts" },
 *     …
 *   ]
 * }
 * </pre>
 *
 * <p>If the manifest is missing, the store is empty. Each {@code id} must
 * match {@code [a-z0-9][a-z0-9-]*} and be declared in the manifest; any
 * other id is rejected at lookup, so it can never escape the resource
 * directory.
 *
 * <p><strong>Title resolution</strong>: each section's display title is
 * the {@code # H1} on the first non-blank line of its body; otherwise the
 * section id is used. The TOC response always carries the resolved title.
 */
public final class DeveloperHubStore {

    private static final Logger log = LoggerFactory.getLogger(DeveloperHubStore.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Index manifest path — the source of truth for TOC, order, icons. */
    private static final String INDEX_RESOURCE = "developer-hub/_index.json";

    /** First ATX H1 line (allows leading whitespace + trailing whitespace). */
    private static final Pattern H1_LINE = Pattern.compile("^\\s*#\\s+(.+?)\\s*$");

    /** Identifiers match this kebab-case grammar. Enforced on lookup. */
    private static final Pattern VALID_SECTION_ID = Pattern.compile("[a-z0-9][a-z0-9-]*");

    /** Section metadata as declared by the index manifest. */
    public record SectionMeta(String id, int order, String icon, String category) {}

    /**
     * What the TOC endpoint returns. Includes the resolved H1 {@code title}
     * so the UI can render the sidebar without a second round-trip per
     * section.
     */
    public record TocEntry(String id, int order, String icon, String category, String title) {}

    /** Section list from {@code _index.json}, in manifest order. */
    private final List<SectionMeta> sections;

    /** Resource classloader. */
    private final ClassLoader loader;

    /** Per-section content cache. */
    private final ConcurrentHashMap<String, String> contentCache = new ConcurrentHashMap<>();
    /** Per-section title cache. */
    private final ConcurrentHashMap<String, String> titleCache = new ConcurrentHashMap<>();

    /** Creates a store backed by the context classloader, or this class's loader when there is none. */
    public DeveloperHubStore() {
        // The thread's context loader wins when one is set. Threads without one fall back to the
        // loader that defined this class.
        this(Thread.currentThread().getContextClassLoader() != null
            ? Thread.currentThread().getContextClassLoader()
            : DeveloperHubStore.class.getClassLoader());
    }

    /** Creates a store backed by the given resource {@code loader}. */
    DeveloperHubStore(ClassLoader loader) {
        // The loader must be assigned before loadIndex, which reads the manifest through it. A
        // missing manifest gives an empty store, but an unreadable or malformed one makes this
        // constructor throw IllegalStateException.
        this.loader = Objects.requireNonNull(loader, "loader");
        this.sections = loadIndex();
    }

    /** {@code true} if the section id is well-formed and declared in {@code _index.json}. */
    public boolean isKnownSection(String sectionId) {
        // The pattern must match the whole id, so null, "A", "-x" and "../x" are rejected before
        // the manifest is scanned. getSection relies on this check before a resource path is built
        // from the id.
        if (sectionId == null || !VALID_SECTION_ID.matcher(sectionId).matches()) {
            return false;
        }
        for (SectionMeta s : sections) {
            if (s.id().equals(sectionId)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the section ids in manifest order. */
    public List<String> getSectionIds() {
        ArrayList<String> out = new ArrayList<>(sections.size());
        for (SectionMeta s : sections) {
            out.add(s.id());
        }
        return out;
    }

    /**
     * Returns the UI-shaped table of contents — every section's order,
     * icon, category, and resolved H1 title, sorted by order.
     */
    public List<TocEntry> getToc() {
        ArrayList<TocEntry> out = new ArrayList<>(sections.size());
        for (SectionMeta meta : sections) {
            out.add(new TocEntry(meta.id(), meta.order(), meta.icon(), meta.category(), resolveTitle(meta.id())));
        }
        // Integer.compare cannot overflow when an order is Integer.MAX_VALUE, as subtraction
        // could. List.sort is stable, so entries with equal orders keep their manifest order.
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return out;
    }

    /**
     * Returns the raw markdown body for {@code sectionId}, or
     * {@link Optional#empty()} when the id is not declared in the index
     * OR the backing file is missing or unreadable.
     */
    public Optional<String> getSection(String sectionId) {
        if (!isKnownSection(sectionId)) {
            return Optional.empty();
        }
        String body = readMarkdown(sectionId);
        return body == null ? Optional.empty() : Optional.of(body);
    }

    // ── internals ──────────────────────────────────────────────────────

    /**
     * Reads + parses the {@code _index.json} manifest. Returns an empty
     * list (and a WARN log) if the file is missing; a read failure is
     * rethrown as {@link IllegalStateException}.
     */
    @SuppressWarnings("unchecked")
    private List<SectionMeta> loadIndex() {
        try (InputStream in = loader.getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                log.warn("developer-hub: {} missing from classpath, the Hub will be empty", INDEX_RESOURCE);
                return List.of();
            }
            // Jackson's parse errors are IOExceptions too, so malformed JSON also ends in the
            // IllegalStateException below.
            Map<String, Object> root = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            // A manifest without "sections" yields an empty store. Each listed entry must be a
            // JSON object.
            Object raw = root.getOrDefault("sections", List.of());
            List<Map<String, Object>> rawSections = (List<Map<String, Object>>) raw;
            ArrayList<SectionMeta> parsed = new ArrayList<>(rawSections.size());
            for (Map<String, Object> s : rawSections) {
                // Entries without an id are skipped silently. Ids are not checked against
                // VALID_SECTION_ID here, and duplicate ids are kept.
                String id = String.valueOf(s.getOrDefault("id", ""));
                if (id.isBlank()) {
                    continue;
                }
                // A missing or non-numeric order becomes Integer.MAX_VALUE, so that entry sorts
                // last. Fractional values are truncated, so 2.9 becomes 2.
                int order = (s.get("order") instanceof Number n) ? n.intValue() : Integer.MAX_VALUE;
                String icon = (s.get("icon") instanceof String i) ? i : "";
                String category = (s.get("category") instanceof String c) ? c : "";
                parsed.add(new SectionMeta(id, order, icon, category));
            }
            // The copy is immutable, so the section list never changes after construction.
            return List.copyOf(parsed);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + INDEX_RESOURCE, e);
        }
    }

    /**
     * Reads the per-section markdown file off the classpath. Returns
     * {@code null} if the file is missing or cannot be read.
     */
    private String readMarkdown(String sectionId) {
        // Only successful reads are cached, so a missing or unreadable file is retried on every
        // call. Two threads missing at once may both read the file; the later put stores the same
        // text.
        String cached = contentCache.get(sectionId);
        if (cached != null) {
            return cached;
        }
        String path = "developer-hub/" + sectionId + ".md";
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            // Bytes are decoded as UTF-8 whatever the platform default is.
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            contentCache.put(sectionId, content);
            return content;
        } catch (IOException e) {
            log.debug("developer-hub: failed to read {}", path, e);
            return null;
        }
    }

    /**
     * Resolves the display title from the first non-blank line of the
     * section body when it is a {@code # H1}. Trailing {@code ATX} hashes
     * ({@code # Foo ##}) are stripped; if the first non-blank line is
     * not an H1, the section id is used as a safe fallback so a
     * malformed page still surfaces in the sidebar.
     */
    private String resolveTitle(String sectionId) {
        // Only a real H1 title is cached. The id fallback is recomputed on every call, which stays
        // cheap once the body is cached.
        String cached = titleCache.get(sectionId);
        if (cached != null) {
            return cached;
        }
        String body = readMarkdown(sectionId);
        if (body == null) {
            return sectionId;
        }
        // This handles both \n and \r\n. Only the first non-blank line is examined. The limit of
        // 50 caps the pieces produced, with the last piece holding all remaining text.
        for (String line : body.split("\\r?\\n", 50)) {
            String trimmed = line.strip();
            if (trimmed.isEmpty()) {
                continue;
            }
            // A single '#' followed by whitespace is required. "#Title" and "## Sub" do not match,
            // so H2 headings and bare hashes fall back to the id.
            Matcher m = H1_LINE.matcher(trimmed);
            if (m.matches()) {
                // Closing hashes are removed only when whitespace precedes them: "# Foo ##" gives
                // "Foo", while "# C#" keeps "C#". If nothing is left, the id is used.
                String title = m.group(1).replaceAll("\\s+#+\\s*$", "").strip();
                if (!title.isEmpty()) {
                    titleCache.put(sectionId, title);
                    return title;
                }
            }
            // A non-blank first line that is not an H1 ends the scan, so later headings are never
            // used.
            break;
        }
        return sectionId;
    }
}
