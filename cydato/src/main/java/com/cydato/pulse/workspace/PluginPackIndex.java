/*
 * Maps each plugin ID to the IDs of every pack that lists it, covering both catalog packs and user
 * custom packs. build walks the registry first and then CustomPackStore.listAll, so in each
 * plugin's list the catalog pack IDs come before the custom ones. build then freezes the result
 * into unmodifiable collections. The volatile field always holds one complete snapshot: lookups
 * read it without locking, and refresh builds a new map and swaps it in. Custom-pack changes
 * appear only after refresh is called.
 */
package com.cydato.pulse.workspace;

import com.cydato.pulse.api.template.McpPack;
import com.cydato.pulse.api.template.McpPackRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reverse index from plugin ID to the {@link McpPack} IDs that include it (canonical packs) and
 * any workspace <em>custom packs</em> created by users.
 *
 * <p>Built at construction time by walking the {@link McpPackRegistry} and (optionally) the
 * {@link CustomPackStore}; subsequent calls are hash lookups. If custom pack mutations happen at
 * runtime, call {@link #refresh()} to rebuild the index.
 *
 * <p>Unknown plugin IDs yield an empty list.
 *
 * <p>Reads are served from an immutable snapshot that refresh swaps out.
 */
public final class PluginPackIndex {

  private static final Logger log = LoggerFactory.getLogger(PluginPackIndex.class);

  private final McpPackRegistry canonicalPacks;
  /**
   * May be null, in which case build indexes only the catalog.
   */
  private final CustomPackStore customPackStore;

  // Immutable snapshot — swapped by refresh() for thread-safe reads.
  private volatile Map<String, List<String>> index;

  /**
   * Build the index from the default MCP pack catalog plus the supplied user-custom-packs store.
   *
   * @param customPackStore store containing user-defined packs, or {@code null} to index only the
   *     canonical catalog
   */
  public PluginPackIndex(CustomPackStore customPackStore) {
    // Uses a freshly built default registry.
    this(new McpPackRegistry(), customPackStore);
  }

  /**
   * Constructor accepting an explicit registry.
   *
   * @param canonicalPacks the pack catalog to walk
   * @param customPackStore store containing user-defined packs, or {@code null} to index only the
   *     canonical catalog
   */
  public PluginPackIndex(McpPackRegistry canonicalPacks, CustomPackStore customPackStore) {
    this.canonicalPacks = Objects.requireNonNull(canonicalPacks, "canonicalPacks");
    this.customPackStore = customPackStore;
    // Built at once, so lookups are usable straight after construction. A failure to read custom
    // packs is caught inside build and does not stop construction.
    this.index = build();
  }

  /**
   * Look up which pack IDs reference {@code pluginId}. Empty for unknown plugins.
   *
   * @param pluginId plugin identifier (case-sensitive)
   * @return possibly-empty list of pack IDs (canonical + custom); never null
   */
  public List<String> packsContainingPlugin(String pluginId) {
    // Null or blank IDs return empty without touching the map. Any other ID is matched exactly.
    if (pluginId == null || pluginId.isBlank()) {
      return List.of();
    }
    List<String> hit = index.get(pluginId);
    // The list returned on a hit is the snapshot's own unmodifiable list.
    return hit == null ? List.of() : hit;
  }

  /**
   * Rebuild the index from the current state of the canonical registry and custom-pack store.
   *
   * <p>Call this after any mutation in {@link CustomPackStore} so newly created or updated
   * custom packs appear in pluginId→pack lookups.
   */
  public synchronized void refresh() {
    // synchronized keeps rebuilds from running at the same time. Readers are never blocked and
    // keep seeing the previous map until this assignment.
    index = build();
  }

  /** Walk the pack catalog + custom packs and construct an immutable snapshot index. */
  private Map<String, List<String>> build() {
    // Mutable accumulator: pluginId → pack IDs.
    Map<String, LinkedHashSet<String>> mutable = new LinkedHashMap<>();

    // Index canonical packs.
    for (McpPack pack : canonicalPacks.all()) {
      String packId = pack.id();
      // Packs without an id or plugin list, and blank or null plugin entries below, are skipped
      // instead of failing the build.
      if (packId == null || pack.plugins() == null) {
        continue;
      }
      for (McpPack.PackPlugin p : pack.plugins()) {
        if (p != null && p.pluginId() != null && !p.pluginId().isBlank()) {
          // The LinkedHashSet drops a pack listed twice for one plugin and keeps first-seen order.
          mutable.computeIfAbsent(p.pluginId(), k -> new LinkedHashSet<>()).add(packId);
        }
      }
    }

    // Index custom (user-defined) packs.
    if (customPackStore != null) {
      try {
        // listAll returns newest-updated first, so custom pack IDs follow that order within each
        // plugin's list.
        List<CustomPackStore.CustomPack> customs = customPackStore.listAll();
        for (CustomPackStore.CustomPack cp : customs) {
          if (cp.packId() == null || cp.pluginIds() == null) {
            continue;
          }
          for (String pid : cp.pluginIds()) {
            if (pid != null && !pid.isBlank()) {
              mutable.computeIfAbsent(pid, k -> new LinkedHashSet<>()).add(cp.packId());
            }
          }
        }
      } catch (RuntimeException e) {
        // Custom pack lookup failure must not block canonical lookups.
        log.warn("Failed to load custom packs into PluginPackIndex: {}", e.getMessage());
      }
    }

    // Freeze into an unmodifiable snapshot.
    Map<String, List<String>> built = new LinkedHashMap<>(mutable.size());
    // Each set is copied into an unmodifiable list, so later changes to the accumulator cannot
    // reach the snapshot.
    for (Map.Entry<String, LinkedHashSet<String>> e : mutable.entrySet()) {
      built.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
    }
    return Collections.unmodifiableMap(built);
  }

  /** Snapshot of indexed plugin IDs. */
  public Set<String> indexedPlugins() {
    // A read-only view of whatever snapshot is current at the call. A later refresh does not
    // change a set already returned.
    return Collections.unmodifiableSet(index.keySet());
  }
}
