package com.cydato.pulse.component.sink.connectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.apps.AppDataRouter;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;
import com.cydato.pulse.security.OrgContext;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Persists each event as a record of a deployed app's collection (the {@code appdata} sink of
 * app manifests).
 *
 * <h2>Config schema</h2>
 * <pre>{@code
 * {
 *   "orgId":      "...",                      // stamped by AppHandler at deploy
 *   "app":        "shop",                     // stamped by AppHandler at deploy
 *   "collection": "decisions",                // required
 *   "promote":    "decision=data.actionTag",  // optional: name=dotted.path pairs, comma-separated
 *   "drop":       "action,reasoning"          // optional: top-level fields left out of the record
 * }
 * }</pre>
 */
public final class AppDataSinkConnector implements SinkConnector {

    public static final String TYPE = "appdata";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final AppDataRouter dataRouter;
    private String orgId;
    private String app;
    private String collection;
    private final Map<String, String> promote = new LinkedHashMap<>();
    private String[] drop = new String[0];

    public AppDataSinkConnector(AppDataRouter dataRouter) {
        this.dataRouter = Objects.requireNonNull(dataRouter, "dataRouter");
    }

    @Override
    public String connectorType() { return TYPE; }

    @Override
    public String displayName() { return "App data"; }

    @Override
    public void initialize(Map<String, Object> config) {
        orgId = text(config.get("orgId"), OrgContext.currentOrDefault());
        app = text(config.get("app"), null);
        collection = text(config.get("collection"), null);
        if (app == null || collection == null) {
            throw new IllegalArgumentException("App data sink: 'app' and 'collection' are required");
        }
        for (String pair : text(config.get("promote"), "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) promote.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        drop = text(config.get("drop"), "").split("\\s*,\\s*");
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Map<String, Object> doc = new LinkedHashMap<>(event.payload());
        for (Map.Entry<String, String> p : promote.entrySet()) {
            Object v = event.payload();
            for (String seg : p.getValue().split("\\.")) {
                v = v instanceof Map<?, ?> m ? m.get(seg) : null;
            }
            if (v != null) doc.put(p.getKey(), v);
        }
        for (String d : drop) doc.remove(d.trim());
        String json = MAPPER.writeValueAsString(doc);
        OrgContext.scoped(orgId, () -> dataRouter.storeFor(app).put(app, collection, null, json, null));
    }

    @Override
    public void close() { }

    private static String text(Object v, String fallback) {
        return v == null || String.valueOf(v).isBlank() ? fallback : String.valueOf(v).trim();
    }
}
