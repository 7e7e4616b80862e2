/*
 * Reads smart-defaults/index.json for the list of profile stems, parses each
 * smart-defaults/{id}.json into a SmartDefaults record, and keeps the results both in index order
 * and in a map keyed by lower-cased industry. All loading happens once, in the constructor. A
 * missing or unreadable resource, a null id, or two profiles whose industry differs only by case
 * stops construction with IllegalStateException. Lookups after that only read the unmodifiable
 * views built there.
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
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads industry-specific {@link SmartDefaults} profiles from
 * {@code smart-defaults/{id}.json} on the classpath, indexed by industry name.
 *
 * <h3>Load failures</h3>
 *
 * A missing index or profile, an unreadable file, or a duplicate industry throws
 * {@link IllegalStateException} from the constructor.
 */
public final class SmartDefaultsRegistry {

    private static final Logger log = LoggerFactory.getLogger(SmartDefaultsRegistry.class);

    /** Where the per-industry profiles live on the classpath. */
    private static final String BASE_PATH = "smart-defaults/";
    /** Index of profile IDs (filename stems without the .json suffix). */
    private static final String INDEX_RESOURCE = BASE_PATH + "index.json";

    /**
     * Unknown JSON properties are ignored, so a profile may carry fields SmartDefaults does not
     * declare; absent maps become empty through the record's own constructor.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<SmartDefaults> profiles;
    /**
     * Keys are industry names lower-cased with Locale.ROOT, so forIndustry matches regardless of
     * case and does not depend on the default locale.
     */
    private final Map<String, SmartDefaults> byIndustryLower;

    public SmartDefaultsRegistry() {
        List<String> ids = loadIndex();
        List<SmartDefaults> loaded = new ArrayList<>(ids.size());
        Map<String, SmartDefaults> map = new LinkedHashMap<>(ids.size());
        for (String id : ids) {
            SmartDefaults d = loadProfile(id);
            String key = d.industry().toLowerCase(Locale.ROOT);
            // A non-null return from put means an earlier profile had the same industry ignoring
            // case, for example "Retail" then "retail"; the check runs before loaded.add, so a
            // duplicate never reaches the ordered list.
            if (map.put(key, d) != null) {
                throw new IllegalStateException("Duplicate smart-defaults industry: " + d.industry() + " (case-insensitive)");
            }
            loaded.add(d);
        }
        this.profiles           = Collections.unmodifiableList(loaded);
        this.byIndustryLower    = Collections.unmodifiableMap(map);
        log.info("Loaded {} smart-defaults profiles from classpath", loaded.size());
    }

    /** All profiles in the order listed by {@code index.json}. */
    public List<SmartDefaults> all() { return profiles; }

    /** Look up by industry name (case-insensitive). Empty if unknown. */
    public Optional<SmartDefaults> forIndustry(String industry) {
        // Null or blank names return empty here and never reach toLowerCase.
        if (industry == null || industry.isBlank()) return Optional.empty();
        return Optional.ofNullable(byIndustryLower.get(industry.toLowerCase(Locale.ROOT)));
    }

    // ── Loading ────────────────────────────────────────────────────────────────

    private static List<String> loadIndex() {
        try (InputStream in = SmartDefaultsRegistry.class.getClassLoader().getResourceAsStream(INDEX_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(INDEX_RESOURCE + " missing on classpath");
            }
            Map<String, Object> idx = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            Object raw = idx.get("profiles");
            if (!(raw instanceof List)) {
                // The index must be a JSON object with a "profiles" array, such as
                // {"profiles":["retail","energy"]}, which loads retail.json then energy.json.
                throw new IllegalStateException(INDEX_RESOURCE + " must contain a 'profiles' array of industry stems");
            }
            // Preserve duplicates so the loader can surface a clear duplicate error.
            List<String> out = new ArrayList<>();
            for (Object o : (List<?>) raw) {
                if (o == null) throw new IllegalStateException("smart-defaults index.json contains a null profile id");
                // String.valueOf turns non-string entries into stems, so a numeric 7 is looked up
                // as smart-defaults/7.json.
                out.add(String.valueOf(o));
            }
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + INDEX_RESOURCE, e);
        }
    }

    private static SmartDefaults loadProfile(String id) {
        String resource = BASE_PATH + id + ".json";
        try (InputStream in = SmartDefaultsRegistry.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Smart-defaults profile '" + id + "' listed in index.json but "
                        + resource + " is missing on classpath");
            }
            return MAPPER.readValue(in, SmartDefaults.class);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to parse smart-defaults profile " + resource, e);
        }
    }
}
