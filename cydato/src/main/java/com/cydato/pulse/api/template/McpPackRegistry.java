package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory registry of {@link McpPack} entries loaded from the
 * classpath. Bundled pack definitions live one per JSON file under
 * {@code mcp-packs/}; the {@code index.json} file lists
 * the pack IDs to load, which fixes the iteration order.
 *
 * <p>The registry is immutable after construction — all packs are loaded
 * in the constructor and exposed as unmodifiable collections. A
 * malformed pack fails construction rather than being silently dropped.</p>
 *
 * <p>A package-private constructor accepts an explicit list of
 * {@link McpPack} values instead of reading the classpath.</p>
 */
public final class McpPackRegistry {
    private static final Logger log = LoggerFactory.getLogger(McpPackRegistry.class);

    private static final String BASE_PATH = "mcp-packs/";
    private static final String INDEX_RESOURCE = BASE_PATH + "index.json";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<McpPack> packs;
    private final Map<String, McpPack> byId;

    /**
     * Loads the bundled pack JSONs from the
     * classpath according to {@code mcp-packs/index.json}.
     */
    public McpPackRegistry() {
        List<String> ids = loadIndex();
        List<McpPack> loaded = new ArrayList<>(ids.size());
        Map<String, McpPack> map = new LinkedHashMap<>(ids.size());

        for (String id : ids) {
            McpPack pack = loadPack(id);
            // Each pack's own id must equal its index entry, which is also its file name. This
            // keeps findById consistent with where the pack was loaded from.
            if (!id.equals(pack.id())) {
                throw new IllegalStateException(
                        "MCP pack id '" + pack.id() + "' does not match its file name '" + id + "'");
            }
            // A repeated id in index.json fails construction instead of letting the later file
            // replace the earlier one.
            if (map.put(id, pack) != null) {
                throw new IllegalStateException("Duplicate MCP pack id in index.json: " + id);
            }
            loaded.add(pack);
        }
        // The unmodifiable views wrap local collections that nothing else references, so the
        // registry cannot change after construction.
        this.packs = Collections.unmodifiableList(loaded);
        this.byId = Collections.unmodifiableMap(map);
        log.info("Loaded {} MCP packs from classpath", loaded.size());
    }

    /**
     * Seeds the registry with a pre-built list of
     * packs, bypassing the classpath JSON loader.
     *
     * @param seedPacks explicit pack list; must not contain duplicate ids
     * @throws IllegalArgumentException if a pack is null, has a blank id, or
     *         a duplicate id is present
     */
    McpPackRegistry(List<McpPack> seedPacks) {
        Objects.requireNonNull(seedPacks, "seedPacks");
        Map<String, McpPack> map = new LinkedHashMap<>(seedPacks.size());
        List<McpPack> loaded = new ArrayList<>(seedPacks.size());
        for (McpPack pack : seedPacks) {
            // Seeded packs only need a non-blank id, since there is no file name to check them
            // against.
            if (pack == null || pack.id() == null || pack.id().isBlank()) {
                throw new IllegalArgumentException("seed packs must have a non-blank id");
            }
            if (map.put(pack.id(), pack) != null) {
                throw new IllegalArgumentException(
                        "duplicate pack id in seed list: " + pack.id());
            }
            loaded.add(pack);
        }
        this.packs = Collections.unmodifiableList(loaded);
        this.byId = Collections.unmodifiableMap(map);
    }

    /** Every pack the registry knows about, in load order. */
    public List<McpPack> all() {
        return packs;
    }

    /** Lookup a pack by id, or empty if unknown. */
    public Optional<McpPack> findById(String id) {
        // A null id returns empty instead of reaching the map lookup.
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(byId.get(id));
    }

    /**
     * Return the first pack whose {@code industries[]} contains the given
     * industry token (case-insensitive). Empty when no pack matches.
     */
    public Optional<McpPack> suggestForIndustry(String industry) {
        if (industry == null || industry.isBlank()) {
            return Optional.empty();
        }
        // The input is not trimmed, so " retail" does not match "retail". Null industry entries
        // are skipped.
        Predicate<String> matches = s ->
                s != null && s.equalsIgnoreCase(industry);
        // Packs are scanned in index order, so the earliest matching pack wins.
        return packs.stream()
                .filter(p -> p.industries() != null && p.industries().stream().anyMatch(matches))
                .findFirst();
    }

    /**
     * Default content feeds for a given pack id. Returns an
     * empty list for unknown ids or packs without feeds.
     */
    public List<McpPack.DefaultContentFeed> defaultContentFeedsFor(String packId) {
        // A pack whose feeds field is absent from the JSON deserialises with null; this maps it to
        // an empty list.
        return findById(packId)
                .map(McpPack::defaultContentFeeds)
                .filter(Objects::nonNull)
                .orElse(List.of());
    }

    // ----- loader helpers -----

    private static List<String> loadIndex() {
        try (InputStream in = McpPackRegistry.class.getClassLoader()
                .getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("mcp-packs/index.json missing on classpath");
            }
            Map<String, Object> idx = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            Object raw = idx.get("packs");
            if (!(raw instanceof List)) {
                throw new IllegalStateException(
                        "mcp-packs/index.json must contain a 'packs' array of pack ids");
            }
            List<String> out = new ArrayList<>();
            for (Object o : (List<?>) raw) {
                // A null entry fails with a NullPointerException. Other values go through
                // String.valueOf, so the number 5 loads "mcp-packs/5.json".
                Objects.requireNonNull(o, "pack id in index.json must not be null");
                out.add(String.valueOf(o));
            }
            return out;
        } catch (IOException e) {
            // Read and parse failures both surface as IllegalStateException, failing registry
            // construction.
            throw new IllegalStateException("Failed to read mcp-packs/index.json", e);
        }
    }

    private static McpPack loadPack(String id) {
        String resource = BASE_PATH + id + ".json";
        try (InputStream in = McpPackRegistry.class.getClassLoader()
                .getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(
                        "MCP pack '" + id + "' listed in index.json but " + resource + " is missing on classpath");
            }
            // Any parse failure is rethrown below, so a malformed pack fails construction rather
            // than being dropped.
            return MAPPER.readValue(in, McpPack.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to parse MCP pack " + resource, e);
        }
    }
}
