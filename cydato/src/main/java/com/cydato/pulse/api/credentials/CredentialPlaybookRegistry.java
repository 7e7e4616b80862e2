/*
 * Reads a JSON manifest of plugin ids from the classpath, then loads one JSON file per id and
 * turns each loosely typed Jackson map into a validated CredentialPlaybook through fromMap and its
 * step, field and verify helpers. The results are kept in an unmodifiable map in manifest order,
 * so get and list answer from memory without reading the classpath again. A nested holder class
 * builds the default instance on the first getDefault call. One bad playbook (missing file, read
 * error, id mismatch or rejected record) stops the whole registry from loading.
 */
package com.cydato.pulse.api.credentials;

import com.fasterxml.jackson.core.type.TypeReference;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads + indexes every {@link CredentialPlaybook} on the classpath.
 *
 * <p>Lifecycle: the default instance is loaded once at first
 * {@link #getDefault()} call, stable thereafter.
 *
 * <p>Format: each playbook sits at
 * {@code classpath:/credential-playbooks/<pluginId>.json}. A
 * manifest file at {@code classpath:/credential-playbooks/index.json}
 * lists the {@code pluginId}s to load.
 */
public final class CredentialPlaybookRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(CredentialPlaybookRegistry.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String INDEX_PATH = "credential-playbooks/index.json";

    /**
     * Keyed by pluginId, and iterated in the order the manifest listed the ids.
     */
    private final Map<String, CredentialPlaybook> byId;

    private CredentialPlaybookRegistry(Map<String, CredentialPlaybook> byId) {
        // Copies before wrapping, so later changes to the caller's map cannot reach this registry
        // and insertion order is kept.
        this.byId = Collections.unmodifiableMap(new LinkedHashMap<>(byId));
    }

    /** Default read-once instance. */
    public static CredentialPlaybookRegistry getDefault() {
        return DefaultHolder.INSTANCE;
    }

    /** Look up a playbook by its declared {@code pluginId}. */
    public Optional<CredentialPlaybook> get(String pluginId) {
        return Optional.ofNullable(byId.get(pluginId));
    }

    /** Snapshot of every loaded playbook in declaration order. */
    public List<CredentialPlaybook> list() {
        // Returns an immutable copy, so callers cannot change the registry through the list.
        return List.copyOf(byId.values());
    }

    /** Number of registered playbooks. */
    public int size() { return byId.size(); }

    /** True if the given plugin ships a setup playbook. */
    public boolean has(String pluginId) { return byId.containsKey(pluginId); }

    /**
     * Load all playbooks from the current classloader.
     *
     * @throws IllegalStateException if the manifest is missing or
     *                               points to a playbook that is
     *                               missing or fails to parse
     */
    public static CredentialPlaybookRegistry loadFromClasspath() {
        try {
            List<String> ids = loadPlaybookIds();
            Map<String, CredentialPlaybook> map = new LinkedHashMap<>();
            for (String id : ids) {
                CredentialPlaybook pb = readPlaybook(id);
                // readPlaybook has already checked that the declared pluginId equals id. If the
                // manifest lists an id twice, the second load replaces the first but keeps its
                // original position, so map.size() can be smaller than ids.size().
                map.put(pb.pluginId(), pb);
            }
            LOG.info("Loaded {} credential playbook(s) from classpath", map.size());
            return new CredentialPlaybookRegistry(map);
        } catch (IOException e) {
            throw new IllegalStateException(
                    "Failed to load credential-playbooks/ from classpath", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<String> loadPlaybookIds() throws IOException {
        try (InputStream in = CredentialPlaybookRegistry.class.getClassLoader()
                .getResourceAsStream(INDEX_PATH)) {
            if (in == null) {
                throw new IllegalStateException(INDEX_PATH + " missing");
            }
            // The manifest is parsed as a generic map, so {"playbooks": ["a", "b"]} yields the ids
            // "a" and "b".
            Map<String, Object> idx = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            Object list = idx.get("playbooks");
            if (!(list instanceof List)) {
                throw new IllegalStateException(
                        INDEX_PATH + " has no 'playbooks' array");
            }
            List<String> ids = new ArrayList<>();
            for (Object o : (List<Object>) list) {
                // Entries are turned into text rather than type-checked, so a numeric 7 becomes
                // the id "7".
                ids.add(String.valueOf(o));
            }
            return ids;
        }
    }

    @SuppressWarnings("unchecked")
    private static CredentialPlaybook readPlaybook(String id) throws IOException {
        String path = "credential-playbooks/" + id + ".json";
        try (InputStream in = CredentialPlaybookRegistry.class.getClassLoader()
                .getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException(path + " missing");
            }
            Map<String, Object> raw = MAPPER.readValue(in, new TypeReference<Map<String, Object>>() {});
            CredentialPlaybook pb = fromMap(raw);
            // Keeps the map key equal to the file name, so get(id) finds the playbook that was
            // loaded as id.json.
            if (!Objects.equals(pb.pluginId(), id)) {
                throw new IllegalStateException("Playbook " + path
                        + " declares pluginId='" + pb.pluginId()
                        + "' but is registered under id '" + id + "'. The two must match.");
            }
            return pb;
        }
    }

    @SuppressWarnings("unchecked")
    static CredentialPlaybook fromMap(Map<String, Object> map) {
        String pluginId = asString(map, "pluginId");
        String displayName = asString(map, "displayName");
        String category = asString(map, "category");
        String tier = asString(map, "tier");
        // A missing or unparsable estimate becomes 0 minutes.
        int eta = asInt(map, "estimatedSetupMinutes", 0);
        String signupUrl = asString(map, "signupUrl");
        String dashboardUrl = asString(map, "dashboardUrl");
        List<String> prereqs = new ArrayList<>();
        Object rp = map.get("prerequisites");
        // Null entries are dropped and everything else is turned into text; a non-array value
        // leaves the list empty.
        if (rp instanceof List) for (Object o : (List<Object>) rp) if (o != null) prereqs.add(String.valueOf(o));

        List<CredentialPlaybook.Step> steps = new ArrayList<>();
        Object rs = map.get("steps");
        if (rs instanceof List) {
            for (Object o : (List<Object>) rs) {
                // Non-object entries are skipped silently; if none remain, the CredentialPlaybook
                // constructor rejects the empty step list.
                if (!(o instanceof Map)) continue;
                steps.add(stepFromMap((Map<String, Object>) o, pluginId));
            }
        }
        CredentialPlaybook.Verify verify = null;
        Object rv = map.get("verify");
        // Any value that is not a JSON object is treated as no verify block.
        if (rv instanceof Map) verify = verifyFromMap((Map<String, Object>) rv);

        List<CredentialPlaybook.VaultMapping> vault = new ArrayList<>();
        Object rva = map.get("vault");
        if (rva instanceof List) {
            for (Object o : (List<Object>) rva) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> m = (Map<String, Object>) o;
                // asString turns a missing key into "", so the problem reaches VaultMapping as a
                // blank value and is rejected there with a blank-value error, not a null error.
                vault.add(new CredentialPlaybook.VaultMapping(
                        asString(m, "playbookKey"), asString(m, "vaultEnvVar")));
            }
        }

        return new CredentialPlaybook(pluginId, displayName, category, tier,
                eta, signupUrl, dashboardUrl, prereqs, steps, verify, vault);
    }

    @SuppressWarnings("unchecked")
    private static CredentialPlaybook.Step stepFromMap(Map<String, Object> m, String pluginId) {
        // A missing order becomes 0, which the Step constructor rejects because it requires order
        // >= 1, so every step must declare one.
        int order = asInt(m, "order", 0);
        String title = asString(m, "title");
        String body = asString(m, "body");
        // Kept null when absent rather than "", so a step with no link stays distinguishable from
        // one with an empty link.
        String openUrl = m.get("openUrl") == null ? null : String.valueOf(m.get("openUrl"));
        CredentialPlaybook.Capture capture = null;
        Object rc = m.get("capture");
        if (rc instanceof Map) {
            Map<String, Object> cm = (Map<String, Object>) rc;
            Object rf = cm.get("fields");
            List<CredentialPlaybook.CaptureField> fields = new ArrayList<>();
            if (rf instanceof List) {
                for (Object fo : (List<Object>) rf) {
                    if (!(fo instanceof Map)) continue;
                    fields.add(fieldFromMap((Map<String, Object>) fo));
                }
            }
            // A capture object with no usable fields still yields a Capture, but with an empty
            // list, so isCaptureStep reports false for that step.
            capture = new CredentialPlaybook.Capture(fields);
        }
        return new CredentialPlaybook.Step(order, title, body, openUrl, capture);
    }

    private static CredentialPlaybook.CaptureField fieldFromMap(Map<String, Object> m) {
        Object req = m.get("required");
        // An omitted flag means required. Strings go through parseBoolean, so "TRUE" gives true
        // while "yes" or "1" gives false.
        boolean required = req == null ? true
                : (req instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(req)));
        return new CredentialPlaybook.CaptureField(
                asString(m, "key"), asString(m, "label"), asString(m, "type"),
                asString(m, "placeholder"), asString(m, "pattern"),
                asString(m, "errorMessage"), required);
    }

    @SuppressWarnings("unchecked")
    private static CredentialPlaybook.Verify verifyFromMap(Map<String, Object> m) {
        Map<String, String> headers = new LinkedHashMap<>();
        Object rh = m.get("headers");
        if (rh instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) rh).entrySet()) {
                // Keys and values are turned into text, so a numeric header value 5 becomes "5".
                headers.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        CredentialPlaybook.BasicAuth ba = null;
        Object rba = m.get("basicAuth");
        if (rba instanceof Map) {
            Map<String, Object> bam = (Map<String, Object>) rba;
            ba = new CredentialPlaybook.BasicAuth(
                    asString(bam, "username"), asString(bam, "password"));
        }
        // Optional text fields are passed as null rather than "" so Verify's constructor applies
        // its own defaults; an absent httpMethod, for example, becomes GET. An absent method
        // arrives as "" and fails the http-only check.
        return new CredentialPlaybook.Verify(
                asString(m, "method"),
                asString(m, "url"),
                m.get("httpMethod") == null ? null : String.valueOf(m.get("httpMethod")),
                headers,
                m.get("body") == null ? null : String.valueOf(m.get("body")),
                ba,
                asInt(m, "expectStatus", 200),
                m.get("expectBodyContains") == null ? null : String.valueOf(m.get("expectBodyContains")),
                m.get("successMessage") == null ? null : String.valueOf(m.get("successMessage")));
    }

    private static String asString(Map<String, Object> map, String key) {
        Object v = map.get(key);
        // Absent and JSON-null values both become "", so the requireNonNull checks in the records
        // only catch explicit nulls from other callers, never missing JSON keys.
        return v == null ? "" : String.valueOf(v);
    }

    private static int asInt(Map<String, Object> map, String key, int fallback) {
        Object v = map.get(key);
        if (v instanceof Number n) return n.intValue();
        if (v instanceof String s && !s.isBlank()) {
            // "30" gives 30 and " 45 " is trimmed to 45, while "abc" falls back; a JSON number
            // such as 2.7 is truncated to 2 by intValue.
            try { return Integer.parseInt(s.trim()); } catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    /**
     * The JVM initialises this class only on the first access to INSTANCE, and does so once and
     * thread-safely. If loading throws, initialisation fails with ExceptionInInitializerError, and
     * later accesses get NoClassDefFoundError instead of a retry.
     */
    private static final class DefaultHolder {
        static final CredentialPlaybookRegistry INSTANCE = CredentialPlaybookRegistry.loadFromClasspath();
    }
}
