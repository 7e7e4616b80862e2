/*
 * Delivers each record by running the configured steps in order, one HTTP call per step, through
 * the base class's send. Every step therefore gets retries, and a non-2xx answer aborts the
 * record. Values captured from a step's response feed the templates of later steps. With an
 * idempotency key set, a checkpoint is stored after each successful step in a bounded map shared
 * by all records. run starts from that checkpoint, so a record that failed midway resumes at the
 * failing step, and a finished record sends nothing when redelivered while its checkpoint is kept.
 */
package com.cydato.connect.http;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs an ordered list of dependent HTTP calls per record. Each step is
 * {@code {name, method, url, headers?, body?, capture?}}; {@code ${name}} templates
 * in url, headers and body read the captured variables first, then the record's
 * payload (dotted paths). {@code capture} maps a variable to a path into the step's
 * answer: {@code value.x} (JSON body), {@code header.X} or {@code status}. With an
 * idempotency key the progress of each key is kept, so a redelivered record resumes
 * after its last completed step.
 */
public class HttpMultiStepSinkConnector extends HttpBatchSinkConnector {

    private static final Pattern TEMPLATE = Pattern.compile("\\$\\{([^}]+)}");
    /**
     * The map is kept in insertion order, so once it holds more than 10,000 keys the key stored
     * first is dropped. Putting an existing key again does not move it. A dropped key makes its
     * record start over from the first step.
     */
    private static final int MAX_CHECKPOINTS = 10_000;

    private List<Map<String, Object>> steps;
    private String authHeaderName;
    private String authHeaderValue;
    private String idempotencyKey;

    /** Progress per idempotency key: the number of completed steps and the variables captured so far. */
    private record Checkpoint(int completed, Map<String, Object> vars) { }

    private final Map<String, Checkpoint> checkpoints = new LinkedHashMap<>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Checkpoint> eldest) {
            return size() > MAX_CHECKPOINTS;
        }
    };

    public HttpMultiStepSinkConnector() { super("http.multistep.batch.size", 1, "http.multistep.max.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        // The steps may arrive as a JSON string or as an already parsed structure. A string that
        // does not parse fails configuration with the parser's message.
        Object raw = c.props().get("http.multistep.steps");
        if (raw instanceof String s) {
            try {
                raw = MAPPER.readValue(s, new TypeReference<List<Map<String, Object>>>() { });
            } catch (Exception e) {
                throw new IllegalArgumentException("HTTP multi-step sink: 'http.multistep.steps' is not a JSON list: " + e.getMessage());
            }
        }
        // convertValue turns either form into a list of maps. Every step must have a url, while
        // method, headers, body and capture are optional.
        steps = MAPPER.convertValue(raw, new TypeReference<List<Map<String, Object>>>() { });
        if (steps == null || steps.isEmpty()) throw new IllegalArgumentException("HTTP multi-step sink: no steps");
        for (Map<String, Object> step : steps) {
            if (step.get("url") == null) throw new IllegalArgumentException("HTTP multi-step sink: a step has no url: " + step);
        }
        // Replaces the base class's 30 s request timeout with 10 s unless a timeout is configured.
        requestTimeout = Duration.ofMillis(c.getLong("http.multistep.timeout.ms", 10_000L));
        // The auth type is upper-cased, so bearer and BEARER both match.
        String authType = c.getString("http.multistep.auth.type", "none").toUpperCase();
        switch (authType) {
            case "NONE" -> { }
            case "BEARER" -> { authHeaderName = "Authorization"; authHeaderValue = "Bearer " + c.require("http.multistep.auth.token"); }
            case "BASIC" -> { authHeaderName = "Authorization";
                authHeaderValue = basicAuth(c.require("http.multistep.auth.username"), c.getString("http.multistep.auth.password")); }
            // API_KEY sends the token under a configurable header name, which defaults to
            // X-API-Key.
            case "API_KEY" -> { authHeaderName = c.getString("http.multistep.auth.header", "X-API-Key");
                authHeaderValue = c.require("http.multistep.auth.token"); }
            default -> throw new IllegalArgumentException("HTTP multi-step sink: unknown auth type '" + authType + "'");
        }
        idempotencyKey = c.getString("http.multistep.idempotency.key");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        for (SinkRecord r : batch) run(payload(r));
    }

    private void run(Map<String, Object> payload) throws Exception {
        // The key template sees only payload fields, not captured variables. A missing field
        // throws before any call is made.
        String key = idempotencyKey == null ? null : render(idempotencyKey, Map.of(), payload);
        Checkpoint cp;
        synchronized (checkpoints) {
            cp = key == null ? null : checkpoints.get(key);
        }
        // The variables are copied so that this run's captures do not change the map stored in a
        // checkpoint.
        Map<String, Object> vars = new HashMap<>(cp == null ? Map.of() : cp.vars());
        for (int i = cp == null ? 0 : cp.completed(); i < steps.size(); i++) {
            Map<String, Object> step = steps.get(i);
            String method = String.valueOf(step.getOrDefault("method", "POST")).toUpperCase();
            HttpRequest.Builder req = request(render(step.get("url").toString(), vars, payload));
            // An explicit body is rendered recursively. Without one, GET and DELETE send no body
            // and every other method sends the whole payload.
            Object body = step.containsKey("body") ? renderValue(step.get("body"), vars, payload)
                    : (method.equals("GET") || method.equals("DELETE") ? null : payload);
            // A rendered string body is sent verbatim and anything else is written as JSON.
            // Content-Type is set to JSON whenever a body exists.
            req.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(body instanceof String s ? s : MAPPER.writeValueAsString(body)));
            if (body != null) req.header("Content-Type", "application/json");
            if (authHeaderName != null) req.header(authHeaderName, authHeaderValue);
            // Step headers are rendered too and added after the auth header.
            // HttpRequest.Builder.header adds rather than replaces, so a header with the same name
            // is sent twice.
            if (step.get("headers") instanceof Map<?, ?> headers) {
                for (Map.Entry<?, ?> h : headers.entrySet()) {
                    req.header(h.getKey().toString(), render(String.valueOf(h.getValue()), vars, payload));
                }
            }
            HttpResponse<String> resp = send(req);
            if (step.get("capture") instanceof Map<?, ?> capture) {
                JsonNode json = null;
                // A body that is not JSON leaves json null, so only status and header captures
                // yield values for that step.
                try { json = MAPPER.readTree(resp.body()); } catch (Exception ignored) { /* not JSON */ }
                for (Map.Entry<?, ?> e : capture.entrySet()) {
                    vars.put(e.getKey().toString(), capture(String.valueOf(e.getValue()), resp, json));
                }
            }
            // A checkpoint is saved after each step with i + 1 completed. With three steps, if the
            // second one fails, the stored count stays 1, and the next delivery of the same key
            // starts at the second step with the first step's captures.
            if (key != null) {
                synchronized (checkpoints) {
                    checkpoints.put(key, new Checkpoint(i + 1, new HashMap<>(vars)));
                }
            }
        }
    }

    /**
     * status gives the code as an Integer, and header.X gives the first value of header X or null.
     * Any other path walks the JSON: value is the root, a value. prefix is dropped, and numeric
     * segments index arrays, so value.items.0.id on {items:[{id:5}]} gives 5. A missing node or
     * JSON null gives null.
     */
    private static Object capture(String path, HttpResponse<String> resp, JsonNode json) {
        if (path.equals("status")) return resp.statusCode();
        if (path.startsWith("header.")) return resp.headers().firstValue(path.substring(7)).orElse(null);
        if (json == null) return null;
        JsonNode n = json;
        String rest = path.equals("value") ? "" : path.startsWith("value.") ? path.substring(6) : path;
        if (!rest.isEmpty()) {
            for (String part : rest.split("\\.")) n = n.isArray() && part.matches("\\d+") ? n.path(Integer.parseInt(part)) : n.path(part);
        }
        if (n.isMissingNode() || n.isNull()) return null;
        return n.isValueNode() ? MAPPER.convertValue(n, Object.class) : MAPPER.convertValue(n, Object.class);
    }

    /**
     * Renders strings and recurses through maps and lists; numbers, booleans and nulls pass
     * through unchanged.
     */
    private static Object renderValue(Object v, Map<String, Object> vars, Map<String, Object> payload) {
        if (v instanceof String s) return render(s, vars, payload);
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, val) -> out.put(k.toString(), renderValue(val, vars, payload)));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            l.forEach(x -> out.add(renderValue(x, vars, payload)));
            return out;
        }
        return v;
    }

    /**
     * Names are trimmed and looked up first in the captured variables, then as dotted payload
     * paths, so /orders/${id}/ship with vars {id: 42} gives /orders/42/ship. A name found in
     * neither place, or one holding null, throws instead of sending an incomplete request.
     * quoteReplacement keeps any $ or \ in a value literal.
     */
    static String render(String template, Map<String, Object> vars, Map<String, Object> payload) {
        Matcher m = TEMPLATE.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1).trim();
            Object v = vars.containsKey(name) ? vars.get(name) : field(payload, name);
            if (v == null) throw new IllegalArgumentException("HTTP multi-step sink: template variable '" + name + "' has no value");
            m.appendReplacement(sb, Matcher.quoteReplacement(v.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
