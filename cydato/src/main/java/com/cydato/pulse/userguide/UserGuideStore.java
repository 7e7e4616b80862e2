package com.cydato.pulse.userguide;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locale-negotiated content loader for the in-app user-guide.
 *
 * <p>The guide lives as markdown under
 * {@code user-guide/<locale>/<section-id>.md} on the classpath, with
 * one {@code _index.json} at the root listing every section with its
 * display order and icon. The store caches markdown bodies on first
 * read so the loader does no IO for them once warm.
 *
 * <p>Locale resolution is explicit fallback:
 * <ol>
 *   <li>The language part of the requested locale, e.g. {@code pt}
 *       for {@code pt-BR}.</li>
 *   <li>English ({@code en}).</li>
 * </ol>
 */
public final class UserGuideStore {

    private static final Logger log = LoggerFactory.getLogger(UserGuideStore.class);

    /** Master index — one resource per locale would be redundant; the index itself is locale-neutral. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String INDEX_RESOURCE = "user-guide/_index.json";

    /** Default fallback locale. */
    private static final String FALLBACK_LOCALE = "en";

    /**
     * Matches a markdown H1 line; section titles are taken from the
     * first line of the (possibly fallback) body. Parsed lazily and
     * cached.
     */
    private static final Pattern H1_LINE = Pattern.compile("^\\s*#\\s+(.+?)\\s*$");

    private final ClassLoader loader;
    private final List<SectionMeta> sections;
    private final List<String> supportedLocales;
    private final Map<String, String> contentCache = new ConcurrentHashMap<>();
    private final Map<String, String> titleCache = new ConcurrentHashMap<>();

    public UserGuideStore() {
        this(Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader()
                : UserGuideStore.class.getClassLoader());
    }

    /** Test-friendly constructor — caller picks the classloader to read from. */
    UserGuideStore(ClassLoader loader) {
        this.loader = Objects.requireNonNull(loader, "loader");
        final GuideIndex index = loadIndex();
        this.sections = index.sections;
        this.supportedLocales = index.supportedLocales;
    }

    public record SectionMeta(String id, int order, String icon) {}

    /**
     * Localised TOC entry — title resolved against the requested
     * locale with the standard fallback chain applied.
     */
    public record LocalisedTocEntry(String id, int order, String icon, String title, String resolvedLocale) {}

    /** Return the localised TOC. Each entry carries the locale that produced its title. */
    public List<LocalisedTocEntry> getToc(String locale) {
        final String lang = normaliseLocale(locale);
        final ArrayList<LocalisedTocEntry> out = new ArrayList<>(sections.size());
        for (SectionMeta meta : sections) {
            final String title = resolveTitle(lang, meta.id());
            final String resolved = contentCache.containsKey(lang + "/" + meta.id()) ? lang : FALLBACK_LOCALE;
            out.add(new LocalisedTocEntry(meta.id(), meta.order(), meta.icon(), title, resolved));
        }
        out.sort((a, b) -> Integer.compare(a.order(), b.order()));
        return out;
    }

    /**
     * Resolve a section body. Empty {@link Optional} when the id is
     * unknown. Falls back through the locale chain when the requested
     * translation hasn't been authored yet.
     */
    public Optional<String> getSection(String locale, String sectionId) {
        if (sectionId == null || sectionId.isBlank()) return Optional.empty();
        if (!isKnownSection(sectionId)) return Optional.empty();
        final String lang = normaliseLocale(locale);
        final String body = loadOrFallback(lang, sectionId);
        return body == null ? Optional.empty() : Optional.of(body);
    }

    public boolean isKnownSection(String sectionId) {
        if (sectionId == null) return false;
        for (SectionMeta s : sections) {
            if (s.id().equals(sectionId)) return true;
        }
        return false;
    }

    public List<String> getSectionIds() {
        final ArrayList<String> out = new ArrayList<>(sections.size());
        for (SectionMeta s : sections) out.add(s.id());
        return out;
    }

    public List<String> getSupportedLocales() {
        return List.copyOf(supportedLocales);
    }

    /**
     * Lightweight case-insensitive string search across every section
     * body in the requested locale (with fallback). Returns at most
     * {@code limit} hits, with the limit clamped to 1..10 to keep the
     * cost bounded.
     *
     * <p>Returns one {@link SearchHit} per matching section with a
     * snippet around the first occurrence.
     */
    public List<SearchHit> search(String query, String locale, int limit) {
        if (query == null || query.isBlank()) return List.of();
        final Pattern needle = Pattern.compile(Pattern.quote(query.strip()),
                Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        final String lang = normaliseLocale(locale);
        final int cap = Math.max(1, Math.min(limit, 10));
        final ArrayList<SearchHit> hits = new ArrayList<>();
        for (SectionMeta meta : sections) {
            final String body = loadOrFallback(lang, meta.id());
            if (body == null) continue;
            final Matcher found = needle.matcher(body);
            if (!found.find()) continue;
            final int idx = found.start();
            final String title = resolveTitle(lang, meta.id());
            final int start = Math.max(0, idx - 80);
            final int end = Math.min(body.length(), found.end() + 160);
            String snippet = body.substring(start, end).replaceAll("\\s+", " ").strip();
            if (start > 0) snippet = "…" + snippet;
            if (end < body.length()) snippet = snippet + "…";
            final String resolved = contentCache.containsKey(lang + "/" + meta.id()) ? lang : FALLBACK_LOCALE;
            hits.add(new SearchHit(meta.id(), title, snippet, resolved));
            if (hits.size() >= cap) break;
        }
        return hits;
    }

    public record SearchHit(String sectionId, String title, String snippet, String locale) {}

    // ── internals ──

    private GuideIndex loadIndex() {
        try (InputStream in = loader.getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                log.warn("user-guide: {} missing from classpath, the guide will be empty", INDEX_RESOURCE);
                return new GuideIndex(List.of(), List.of(FALLBACK_LOCALE));
            }
            final Map<String, Object> root = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            @SuppressWarnings("unchecked")
            final List<Map<String, Object>> rawSections =
                    (List<Map<String, Object>>) root.getOrDefault("sections", List.of());
            final ArrayList<SectionMeta> parsed = new ArrayList<>(rawSections.size());
            for (Map<String, Object> s : rawSections) {
                final String id = String.valueOf(s.getOrDefault("id", ""));
                if (id.isBlank()) continue;
                final int order = s.get("order") instanceof Number n ? n.intValue() : Integer.MAX_VALUE;
                final String icon = s.get("icon") instanceof String i ? i : "";
                parsed.add(new SectionMeta(id, order, icon));
            }
            @SuppressWarnings("unchecked")
            final List<String> locales = (List<String>) root.getOrDefault("supportedLocales", List.of(FALLBACK_LOCALE));
            return new GuideIndex(List.copyOf(parsed), List.copyOf(locales));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + INDEX_RESOURCE, e);
        }
    }

    private String loadOrFallback(String lang, String sectionId) {
        final String localeKey = lang + "/" + sectionId;
        final String cached = contentCache.get(localeKey);
        if (cached != null) return cached;
        final String content = readMarkdown(lang, sectionId);
        if (content != null) {
            contentCache.put(localeKey, content);
            return content;
        }
        if (FALLBACK_LOCALE.equals(lang)) return null;
        final String enKey = FALLBACK_LOCALE + "/" + sectionId;
        final String enCached = contentCache.get(enKey);
        if (enCached != null) return enCached;
        final String enContent = readMarkdown(FALLBACK_LOCALE, sectionId);
        if (enContent != null) contentCache.put(enKey, enContent);
        return enContent;
    }

    private String readMarkdown(String lang, String sectionId) {
        final String path = "user-guide/" + lang + "/" + sectionId + ".md";
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return null;
            final byte[] bytes = in.readAllBytes();
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.debug("user-guide: failed to read {}", path, e);
            return null;
        }
    }

    private String resolveTitle(String lang, String sectionId) {
        final String key = lang + "/" + sectionId;
        final String cached = titleCache.get(key);
        if (cached != null) return cached;
        final String body = loadOrFallback(lang, sectionId);
        if (body == null) return sectionId;
        // Scan the first few lines for an H1 — the first non-blank
        // line wins. Markdown H1s look like ``# Title``.
        for (String line : body.split("\\r?\\n", 50)) {
            final String trimmed = line.strip();
            if (trimmed.isEmpty()) continue;
            final Matcher m = H1_LINE.matcher(trimmed);
            if (m.matches()) {
                final String title = m.group(1).replaceAll("\\s+#+\\s*$", "").strip();
                if (!title.isEmpty()) {
                    titleCache.put(key, title);
                    return title;
                }
            }
            // First non-blank line is not an H1 — stop scanning so we
            // don't accidentally pick up a heading further down.
            break;
        }
        return sectionId;
    }

    /**
     * Normalise a raw locale tag (e.g. {@code pt-BR} or {@code pt_BR})
     * into its lowercase language part (e.g. {@code pt}). A null or
     * blank tag yields English.
     */
    public static String normaliseLocale(String locale) {
        if (locale == null || locale.isBlank()) return FALLBACK_LOCALE;
        String trimmed = locale.trim();
        int dash = trimmed.indexOf('-');
        if (dash > 0) trimmed = trimmed.substring(0, dash);
        int us = trimmed.indexOf('_');
        if (us > 0) trimmed = trimmed.substring(0, us);
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * A context block for the assistant listing the localised
     * sections and the tool names used to fetch and search them.
     */
    public Map<String, Object> buildAssistantContext(String locale) {
        final List<LocalisedTocEntry> toc = getToc(locale);
        final ArrayList<Map<String, Object>> entries = new ArrayList<>(toc.size());
        for (LocalisedTocEntry t : toc) {
            entries.add(new LinkedHashMap<>(Map.of(
                    "id", t.id(),
                    "title", t.title(),
                    "locale", t.resolvedLocale())));
        }
        return Map.of("sections", entries, "fetch_tool", "user_guide_get_section", "search_tool", "user_guide_search");
    }

    private record GuideIndex(List<SectionMeta> sections, List<String> supportedLocales) {}
}
