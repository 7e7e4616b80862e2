/*
 * Builds a read-only catalogue of template bundles once, in the constructor. loadIndex reads the
 * index resource's "bundles" array into an ordered list of ids, and loadBundle deserialises each
 * id's own JSON resource. The constructor checks each bundle's id against its file name and
 * against earlier ids before storing it. The resulting list keeps index order and serves all and
 * forIndustry, while a map keyed by id serves findById. A missing resource, a bad index shape, a
 * parse error or an id mismatch throws IllegalStateException out of the constructor, so no partly
 * loaded registry is ever handed out.
 */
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
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads template bundles from {@code classpath:template-bundles/}.
 *
 * <p>The loader reads a tiny {@code index.json} that declares the active
 * bundle ids; each named JSON file is then deserialised into a
 * {@link TemplateBundle}.
 */
public final class TemplateBundleRegistry {

    private static final Logger log = LoggerFactory.getLogger(TemplateBundleRegistry.class);

    private static final String BASE_PATH = "template-bundles/";
    private static final String INDEX_RESOURCE = BASE_PATH + "index.json";

    /**
     * Unknown JSON properties are ignored, so a bundle file may carry fields TemplateBundle does
     * not declare without failing the load.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<TemplateBundle> bundles;
    private final Map<String, TemplateBundle> byId;

    public TemplateBundleRegistry() {
        List<String> ids = loadIndex();
        List<TemplateBundle> loaded = new ArrayList<>(ids.size());
        // Insertion order is kept so the map iterates in the same index order as the bundles list.
        Map<String, TemplateBundle> map = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            TemplateBundle b = loadBundle(id);
            // The id inside the file must equal the id used to locate it. For example, index entry
            // "retail" that loads retail.json declaring id "shop" fails here, and so does a bundle
            // with no id, because equals(null) is false.
            if (!id.equals(b.id())) {
                throw new IllegalStateException(
                    "Bundle id '" + b.id() + "' does not match its file name '" + id + "'");
            }
            // put returns the previous mapping, so an id listed twice in the index is rejected
            // rather than silently replacing the first. The duplicate file has already been read
            // by the time this check runs.
            if (map.put(id, b) != null) {
                throw new IllegalStateException("Duplicate bundle id in index.json: " + id);
            }
            loaded.add(b);
        }
        // Both fields wrap local collections that nothing else references, so callers cannot alter
        // the registry through them.
        this.bundles = Collections.unmodifiableList(loaded);
        this.byId    = Collections.unmodifiableMap(map);
        log.info("Loaded {} template bundles from classpath", loaded.size());
    }

    public List<TemplateBundle> all() {
        return bundles;
    }

    public Optional<TemplateBundle> findById(String id) {
        // Null is answered with empty instead of being looked up in the map.
        if (id == null) return Optional.empty();
        return Optional.ofNullable(byId.get(id));
    }

    /** Bundles that match the supplied industry (case-insensitive). */
    public List<TemplateBundle> forIndustry(String industry) {
        // A null or blank industry gives an empty list rather than scanning the bundles.
        if (industry == null || industry.isBlank()) return List.of();
        // Locale.ROOT keeps case folding independent of the default locale, and the same folding
        // is applied to each bundle industry below.
        String lower = industry.toLowerCase(Locale.ROOT);
        List<TemplateBundle> out = new ArrayList<>();
        for (TemplateBundle b : bundles) {
            // Bundles without an industries list are skipped, and null entries inside a list never
            // match.
            if (b.industries() == null) continue;
            if (b.industries().stream()
                    .anyMatch(i -> i != null && i.toLowerCase(Locale.ROOT).equals(lower))) {
                out.add(b);
            }
        }
        return Collections.unmodifiableList(out);
    }

    @SuppressWarnings("unchecked")
    private static List<String> loadIndex() {
        try (InputStream in = TemplateBundleRegistry.class.getClassLoader().getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(INDEX_RESOURCE + " missing on classpath");
            }
            Map<String, Object> idx = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            // Only the "bundles" key is read; any other keys in the index are ignored.
            Object raw = idx.get("bundles");
            // A missing key or a non-array value, such as a string, fails fast with a message
            // describing the expected shape.
            if (!(raw instanceof List<?>)) {
                throw new IllegalStateException(INDEX_RESOURCE + " must contain a 'bundles' array of bundle ids");
            }
            List<String> out = new ArrayList<>();
            for (Object o : (List<Object>) raw) {
                // A null entry throws NullPointerException rather than IllegalStateException.
                // Non-string entries go through String.valueOf, so a number 42 becomes the id
                // "42".
                Objects.requireNonNull(o, "bundle id in index.json must not be null");
                out.add(String.valueOf(o));
            }
            return out;
        } catch (IOException e) {
            // Jackson's parse exceptions extend IOException, so both read and parse failures of
            // the index are rewrapped here as unchecked.
            throw new IllegalStateException("Failed to read " + INDEX_RESOURCE, e);
        }
    }

    private static TemplateBundle loadBundle(String id) {
        // The id is used verbatim to build the resource name, so the index entry "retail" resolves
        // to template-bundles/retail.json.
        String resource = BASE_PATH + id + ".json";
        try (InputStream in = TemplateBundleRegistry.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(
                    "Bundle '" + id + "' listed in index.json but " + resource + " is missing on classpath");
            }
            return MAPPER.readValue(in, TemplateBundle.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to parse bundle " + resource, e);
        }
    }
}
