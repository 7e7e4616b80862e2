package com.cydato.pulse.mcp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Read-only catalogue of every {@link McpPlugin} module the engine ships.
 * Each entry carries:
 *
 * <ul>
 *   <li>{@code pluginId} – stable registry key;</li>
 *   <li>{@code displayName} – human-facing label;</li>
 *   <li>{@code description} – one-line summary;</li>
 *   <li>{@code category} – curated category for the plugin;</li>
 *   <li>{@code tags} – curated tag list for filtering;</li>
 *   <li>{@code role} – curated operator-facing role hint;</li>
 *   <li>{@code setupGuide} – long-form how-to text. Omitted when the
 *       plugin has no guide;</li>
 *   <li>{@code configFields} — flat list of the per-install fields the
 *       operator supplies, each tagged required/optional. The list is
 *       generated only from {@link McpPlugin#getConfigFields()}.</li>
 * </ul>
 *
 * <p>The catalogue is built by instantiating each plugin listed by
 * {@link DefaultMcpPluginFactory#availablePluginIds()} through the
 * supplied factory, so adding a plugin to the identifier set
 * automatically adds it to the catalogue.
 */
public final class McpPluginCatalog {

    private McpPluginCatalog() {}

    /**
     * Returns the catalogue as a list of plain JSON-shaped maps.
     * Instantiates plugins fresh each call.
     *
     * @param factory the plugin factory; may be {@code null}, return
     *                {@code null} or throw, in which case a degraded
     *                entry is emitted.
     * @param installedIds set of plugin-ids already installed on this
     *                     instance. Those entries are excluded from the
     *                     returned catalogue.
     */
    public static List<Map<String, Object>> available(
            java.util.function.Function<String, McpPlugin> factory,
            java.util.Set<String> installedIds) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : DefaultMcpPluginFactory.availablePluginIds()) {
            // A null installedIds excludes nothing. Entries keep the iteration order of
            // availablePluginIds().
            if (installedIds != null && installedIds.contains(id)) continue;
            out.add(describe(factory, id));
        }
        return out;
    }

    /** Builds the catalogue entry for a single plugin id. */
    public static Map<String, Object> describe(
            java.util.function.Function<String, McpPlugin> factory,
            String id) {
        McpPlugin plugin = null;
        try {
            // A null factory, a null return and a thrown RuntimeException all leave plugin null.
            // The id still gets an entry, so no plugin drops out of the catalogue.
            plugin = factory == null ? null : factory.apply(id);
        } catch (RuntimeException ignore) {
            // Plugin failed to instantiate — fall through and emit a
            // degraded entry rather than dropping it from the catalogue.
        }
        // Falls back to the title-cased id when the plugin is missing, or when displayName()
        // throws, returns null or returns blank.
        String displayName = firstNonBlank(
                plugin == null ? null : safe(plugin::displayName),
                titleCase(id));
        // Always a string, never null: empty when the plugin is missing or reports nothing usable.
        String description = plugin == null ? "" :
                firstNonBlank(safe(plugin::description), "");
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("pluginId", id);
        entry.put("displayName", displayName);
        entry.put("description", description);
        // Category, tags, role and guide are looked up by id, not from the instance, so degraded
        // entries still carry them.
        entry.put("category", PluginCategories.categoryFor(id));
        entry.put("tags", PluginTags.tagsFor(id));
        entry.put("role", PluginRoles.roleFor(id));
        // Long-form setup guide. Omitted when null.
        String guide = PluginSetupGuides.guideFor(id);
        if (guide != null) entry.put("setupGuide", guide);
        // List of structured config fields the plugin needs. Each
        // entry carries {key, label, type, required, placeholder?,
        // helpUrl?}. Always present; empty when the plugin declares
        // no fields or could not be instantiated.
        entry.put("configFields", configFields(plugin));
        return entry;
    }

    /** Serialise the plugin's declared config fields to a JSON-shaped
     *  list. Returns an empty list when the plugin is missing, declares
     *  none or fails to report them — the JSON shape stays uniform
     *  across the catalog. */
    private static List<Map<String, Object>> configFields(McpPlugin plugin) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (plugin == null) return out;
        List<McpPlugin.ConfigField> fields;
        try {
            fields = plugin.getConfigFields();
        } catch (RuntimeException e) {
            return out;
        }
        if (fields == null) return out;
        for (McpPlugin.ConfigField f : fields) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", f.key());
            m.put("label", f.label());
            m.put("type", f.type());
            m.put("required", f.required());
            // placeholder and helpUrl are written only when non-blank, so readers must treat both
            // keys as optional.
            if (f.placeholder() != null && !f.placeholder().isBlank()) {
                m.put("placeholder", f.placeholder());
            }
            if (f.helpUrl() != null && !f.helpUrl().isBlank()) {
                m.put("helpUrl", f.helpUrl());
            }
            out.add(m);
        }
        return out;
    }

    /**
     * Turns any RuntimeException from a plugin accessor into null, so firstNonBlank can fall back
     * to the next value.
     */
    private static String safe(java.util.function.Supplier<String> s) {
        try { return s.get(); } catch (RuntimeException e) { return null; }
    }

    private static String firstNonBlank(String a, String b) {
        return a != null && !a.isBlank() ? a : b;
    }

    /** Convert kebab-case / snake_case ids to a human-facing label
     *  when the plugin itself provides no {@link McpPlugin#displayName()}. */
    static String titleCase(String id) {
        // Splits on '-' and '_' and skips empty pieces. Only each piece's first character is
        // upper-cased. For example "google-drive__sync" gives "Google Drive Sync"; an empty id
        // gives "".
        String[] parts = id.split("[-_]");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1));
        }
        return sb.toString();
    }
}
