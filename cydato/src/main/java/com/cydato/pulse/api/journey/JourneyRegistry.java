/*
 * Builds a read-only catalogue of journeys from JSON on the classpath. loadFromClasspath reads the
 * index, treats each string entry as a file stem, and loadOne parses journeys/<stem>.json into
 * Journey and JourneyStep records through parse. A missing, unreadable or malformed file is logged
 * and left out, and a missing or broken index yields an empty registry, so loading throws for none
 * of these. getDefault shares one lazily built instance.
 */
package com.cydato.pulse.api.journey;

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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and indexes every {@link Journey} declared in the classpath-bundled
 * {@code journeys/index.json} manifest (one classpath resource per journey, plus the index).
 * Built via {@link #loadFromClasspath()} and exposed read-only; the default instance is
 * lazily initialised through a holder class.
 */
public final class JourneyRegistry {

    private static final Logger log = LoggerFactory.getLogger(JourneyRegistry.class);
    private static final String BASE_PATH = "journeys/";
    private static final String INDEX_RESOURCE = "journeys/index.json";

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<Journey> journeys;
    private final Map<String, Journey> byId;

    private JourneyRegistry(List<Journey> journeys) {
        this.journeys = List.copyOf(journeys);
        // If two journeys share an id, both stay in all(), but the later one wins in the id lookup
        // because put replaces the earlier entry.
        Map<String, Journey> idx = new LinkedHashMap<>(journeys.size());
        for (Journey j : journeys) idx.put(j.id(), j);
        this.byId = Collections.unmodifiableMap(idx);
    }

    /**
     * The JVM initialises INSTANCE only on the first getDefault call, so the default classpath
     * read happens once and is thread-safe.
     */
    private static final class DefaultHolder {
        static final JourneyRegistry INSTANCE = loadFromClasspath();
    }

    public static JourneyRegistry getDefault() {
        return DefaultHolder.INSTANCE;
    }

    public static JourneyRegistry loadFromClasspath() {
        ClassLoader cl = JourneyRegistry.class.getClassLoader();
        // A null stream means the index resource is absent, which gives an empty registry rather
        // than an error.
        try (InputStream is = cl.getResourceAsStream(INDEX_RESOURCE)) {
            if (is == null) {
                log.info("No " + INDEX_RESOURCE + " on classpath — registry empty");
                return new JourneyRegistry(List.of());
            }
            Map<String, Object> indexJson = MAPPER.readValue(is, new TypeReference<>() {});
            Object stems = indexJson.get("journeys");
            // The index must be an object whose 'journeys' key holds an array, e.g. {"journeys":
            // ["consultation"]}.
            if (!(stems instanceof List<?> list)) {
                log.warn(INDEX_RESOURCE + " missing 'journeys' array");
                return new JourneyRegistry(List.of());
            }
            List<Journey> loaded = new ArrayList<>(list.size());
            for (Object o : list) {
                // Non-string entries are skipped without a log line; a stem of "consultation"
                // resolves to journeys/consultation.json.
                if (!(o instanceof String stem)) continue;
                Journey j = loadOne(cl, stem);
                if (j != null) loaded.add(j);
            }
            log.info("Loaded {} journey(s) from classpath", loaded.size());
            return new JourneyRegistry(loaded);
        } catch (IOException e) {
            log.error("Failed to read journeys index: {}", e.getMessage(), e);
            return new JourneyRegistry(List.of());
        }
    }

    /** Construct directly from a list. */
    public static JourneyRegistry fromList(List<Journey> journeys) {
        return new JourneyRegistry(journeys);
    }

    private static Journey loadOne(ClassLoader cl, String stem) {
        String path = BASE_PATH + stem + ".json";
        try (InputStream is = cl.getResourceAsStream(path)) {
            if (is == null) {
                log.warn("journey '{}' listed in index but file missing: {}", stem, path);
                return null;
            }
            Map<String, Object> raw = MAPPER.readValue(is, new TypeReference<>() {});
            return parse(raw);
        } catch (IOException e) {
            log.error("Failed to load journey '{}': {}", stem, e.getMessage());
            return null;
        } catch (RuntimeException e) {
            log.error("Journey '{}' is malformed: {}", stem, e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static Journey parse(Map<String, Object> raw) {
        String id = String.valueOf(raw.get("id"));
        String name = String.valueOf(raw.getOrDefault("name", id));
        String description = String.valueOf(raw.getOrDefault("description", ""));
        String category = String.valueOf(raw.getOrDefault("category", "general"));
        String icon = String.valueOf(raw.getOrDefault("icon", ""));

        Object stepsObj = raw.get("steps");
        if (!(stepsObj instanceof List<?> stepList)) {
            throw new IllegalArgumentException("journey '" + id + "' missing 'steps' array");
        }
        List<JourneyStep> steps = new ArrayList<>(stepList.size());
        for (Object s : stepList) {
            if (!(s instanceof Map<?, ?> sm)) continue;
            String sid = String.valueOf(sm.get("id"));
            Object snameObj = sm.get("name");
            String sname = snameObj == null ? sid : String.valueOf(snameObj);
            String tplId = String.valueOf(sm.get("templateId"));
            // Input values become strings, keys that are not strings are dropped, and null values
            // become empty strings.
            Map<String, String> inputs = sm.get("inputs") instanceof Map<?, ?> im
                ? toStringMap((Map<Object, Object>) im)
                : Map.of();
            // Only a JSON true requires approval; the string "true", 1 or an absent key all mean
            // false.
            boolean req = Boolean.TRUE.equals(sm.get("requiresApproval"));
            List<String> validators = List.of();
            if (sm.get("validators") instanceof List<?> vl) {
                List<String> coerced = new ArrayList<>(vl.size());
                // Null validator names are dropped and the rest are stringified, e.g.
                // ["budget-cap", null, 3] becomes ["budget-cap", "3"].
                for (Object v : vl) if (v != null) coerced.add(String.valueOf(v));
                validators = List.copyOf(coerced);
            }
            steps.add(new JourneyStep(sid, sname, tplId, inputs, req, validators));
        }
        return new Journey(id, name, description, category, icon, steps);
    }

    private static Map<String, String> toStringMap(Map<Object, Object> raw) {
        Map<String, String> out = new LinkedHashMap<>(raw.size());
        for (Map.Entry<Object, Object> e : raw.entrySet()) {
            if (!(e.getKey() instanceof String k)) continue;
            out.put(k, e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        return out;
    }

    public List<Journey> all() {
        return journeys;
    }

    public Optional<Journey> byId(String id) {
        return Optional.ofNullable(byId.get(id));
    }

    public int size() {
        return journeys.size();
    }

    public boolean isEmpty() {
        return journeys.isEmpty();
    }
}
