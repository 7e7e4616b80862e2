package com.cydato.pulse.api.template;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight in-memory registry of pipeline templates packaged on the classpath.
 *
 * <p>Templates live as JSON files under {@code pipeline-templates/} in the
 * resources; an {@code index.json} file at {@code pipeline-templates/index.json}
 * declares the set of template files to load. The registry reads the index
 * and parses each referenced file via Jackson, exposing the raw map
 * representations.
 *
 * <p>The shape of template maps is whatever the JSON file declares — only
 * {@code id} and the optional {@code configFields} block are validated.
 *
 * <p>Templates are cached as an immutable {@link Snapshot}. Runtime additions
 * merge new entries into the snapshot under a write lock and atomically swap
 * it in via a {@code volatile} field, so concurrent readers always see either
 * the pre- or post-mutation view but never a half-built one.
 */
public final class PipelineTemplateRegistry {

    private static final Logger log = LoggerFactory.getLogger(PipelineTemplateRegistry.class);
    private static final String BASE_PATH = "pipeline-templates/";
    private static final String INDEX_RESOURCE = BASE_PATH + "index.json";
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    /** Pretty-printer for on-disk persistence of runtime-added user templates. */
    private static final ObjectMapper PRETTY_WRITER =
            new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Atomic snapshot of the registry state. Built on construction and
     * replaced (via the volatile {@code snapshot} field) whenever a template
     * is merged in.
     */
    private record Snapshot(
            List<Map<String, Object>> templates,
            Map<String, Map<String, Object>> byId) {
    }

    private volatile Snapshot snapshot;

    /**
     * Lock that serialises snapshot mutations so two concurrent additions
     * can't both observe the same pre-state and clobber each other on swap.
     * Reads remain lock-free.
     */
    private final Object writeLock = new Object();

    /**
     * If set via {@link #setUserTemplatesDirectory(Path)}, runtime-added and
     * pre-existing user templates are read from / persisted to this directory.
     * Otherwise {@link #add(Map)} is in-memory only.
     */
    private volatile Path userTemplatesDir;

    /**
     * IDs of user-authored templates (added via {@link #add(Map)} or loaded
     * from {@link #userTemplatesDir}), as opposed to the bundled classpath set.
     */
    private final Set<String> userTemplateIds =
            Collections.synchronizedSet(new LinkedHashSet<>());

    private PipelineTemplateRegistry(List<Map<String, Object>> templates) {
        // The volatile write publishes the first snapshot. Readers never see null.
        this.snapshot = freeze(templates);
    }

    /**
     * Build a fresh snapshot from the given mutable list. Each template map
     * is recursively wrapped in {@link Collections#unmodifiableMap} so
     * callers can't mutate registry-owned state, and each entry's
     * {@code id} indexes into {@code byId} for O(1) lookup.
     */
    private static Snapshot freeze(List<Map<String, Object>> templates) {
        // Templates without a String id stay in the list but cannot be found through byId. With
        // duplicate ids, both stay listed and the later one wins in the index.
        List<Map<String, Object>> copy = new ArrayList<>(templates.size());
        Map<String, Map<String, Object>> index = new LinkedHashMap<>();
        for (Map<String, Object> tpl : templates) {
            // Freezing copies each map, so later changes to the caller's maps do not reach the
            // registry.
            Map<String, Object> immutable = deepUnmodifiable(tpl);
            copy.add(immutable);
            Object id = immutable.get("id");
            if (id instanceof String s) {
                index.put(s, immutable);
            }
        }
        return new Snapshot(
                Collections.unmodifiableList(copy),
                Collections.unmodifiableMap(index));
    }

    /**
     * Lazy holder idiom — the classpath load is deferred until the first call
     * to {@link #getDefault()} and the JVM guarantees safe publication of
     * {@code INSTANCE}.
     */
    private static final class DefaultHolder {
        /**
         * Any IllegalStateException thrown by the load surfaces from the first getDefault() call,
         * wrapped by the JVM in ExceptionInInitializerError.
         */
        static final PipelineTemplateRegistry INSTANCE = loadFromClasspath();
    }

    /** Lazily-loaded default registry backed by the classpath resources. */
    public static PipelineTemplateRegistry getDefault() {
        return DefaultHolder.INSTANCE;
    }

    /**
     * Load all templates declared in {@code pipeline-templates/index.json}.
     * Throws {@link IllegalStateException} if the index is absent or any referenced file is missing.
     */
    public static PipelineTemplateRegistry loadFromClasspath() {
        return loadFromClasspath(PipelineTemplateRegistry.class.getClassLoader());
    }

    /**
     * Package-private seam: build a registry directly from an in-memory
     * list of template maps, bypassing the classpath resource lookup that
     * {@link #loadFromClasspath(ClassLoader)} performs.
     */
    static PipelineTemplateRegistry forTest(List<Map<String, Object>> templates) {
        return new PipelineTemplateRegistry(templates);
    }

    /** Load templates via an explicit class loader. */
    @SuppressWarnings("unchecked")
    public static PipelineTemplateRegistry loadFromClasspath(ClassLoader loader) {
        Objects.requireNonNull(loader, "loader");
        // Entries load in index order, and all() preserves that order. A stem listed twice is
        // loaded twice.
        List<String> ids = readIndex(loader);
        List<Map<String, Object>> templates = new ArrayList<>(ids.size());
        for (String stem : ids) {
            // One bad template file aborts the whole load; no partial registry is returned.
            templates.add(readTemplate(loader, stem));
        }
        log.info("Loaded {} pipeline template(s) from classpath", templates.size());
        return new PipelineTemplateRegistry(templates);
    }

    @SuppressWarnings("unchecked")
    private static List<String> readIndex(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing classpath resource: " + INDEX_RESOURCE);
            }
            Map<String, Object> root = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() { });
            Object list = root.get("templates");
            // The index must be a JSON object whose "templates" value is an array of non-blank
            // strings.
            if (!(list instanceof List<?> raw)) {
                throw new IllegalStateException(INDEX_RESOURCE + " is missing a 'templates' array");
            }
            List<String> ids = new ArrayList<>(raw.size());
            for (Object o : raw) {
                if (!(o instanceof String s) || s.isBlank()) {
                    throw new IllegalStateException(INDEX_RESOURCE + " contains a non-string or empty entry: " + o);
                }
                ids.add(s);
            }
            return ids;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + INDEX_RESOURCE, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readTemplate(ClassLoader loader, String stem) {
        // An index entry is a file stem: the entry "foo" resolves to pipeline-templates/foo.json.
        String resource = BASE_PATH + stem + ".json";
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Missing template resource: " + resource);
            }
            Map<String, Object> tpl = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() { });
            Object id = tpl.get("id");
            if (!(id instanceof String s) || s.isBlank()) {
                throw new IllegalStateException(resource + " is missing a non-empty 'id' field");
            }
            // A mismatch only logs a warning; the template is still indexed by its id, not by the
            // filename.
            if (!s.equals(stem)) {
                log.warn("Template {} has id '{}' that does not match filename stem '{}'", resource, s, stem);
            }
            // Only configFields is validated; everything else in the template passes through as
            // parsed.
            validateConfigFields(resource, tpl);
            return tpl;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + resource, e);
        }
    }

    /**
     * Validate the optional {@code configFields} block on a template.
     *
     * <p>Two invariants are enforced at load time:
     * <ol>
     *   <li>Each entry's {@code key} appears at most once in the block.</li>
     *   <li>If an entry declares a {@code conditional.field}, that field name
     *       must match the {@code key} of another entry in the same block.</li>
     * </ol>
     *
     * <p>Templates without a {@code configFields} block are accepted unchanged.
     */
    @SuppressWarnings("unchecked")
    private static void validateConfigFields(String resource, Map<String, Object> tpl) {
        // A missing block is accepted, but an explicit JSON null also reads as null here and is
        // accepted too.
        Object raw = tpl.get("configFields");
        if (raw == null) return;
        if (!(raw instanceof List<?> rawList)) {
            throw new IllegalStateException(resource + " has a 'configFields' entry that is not an array");
        }
        Set<String> keys = new LinkedHashSet<>();
        List<TemplateConfigField> fields = new ArrayList<>(rawList.size());
        for (int i = 0; i < rawList.size(); i++) {
            Object entry = rawList.get(i);
            if (!(entry instanceof Map<?, ?> m)) {
                throw new IllegalStateException(resource + " configFields[" + i + "] is not an object");
            }
            TemplateConfigField field;
            try {
                // fromMap's IllegalArgumentException is rethrown with the resource name and entry
                // index so the bad entry can be located.
                field = TemplateConfigField.fromMap((Map<String, Object>) m);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException(
                        resource + " configFields[" + i + "]: " + e.getMessage(), e);
            }
            if (!keys.add(field.key())) {
                throw new IllegalStateException(
                        resource + " configFields: duplicate key '" + field.key() + "'");
            }
            fields.add(field);
        }
        // This runs as a second pass because a conditional may reference a key declared later in
        // the block. It needs the full key set first.
        for (TemplateConfigField f : fields) {
            if (f.isConditional() && !keys.contains(f.conditional().field())) {
                throw new IllegalStateException(
                        resource + " configField '" + f.key() + "' has conditional.field '"
                                + f.conditional().field()
                                + "' that does not match any other configField key");
            }
        }
    }

    /** Unmodifiable view of all loaded templates. Each call re-reads the current {@link Snapshot}, so callers always see the latest mutation. */
    public List<Map<String, Object>> all() {
        // The returned list is fixed. A later add swaps in a new snapshot, so a list a caller
        // already holds will not show that addition.
        return snapshot.templates();
    }

    /** Returns the template map for {@code id}, or {@code null} if no template has that id. */
    public Map<String, Object> byId(String templateId) {
        if (templateId == null) return null;
        return snapshot.byId().get(templateId);
    }

    /**
     * Returns the {@code nodes} array of a template (a list of node-shaped
     * maps), or {@code null} if the template is unknown or has no
     * {@code nodes} list.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> nodesOf(String templateId) {
        Map<String, Object> tpl = byId(templateId);
        if (tpl == null) return null;
        Object nodes = tpl.get("nodes");
        // The cast is unchecked; elements are whatever the JSON held.
        if (nodes instanceof List) {
            return (List<Map<String, Object>>) nodes;
        }
        return null;
    }

    /**
     * Returns the structured config-fields block for a template.
     * Empty list when the template is unknown or has no config-fields block.
     * Each call re-reads the current {@link Snapshot}, so callers always
     * see the latest mutation.
     */
    public List<TemplateConfigField> configFieldsOf(String templateId) {
        Map<String, Object> tpl = byId(templateId);
        if (tpl == null) return List.of();
        Object raw = tpl.get("configFields");
        if (raw instanceof List<?> rawList) {
            List<TemplateConfigField> out = new ArrayList<>(rawList.size());
            for (Object entry : rawList) {
                // Non-map entries are skipped here, whereas the load-time validation rejects them.
                if (entry instanceof Map<?, ?> m) {
                    @SuppressWarnings("unchecked")
                    TemplateConfigField f = TemplateConfigField.fromMap((Map<String, Object>) m);
                    out.add(f);
                }
            }
            return List.copyOf(out);
        }
        return List.of();
    }

    /**
     * Returns the trimmed {@code mcpPack} identifier declared on the template,
     * if any. Empty Optional when the template is unknown or the field is
     * missing or blank.
     */
    public Optional<String> mcpPackOf(String templateId) {
        Map<String, Object> tpl = byId(templateId);
        if (tpl == null) return Optional.empty();
        Object raw = tpl.get("mcpPack");
        // Surrounding whitespace is trimmed, so "  pack " becomes "pack".
        if (raw instanceof String s && !s.isBlank()) {
            return Optional.of(s.trim());
        }
        return Optional.empty();
    }

    /**
     * Returns the trimmed {@code smartDefaultsProfile} identifier declared on
     * the template, if any. Empty Optional when the template is unknown or
     * the field is missing or blank.
     */
    public Optional<String> smartDefaultsProfileOf(String templateId) {
        Map<String, Object> tpl = byId(templateId);
        if (tpl == null) return Optional.empty();
        Object raw = tpl.get("smartDefaultsProfile");
        if (raw instanceof String s && !s.isBlank()) {
            return Optional.of(s.trim());
        }
        return Optional.empty();
    }

    /** Number of templates currently registered (bundled + runtime-added). */
    public int size() {
        return snapshot.templates().size();
    }

    /**
     * Returns {@code true} when the template was added at runtime via
     * {@link #add(Map)} or loaded from the user-templates directory configured
     * via {@link #setUserTemplatesDirectory(Path)}. Built-in classpath
     * templates and unknown ids return {@code false}.
     */
    public boolean isUserTemplate(String templateId) {
        return templateId != null && userTemplateIds.contains(templateId);
    }

    /**
     * Configure the registry to read from / persist to a directory of user
     * templates ({@code *.json} files). The directory is created if missing,
     * existing files in it are loaded immediately via
     * {@link #reloadUserTemplates()}, and subsequent {@link #add(Map)} calls
     * write a pretty-printed JSON file under this directory. Failures are
     * logged, not thrown.
     *
     * @param dir absolute or relative path; pass {@code null} to disable
     *            on-disk persistence (back to in-memory only).
     */
    public void setUserTemplatesDirectory(Path dir) {
        // The directory is recorded before it is created, so it stays configured even if creating
        // or scanning it fails. Null disables persistence but keeps user templates that are
        // already loaded.
        this.userTemplatesDir = dir;
        if (dir != null) {
            try {
                Files.createDirectories(dir);
                reloadUserTemplates();
            } catch (IOException e) {
                log.warn("Could not create or read user templates directory {}: {}",
                        dir, e.getMessage());
            }
        }
    }

    /**
     * Scan the user templates directory and load any {@code *.json} files
     * not already present in the registry. Files whose {@code id} is already
     * registered are skipped. No-op when no directory has been configured.
     */
    public synchronized void reloadUserTemplates() {
        Path dir = userTemplatesDir;
        // A path that does not exist or is not a directory is skipped silently.
        if (dir == null || !Files.isDirectory(dir)) return;
        // The order in which files are visited is not defined by DirectoryStream, which matters if
        // two files declare the same id.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : stream) {
                try (InputStream in = Files.newInputStream(file)) {
                    Map<String, Object> tpl = MAPPER.readValue(in,
                            new TypeReference<Map<String, Object>>() { });
                    Object id = tpl.get("id");
                    if (!(id instanceof String s) || s.isBlank()) {
                        log.warn("Skipping user template {} — missing id", file);
                        continue;
                    }
                    validateConfigFields(file.toString(), tpl);
                    // The first file seen for an id wins; later duplicates are ignored without a
                    // log entry.
                    synchronized (writeLock) {
                        if (snapshot.byId().containsKey(s)) {
                            // Already registered (bundled or previously imported).
                            continue;
                        }
                        addInMemory(tpl, /* userAuthored= */ true);
                    }
                } catch (IOException e) {
                    log.warn("Failed to read user template {}: {}", file, e.getMessage());
                } catch (IllegalStateException e) {
                    log.warn("Skipping user template {}: {}", file, e.getMessage());
                }
            }
        } catch (IOException e) {
            log.warn("Failed to scan user templates directory {}: {}", dir, e.getMessage());
        }
    }

    /**
     * Add a runtime template. Validates uniqueness of {@code id}, merges the
     * template into the in-memory snapshot via atomic swap, and (if a user
     * templates directory is configured) persists the template as a
     * pretty-printed JSON file.
     *
     * @return the frozen view of the added template
     * @throws IllegalArgumentException if the template is missing an id, if
     *                                  a template with that id already exists,
     *                                  or if the id does not map to a file
     *                                  inside the user templates directory
     * @throws IOException              if writing the on-disk file fails
     *                                  (the in-memory addition is kept)
     */
    public Map<String, Object> add(Map<String, Object> template) throws IOException {
        Objects.requireNonNull(template, "template");
        Object idObj = template.get("id");
        if (!(idObj instanceof String id) || id.isBlank()) {
            throw new IllegalArgumentException("Template is missing a non-empty 'id'");
        }
        try {
            validateConfigFields("Template " + id, template);
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The duplicate check and the insert share one lock, so two concurrent adds with the same
        // id cannot both succeed.
        synchronized (writeLock) {
            if (snapshot.byId().containsKey(id)) {
                throw new IllegalArgumentException("Template id already exists: " + id);
            }
            Path dir = userTemplatesDir;
            Path file = dir == null ? null : dir.resolve(id + ".json");
            // Keep the persisted file inside the user templates directory.
            if (file != null && !file.normalize().startsWith(dir.normalize())) {
                throw new IllegalArgumentException("Template id is not a valid file name: " + id);
            }
            // The registry is updated before the file is written. If the write throws, the
            // template stays registered, and retrying add with the same id fails as a duplicate.
            Map<String, Object> persisted = addInMemory(template, /* userAuthored= */ true);
            if (dir != null) {
                Files.createDirectories(dir);
                // Writes the frozen view, not the caller's map, so the file matches what the
                // registry serves.
                PRETTY_WRITER.writeValue(file.toFile(), persisted);
                log.info("Persisted user template {} to {}", id, file);
            }
            return persisted;
        }
    }

    /**
     * Merge a single template into the in-memory snapshot under {@link #writeLock}
     * (taken here; the lock is reentrant for callers that already hold it).
     * Returns the frozen view that the registry sees.
     */
    private Map<String, Object> addInMemory(Map<String, Object> template, boolean userAuthored) {
        synchronized (writeLock) {
            // Callers must have checked that the id is absent and is a non-blank String; this
            // method neither re-checks nor rejects duplicates.
            Snapshot current = snapshot;
            Map<String, Object> frozen = deepUnmodifiable(template);
            String id = (String) frozen.get("id");

            // Copy-on-write: building new collections leaves readers holding the old snapshot
            // unaffected, at O(n) cost per addition.
            List<Map<String, Object>> nextList = new ArrayList<>(current.templates().size() + 1);
            nextList.addAll(current.templates());
            nextList.add(frozen);

            Map<String, Map<String, Object>> nextIndex = new LinkedHashMap<>(current.byId());
            nextIndex.put(id, frozen);

            // A single volatile write publishes both the list and the index together.
            snapshot = new Snapshot(
                    Collections.unmodifiableList(nextList),
                    Collections.unmodifiableMap(nextIndex));
            if (userAuthored) {
                userTemplateIds.add(id);
            }
            return frozen;
        }
    }

    /**
     * Freeze a template map AND every nested map / list it references so callers
     * can't accidentally mutate the registry's in-memory copy; mutation will
     * throw rather than silently corrupt state.
     */
    private static Map<String, Object> deepUnmodifiable(Map<String, Object> map) {
        // LinkedHashMap keeps the original key order through the copy.
        Map<String, Object> copy = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Object> e : map.entrySet()) {
            copy.put(e.getKey(), deepFreeze(e.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    @SuppressWarnings("unchecked")
    private static Object deepFreeze(Object value) {
        if (value instanceof Map<?, ?> m) {
            return deepUnmodifiable((Map<String, Object>) m);
        }
        if (value instanceof List<?> list) {
            List<Object> frozen = new ArrayList<>(list.size());
            for (Object item : list) {
                frozen.add(deepFreeze(item));
            }
            return Collections.unmodifiableList(frozen);
        }
        // Scalars such as strings, numbers, booleans and null are returned as they are.
        return value;
    }
}
