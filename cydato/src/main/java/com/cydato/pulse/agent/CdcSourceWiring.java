package com.cydato.pulse.agent;

import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.pulse.dataplane.DataPlaneTransport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers an agent's declared CDC sources using
 * {@link DataPlaneTransport#subscribeCdcStream}.
 *
 * <p>An agent declares CDC capture in its config as a {@code cdcSources} list; each entry is
 * an id, an optional {@code mode} (default {@code lite}) plus a {@code connectorProps} map:
 * <pre>{@code
 *   "cdcSources": [
 *     { "id": "orders-cdc", "mode": "lite",
 *       "connectorProps": { "cdc.database.hostname": "pg", "cdc.tables": "public.orders" } }
 *   ]
 * }</pre>
 * Each is opened via {@link DataPlaneTransport#subscribeCdcStream} and handed to the
 * registrar under its id.
 *
 * <p>With no transport wired, an agent that declares {@code cdcSources} gets no sources;
 * registration is skipped with a warning rather than failing.
 */
final class CdcSourceWiring {

    private static final Logger log = LoggerFactory.getLogger(CdcSourceWiring.class);

    private CdcSourceWiring() {}

    /**
     * Opens each {@code cdcSources} entry in {@code config} and passes the resulting source
     * with its id to {@code registrar}, returning the opened sources.
     *
     * <p>Returns an empty list when there's nothing to do or no transport is wired. An entry
     * without an {@code id}, or one that fails to open, is logged and skipped.
     */
    static List<CdcStreamSource> register(DataPlaneTransport transport,
                                          BiConsumer<String, CdcStreamSource> registrar,
                                          String agentName,
                                          Map<String, Object> config) {
        Object decl = config == null ? null : config.get("cdcSources");
        // A missing, non-list or empty declaration returns before the transport check, so no
        // warning is logged when nothing is declared.
        if (!(decl instanceof List<?> list) || list.isEmpty()) return List.of();

        if (transport == null) {
            log.warn("Agent '{}' declares cdcSources but no DataPlaneTransport is wired — "
                    + "skipping CDC source registration", agentName);
            return List.of();
        }

        List<CdcStreamSource> opened = new ArrayList<>();
        for (Object entryObj : list) {
            if (!(entryObj instanceof Map<?, ?> entry)) {
                log.warn("Agent '{}' has a non-object cdcSources entry — skipping", agentName);
                continue;
            }
            Object idObj = entry.get("id");
            // A non-string id is stringified, so 42 registers as "42".
            String id = idObj == null ? null : String.valueOf(idObj);
            if (id == null || id.isBlank()) {
                log.warn("Agent '{}' has a cdcSources entry with no 'id' — skipping", agentName);
                continue;
            }
            // Only a missing or null mode defaults to lite; any other value is passed through
            // unchanged.
            String mode = entry.get("mode") == null ? "lite" : String.valueOf(entry.get("mode"));
            Map<String, String> props = toStringMap(entry.get("connectorProps"));
            try {
                DataPlaneTransport.CdcStreamRequest request = new DataPlaneTransport.CdcStreamRequest(id, mode, props);
                CdcStreamSource source = transport.subscribeCdcStream(request);
                registrar.accept(id, source);
                opened.add(source);
                // Logs "?" when connectorProps has no cdc.tables key.
                log.info("Agent '{}' registered CDC source '{}' (mode={}, tables={})",
                        agentName, id, mode, props.getOrDefault("cdc.tables", "?"));
            } catch (UnsupportedOperationException noBridge) {
                log.warn("Agent '{}' CDC source '{}' not registered — {}", agentName, id,
                        noBridge.getMessage());
            } catch (RuntimeException ex) {
                // A failing entry is logged and skipped; the remaining entries are still opened.
                log.warn("Agent '{}' failed to open CDC source '{}': {}", agentName, id, ex.toString());
            }
        }
        return opened;
    }

    /** Coerces a {@code connectorProps} object into a string→string map, dropping null keys/values. */
    private static Map<String, String> toStringMap(Object obj) {
        if (obj instanceof Map<?, ?> map) {
            Map<String, String> out = new LinkedHashMap<>();
            for (var e : map.entrySet()) {
                // Null keys and values are dropped; String.valueOf would otherwise store them as
                // the text "null".
                if (e.getKey() == null || e.getValue() == null) continue;
                out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            return out;
        }
        // A missing or non-map connectorProps yields an immutable empty map.
        return Map.of();
    }
}
