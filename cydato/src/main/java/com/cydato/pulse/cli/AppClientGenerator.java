package com.cydato.pulse.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates a typed Pulse client SDK from an app's <b>own</b> OpenAPI descriptor:
 * one generator, three targets — TypeScript, Python, and a Postman
 * collection (Postman collection v2.1) — all from the same derived <em>operation list</em>.
 *
 * <p><b>TypeScript</b> — plain TS + global {@code fetch} (no runtime deps), one method per route:
 * {@code GET/POST/PUT/DELETE} as {@code async} JSON, plus ops that stream
 * ({@code x-pulse-stream}) as Server-Sent Events async-iterables ({@code for await … of client.stream…()}).</p>
 *
 * <p><b>Python</b> — dependency-free {@code from __future__ import annotations} + {@code urllib}
 * + {@code typing} with {@code TypedDict} models and the same SSE iterators.</p>
 *
 * <p><b>Postman</b> — a Postman collection (v2.1): one request per op, {@code {{baseUrl}}} +
 * {@code {{token}}} variables, a bearer {@code auth} with a {@code {{token}}} placeholder,
 * path params as collection variables, JSON bodies pre-filled
 * from a schema example, and {@code Accept: text/event-stream} on streaming ops.</p>
 */
public final class AppClientGenerator {

    /** Output target — parsed from {@code --lang} (short or long form). */
    public enum Lang {
        TYPESCRIPT, PYTHON, POSTMAN;

        public static Lang parse(String raw) {
            if (raw == null) throw new IllegalArgumentException(
                    "--lang is required: typescript | python | postman");
            return switch (raw.trim().toLowerCase(Locale.ROOT)) {
                case "ts", "typescript" -> TYPESCRIPT;
                case "py", "python" -> PYTHON;
                case "postman", "postman-collection" -> POSTMAN;
                default -> throw new IllegalArgumentException(
                        "Unknown --lang '" + raw + "' — expected typescript | python | postman");
            };
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PARAM = Pattern.compile("\\{([^}]+)}");
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
    private static final Set<String> PY_KEYWORDS = Set.of(
            "False", "None", "True", "and", "as", "assert", "async", "await", "break", "class",
            "continue", "def", "del", "elif", "else", "except", "finally", "for", "from", "global",
            "if", "import", "in", "is", "lambda", "nonlocal", "not", "or", "pass", "raise",
            "return", "try", "while", "with", "yield");
    private static final List<String> VERBS = List.of("get", "post", "put", "delete");

    private AppClientGenerator() {}

    /**
     * One REST operation, language-neutral.
     *
     * @param verb      lowercased HTTP method ({@code get}/{@code post}/{@code put}/{@code delete})
     * @param path      the full OpenAPI path ({@code /crm/customers/{id}})
     * @param summary   the op summary (may be blank)
     * @param params    path-parameter names, in order
     * @param hasBody   whether the op takes a JSON body ({@code post}/{@code put})
     * @param stream    whether the op streams Server-Sent Events ({@code x-pulse-stream})
     * @param reqSchema the JSON request-body schema, or {@code null}
     * @param resSchema the first 2xx JSON response schema, or {@code null}
     */
    private record Op(String verb, String path, String summary, List<String> params, boolean hasBody,
                      boolean stream, Map<String, Object> reqSchema, Map<String, Object> resSchema) {}

    /**
     * Render the typed client for {@code appId}'s descriptor in the chosen target.
     *
     * @param doc the parsed OpenAPI document ({@code paths} + {@code components.schemas})
     * @throws IllegalArgumentException if {@code appId} is blank or the descriptor has no {@code paths}
     */
    public static String generate(String appId, Map<String, Object> doc, Lang lang) {
        if (appId == null || appId.isBlank()) throw new IllegalArgumentException("appId is required to name the generated client");
        Object pathsObj = doc == null ? null : doc.get("paths");
        if (!(pathsObj instanceof Map<?, ?> pathsMap) || pathsMap.isEmpty()) {
            throw new IllegalArgumentException("Descriptor has no 'paths' — is this an OpenAPI document for app '" + appId + "'?");
        }
        String version = doc.get("info") instanceof Map<?, ?> info && info.get("version") != null
                ? String.valueOf(info.get("version")) : "1";

        Map<String, Object> schemas = new LinkedHashMap<>();
        if (doc.get("components") instanceof Map<?, ?> comp && comp.get("schemas") instanceof Map<?, ?> sc) {
            for (Map.Entry<?, ?> e : sc.entrySet()) {
                if (e.getValue() instanceof Map<?, ?> s) schemas.put(String.valueOf(e.getKey()), s);
            }
        }

        List<Op> ops = new ArrayList<>();
        Set<String> usedNames = new LinkedHashSet<>();
        for (Map.Entry<?, ?> e : pathsMap.entrySet()) {
            String path = String.valueOf(e.getKey());
            if (!(e.getValue() instanceof Map<?, ?> verbs)) continue;
            for (String verb : VERBS) {
                if (!verbs.containsKey(verb)) continue;
                @SuppressWarnings("unchecked")
                Map<String, Object> opMap = verbs.get(verb) instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
                String summary = opMap.get("summary") == null ? "" : String.valueOf(opMap.get("summary"));
                boolean stream = Boolean.TRUE.equals(opMap.get("x-pulse-stream"));
                List<String> params = pathParams(path);
                boolean hasBody = verb.equals("post") || verb.equals("put");
                ops.add(new Op(verb, path, summary, params, hasBody, stream,
                        requestSchema(opMap), responseSchema(opMap)));
            }
        }
        ops.sort((a, b) -> a.path.equals(b.path) ? a.verb.compareTo(b.verb) : a.path.compareTo(b.path));

        return switch (lang) {
            case TYPESCRIPT -> typescript(appId, version, ops, usedNames, schemas);
            case PYTHON -> python(appId, version, ops, usedNames, schemas);
            case POSTMAN -> postman(appId, version, ops, schemas);
        };
    }

    // ---------------------------------------------------------------------------------------------
    // Postman collection v2.1 (built as plain maps → Jackson), mirroring the op model
    // ---------------------------------------------------------------------------------------------

    private static final String POSTMAN_SCHEMA =
            "https://schema.getpostman.com/json/collection/v2.1.0/collection.json";

    private static String postman(String appId, String version, List<Op> ops, Map<String, Object> schemas) {
        List<Map<String, Object>> items = new ArrayList<>();
        Set<String> pathVars = new LinkedHashSet<>();
        for (Op op : ops) {
            pathVars.addAll(op.params);
            items.add(postmanItem(op, schemas));
        }

        List<Map<String, Object>> variables = new ArrayList<>();
        variables.add(Map.of("key", "baseUrl", "value", "http://localhost:9090"));
        variables.add(Map.of("key", "token", "value", "", "type", "string"));
        for (String p : pathVars) variables.add(Map.of("key", p, "value", ""));

        Map<String, Object> collection = new LinkedHashMap<>();
        collection.put("info", Map.of(
                "name", appId + " API",
                "schema", POSTMAN_SCHEMA,
                "description", "Generated by `pulse app gen-client --lang postman` from the OpenAPI of app '"
                        + appId + "' (v" + version + "). Set {{baseUrl}} and {{token}} (a Pulse JWT), then Send."));
        collection.put("auth", Map.of("type", "bearer",
                "bearer", List.of(Map.of("key", "token", "value", "{{token}}", "type", "string"))));
        collection.put("variable", variables);
        collection.put("item", items);

        try {
            return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(collection);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("failed to render Postman collection: " + e.getMessage(), e);
        }
    }

    private static Map<String, Object> postmanItem(Op op, Map<String, Object> schemas) {
        List<String> segs = new ArrayList<>();
        for (String s : op.path.split("/")) {
            if (s.isBlank()) continue;
            Matcher m = PARAM.matcher(s);
            segs.add(m.matches() ? "{{" + m.group(1) + "}}" : s);   // {id} → {{id}} collection var
        }

        Map<String, Object> url = new LinkedHashMap<>();
        url.put("raw", "{{baseUrl}}/" + String.join("/", segs));
        url.put("host", List.of("{{baseUrl}}"));
        url.put("path", segs);

        Map<String, Object> request = new LinkedHashMap<>();
        request.put("method", op.verb.toUpperCase(Locale.ROOT));
        List<Map<String, Object>> headers = new ArrayList<>();
        if (op.stream) headers.add(Map.of("key", "Accept", "value", "text/event-stream"));
        if (op.hasBody) {
            headers.add(Map.of("key", "Content-Type", "value", "application/json"));
            Object example = op.reqSchema != null ? exampleFor(op.reqSchema, schemas, 0) : new LinkedHashMap<>();
            String raw;
            try { raw = JSON.writerWithDefaultPrettyPrinter().writeValueAsString(example); }
            catch (JsonProcessingException e) { raw = "{}"; }
            request.put("body", Map.of("mode", "raw", "raw", raw,
                    "options", Map.of("raw", Map.of("language", "json"))));
        }
        request.put("header", headers);
        request.put("url", url);

        Map<String, Object> item = new LinkedHashMap<>();
        String name = op.summary != null && !op.summary.isBlank() ? op.summary
                : (op.verb.toUpperCase(Locale.ROOT) + " /" + String.join("/", segs));
        item.put("name", name + (op.stream ? "  (SSE)" : ""));
        item.put("request", request);
        return item;
    }

    /**
     * A value shaped like a schema — an example for a JSON body. Depth-capped against cycles:
     * {@code null} for a {@code null} schema or past the depth cap; an empty object for an
     * unresolvable {@code $ref}.
     */
    private static Object exampleFor(Map<String, Object> schema, Map<String, Object> schemas, int depth) {
        if (schema == null || depth > 6) return null;
        String ref = refName(schema);
        if (ref != null) {
            Object target = schemas.get(ref);
            return target instanceof Map<?, ?> m ? exampleFor((Map<String, Object>) m, schemas, depth + 1) : new LinkedHashMap<String, Object>();
        }
        String type = schema.get("type") instanceof String t ? t : (schema.containsKey("properties") ? "object" : "string");
        return switch (type) {
            default -> "";          // string + anything unknown
            case "boolean" -> false;
            case "number", "integer" -> 0;
            case "object" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                if (schema.get("properties") instanceof Map<?, ?> props) {
                    for (Map.Entry<?, ?> e : props.entrySet()) {
                        if (e.getValue() instanceof Map<?, ?> ps) {
                            out.put(String.valueOf(e.getKey()), exampleFor((Map<String, Object>) ps, schemas, depth + 1));
                        }
                    }
                }
                yield out;
            }
            case "array" -> {
                Object items = schema.get("items") instanceof Map<?, ?> is ? exampleFor((Map<String, Object>) is, schemas, depth + 1) : null;
                List<Object> list = new ArrayList<>();
                if (items != null) list.add(items);   // no item example → empty list
                yield list;
            }
        };
    }

    /** The JSON {@code requestBody} schema of an operation ({@code requestBody.content.application/json.schema}), or {@code null}. */
    private static Map<String, Object> requestSchema(Map<String, Object> opMap) {
        if (opMap.get("requestBody") instanceof Map<?, ?> rb && rb.get("content") instanceof Map<?, ?> c
                && c.get("application/json") instanceof Map<?, ?> mt && mt.get("schema") instanceof Map<?, ?> s) {
            return (Map<String, Object>) s;
        }
        return null;
    }

    /** The first 2xx JSON response schema, or {@code null}. */
    private static Map<String, Object> responseSchema(Map<String, Object> opMap) {
        if (!(opMap.get("responses") instanceof Map<?, ?> resp)) return null;
        for (Object codeObj : resp.keySet()) {
            String code = String.valueOf(codeObj);
            if (!code.startsWith("2")) continue;
            if (resp.get(codeObj) instanceof Map<?, ?> r
                    && r.get("content") instanceof Map<?, ?> c
                    && c.get("application/json") instanceof Map<?, ?> mt
                    && mt.get("schema") instanceof Map<?, ?> s) {
                return (Map<String, Object>) s;
            }
        }
        return null;
    }

    private static List<String> pathParams(String path) {
        List<String> out = new ArrayList<>();
        Matcher m = PARAM.matcher(path);
        while (m.find()) out.add(m.group(1));
        return out;
    }

    /** Path segments after the app id (the tail), e.g. {@code /api/crm/customers} under {@code crm} → {@code [customers]}. */
    private static List<String> tail(String appId, String path) {
        String[] segs = path.split("/");
        List<String> all = new ArrayList<>();
        for (String s : segs) if (!s.isBlank()) all.add(s);
        int idx = all.indexOf(appId);
        List<String> tail = idx >= 0 ? all.subList(idx + 1, all.size()) : all;
        return new ArrayList<>(tail);
    }

    private static String pascal(String s) {
        String cleaned = s.replaceAll("[^A-Za-z0-9]+", " ").trim();
        if (cleaned.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        for (String w : cleaned.split("\\s+")) {
            b.append(Character.toUpperCase(w.charAt(0)));
            if (w.length() > 1) b.append(w.substring(1));
        }
        return b.toString();
    }

    private static String snake(String camel) {
        return camel.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT);
    }

    /** A unique, method-name-safe camelCase name for an operation, from verb + path tail. */
    private static String methodName(String appId, Op op, Set<String> used) {
        StringBuilder b = new StringBuilder(op.stream ? "stream" : op.verb);
        List<String> by = new ArrayList<>();
        for (String seg : tail(appId, op.path)) {
            Matcher m = PARAM.matcher(seg);
            if (m.matches()) by.add(pascal(m.group(1)));
            else b.append(pascal(seg));
        }
        if (!by.isEmpty()) b.append("By").append(String.join("And", by));
        String base = b.toString();
        String name = base;
        for (int n = 2; !used.add(name); name = base + (n++)) { /* dedupe */ }
        return name;
    }

    private static String refName(Map<String, Object> schema) {
        if (schema == null || !(schema.get("$ref") instanceof String r)) return null;
        int slash = r.lastIndexOf('/');
        return slash >= 0 ? r.substring(slash + 1) : r;
    }

    // ---------------------------------------------------------------------------------------------
    // TypeScript
    // ---------------------------------------------------------------------------------------------

    /** Map an OpenAPI JSON schema to a TypeScript type expression. */
    private static String tsType(Map<String, Object> schema) {
        if (schema == null) return "unknown";
        String ref = refName(schema);
        if (ref != null) return sanitizeTypeName(ref);
        Object type = schema.get("type");
        if ("array".equals(type)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> items = schema.get("items") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
            String inner = tsType(items);
            return (inner.contains("|") ? "(" + inner + ")" : inner) + "[]";
        }
        if ("object".equals(type)) return "Record<string, unknown>";
        if ("string".equals(type)) return "string";
        if ("integer".equals(type) || "number".equals(type)) return "number";
        if ("boolean".equals(type)) return "boolean";
        return "unknown";
    }

    private static String typescript(String appId, String version, List<Op> ops, Set<String> used,
                                     Map<String, Object> schemas) {
        String cls = pascal(appId) + "Client";
        StringBuilder sb = new StringBuilder();
        sb.append("/* Generated by `pulse app gen-client` for app \"").append(appId).append("\" (v").append(version)
                .append("). Do not edit —\n")
          .append("   re-run gen-client after changing the app manifest. */\n\n");

        // models
        for (Map.Entry<String, Object> e : schemas.entrySet()) {
            Map<String, Object> schema = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            String name = sanitizeTypeName(e.getKey());
            Map<String, Object> props = schema.get("properties") instanceof Map<?, ?> p ? (Map<String, Object>) p : null;
            if (props == null || props.isEmpty()) {
                sb.append("export type ").append(name).append(" = Record<string, unknown>;\n\n");
                continue;
            }
            Set<String> required = new LinkedHashSet<>();
            if (schema.get("required") instanceof List<?> req) req.forEach(r -> required.add(String.valueOf(r)));
            sb.append("export interface ").append(name).append(" {\n");
            for (Map.Entry<String, Object> pe : props.entrySet()) {
                String field = pe.getKey();
                Map<String, Object> fs = pe.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
                String key = IDENT.matcher(field).matches() ? field : "'" + field.replace("'", "\\'") + "'";
                boolean opt = !required.contains(field);
                sb.append("  ").append(key).append(opt ? "?" : "").append(": ").append(tsType(fs)).append(";\n");
            }
            sb.append("}\n\n");
        }

        // options + client class
        sb.append("export interface PulseClientOptions {\n")
          .append("  /** Base URL of the Pulse server, e.g. http://localhost:9090 */\n")
          .append("  baseUrl: string;\n")
          .append("  /** Bearer token (JWT from `pulse login`). Optional for anonymous-allowed routes. */\n")
          .append("  token?: string;\n")
          .append("  /** Custom fetch (defaults to the global fetch). */\n")
          .append("  fetchImpl?: typeof fetch;\n")
          .append("}\n\n");

        sb.append("export class ").append(cls).append(" {\n")
          .append("  private readonly baseUrl: string;\n")
          .append("  private readonly token?: string;\n")
          .append("  private readonly f: typeof fetch;\n\n")
          .append("  constructor(opts: PulseClientOptions) {\n")
          .append("    this.baseUrl = opts.baseUrl.replace(/\\/+$/, '');\n")
          .append("    this.token = opts.token;\n")
          .append("    this.f = opts.fetchImpl ?? globalThis.fetch.bind(globalThis); // bind: avoids 'Illegal invocation'\n")
          .append("  }\n\n")
          .append("  private async call<T>(method: string, path: string, body?: unknown): Promise<T> {\n")
          .append("    const headers: Record<string, string> = { Accept: 'application/json' };\n")
          .append("    if (this.token) headers['Authorization'] = `Bearer ${this.token}`;\n")
          .append("    if (body !== undefined) headers['Content-Type'] = 'application/json';\n")
          .append("    const res = await this.f(this.baseUrl + path, {\n")
          .append("      method,\n")
          .append("      headers,\n")
          .append("      body: body !== undefined ? JSON.stringify(body) : undefined,\n")
          .append("    });\n")
          .append("    const text = await res.text();\n")
          .append("    if (!res.ok) {\n")
          .append("      throw new Error(`Pulse API ${method} ${path} -> HTTP ${res.status}: ${text}`);\n")
          .append("    }\n")
          .append("    return (text ? JSON.parse(text) : undefined) as T;\n")
          .append("  }\n\n")
          .append("  private async *sse<T>(path: string, signal?: AbortSignal): AsyncGenerator<T> {\n")
          .append("    const headers: Record<string, string> = { Accept: 'text/event-stream' };\n")
          .append("    if (this.token) headers['Authorization'] = `Bearer ${this.token}`;\n")
          .append("    const res = await this.f(this.baseUrl + path, { method: 'GET', headers, signal });\n")
          .append("    if (!res.ok || !res.body) {\n")
          .append("      throw new Error(`Pulse SSE GET ${path} -> HTTP ${res.status}`);\n")
          .append("    }\n")
          .append("    const reader = res.body.getReader();\n")
          .append("    const decoder = new TextDecoder();\n")
          .append("    let buf = '';\n")
          .append("    try {\n")
          .append("      for (;;) {\n")
          .append("        const { value, done } = await reader.read();\n")
          .append("        if (done) break;\n")
          .append("        buf += decoder.decode(value, { stream: true });\n")
          .append("        let sep;\n")
          .append("        while ((sep = buf.indexOf('\\n\\n')) >= 0) {\n")
          .append("          const frame = buf.slice(0, sep);\n")
          .append("          buf = buf.slice(sep + 2);\n")
          .append("          const data = frame.split('\\n')\n")
          .append("            .filter((l) => l.startsWith('data:'))\n")
          .append("            .map((l) => l.slice(5).replace(/^ /, ''))\n")
          .append("            .join('\\n');\n")
          .append("          if (data) { try { yield JSON.parse(data) as T; } catch { yield data as unknown as T; } }\n")
          .append("        }\n")
          .append("      }\n")
          .append("    } finally {\n")
          .append("      await reader.cancel().catch(() => {});\n")
          .append("      reader.releaseLock();\n")
          .append("    }\n")
          .append("  }\n\n")
          .append("  /** Generic escape hatch — call any route by method + path. */\n")
          .append("  request<T = unknown>(method: string, path: string, body?: unknown): Promise<T> {\n")
          .append("    return this.call<T>(method, path, body);\n")
          .append("  }\n");

        // operations
        for (Op op : ops) {
            String name = methodName(appId, op, used);
            String doc = op.summary.isBlank() ? (op.verb.toUpperCase(Locale.ROOT) + " " + op.path) : op.summary;
            String tsPath = op.path;
            for (String p : op.params) {
                tsPath = tsPath.replace("{" + p + "}", "${encodeURIComponent(String(" + safeIdent(p) + "))}");
            }
            if (op.stream) {
                List<String> args = new ArrayList<>();
                for (String p : op.params) args.add(safeIdent(p) + ": string | number");
                args.add("signal?: AbortSignal");
                sb.append("\n  /** ").append(doc).append(" — GET ").append(op.path)
                        .append(" (Server-Sent Events; `for await (const e of client.").append(name).append("()) { … }`) */\n");
                sb.append("  ").append(name).append('(').append(String.join(", ", args))
                        .append("): AsyncGenerator<unknown> {\n");
                sb.append("    return this.sse(`").append(tsPath).append("`, signal);\n");
                sb.append("  }\n");
                continue;
            }
            List<String> args = new ArrayList<>();
            for (String p : op.params) args.add(safeIdent(p) + ": string | number");
            if (op.hasBody) args.add("body: " + tsType(op.reqSchema));
            String ret = tsType(op.resSchema);
            sb.append("\n  /** ").append(doc).append(" — ").append(op.verb.toUpperCase(Locale.ROOT)).append(' ').append(op.path).append(" */\n");
            sb.append("  async ").append(name).append('(').append(String.join(", ", args)).append("): Promise<").append(ret).append("> {\n");
            sb.append("    return this.call<").append(ret).append(">('").append(op.verb.toUpperCase(Locale.ROOT))
                    .append("', `").append(tsPath).append('`')
                    .append(op.hasBody ? ", body" : "").append(");\n");
            sb.append("  }\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Python
    // ---------------------------------------------------------------------------------------------

    /** Map an OpenAPI JSON schema to a Python type expression (forward-references via strings). */
    private static String pyType(Map<String, Object> schema) {
        if (schema == null) return "Any";
        String ref = refName(schema);
        if (ref != null) return "\"" + sanitizeTypeName(ref) + "\"";
        Object type = schema.get("type");
        if ("array".equals(type)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> items = schema.get("items") instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
            return "List[" + pyType(items) + "]";
        }
        if ("object".equals(type)) return "Dict[str, Any]";
        if ("string".equals(type)) return "str";
        if ("integer".equals(type)) return "int";
        if ("number".equals(type)) return "float";
        if ("boolean".equals(type)) return "bool";
        return "Any";
    }

    private static String sanitizeTypeName(String raw) {
        String s = pascal(raw);
        return s.isEmpty() ? "Unknown" : s;
    }

    private static String python(String appId, String version, List<Op> ops, Set<String> used,
                                 Map<String, Object> schemas) {
        String cls = pascal(appId) + "Client";
        StringBuilder sb = new StringBuilder();
        sb.append("\"\"\"Generated by `pulse app gen-client` for app \"").append(appId).append("\" (v").append(version)
                .append("). Do not edit —\n")
          .append("re-run gen-client after changing the app manifest. Dependency-free (urllib only).\n\"\"\"\n")
          .append("from __future__ import annotations\n\n")
          .append("import json\n")
          .append("import urllib.error\n")
          .append("import urllib.request\n")
          .append("from typing import Any, Dict, Iterator, List, Optional, TypedDict\n")
          .append("from urllib.parse import quote\n\n\n");

        // models
        for (Map.Entry<String, Object> e : schemas.entrySet()) {
            Map<String, Object> schema = e.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            String name = sanitizeTypeName(e.getKey());
            Map<String, Object> props = schema.get("properties") instanceof Map<?, ?> p ? (Map<String, Object>) p : null;
            boolean allIdent = props != null && props.keySet().stream()
                    .allMatch(k -> IDENT.matcher(k).matches() && !PY_KEYWORDS.contains(k));
            if (props == null || props.isEmpty() || !allIdent) {
                sb.append(name).append(" = Dict[str, Any]\n\n\n");
                continue;
            }
            sb.append("class ").append(name).append("(TypedDict, total=False):\n");
            for (Map.Entry<String, Object> pe : props.entrySet()) {
                Map<String, Object> fs = pe.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
                sb.append("    ").append(pe.getKey()).append(": ").append(pyType(fs)).append("\n");
            }
            sb.append("\n\n");
        }

        sb.append("class ").append(cls).append(":\n")
          .append("    def __init__(self, base_url: str, token: Optional[str] = None) -> None:\n")
          .append("        self._base = base_url.rstrip(\"/\")\n")
          .append("        self._token = token\n\n")
          .append("    def _call(self, method: str, path: str, body: Any = None) -> Any:\n")
          .append("        data = None\n")
          .append("        headers = {\"Accept\": \"application/json\"}\n")
          .append("        if body is not None:\n")
          .append("            data = json.dumps(body).encode(\"utf-8\")\n")
          .append("            headers[\"Content-Type\"] = \"application/json\"\n")
          .append("        if self._token:\n")
          .append("            headers[\"Authorization\"] = \"Bearer \" + self._token\n")
          .append("        req = urllib.request.Request(self._base + path, data=data, headers=headers, method=method)\n")
          .append("        try:\n")
          .append("            with urllib.request.urlopen(req) as resp:\n")
          .append("                raw = resp.read().decode(\"utf-8\")\n")
          .append("        except urllib.error.HTTPError as e:\n")
          .append("            detail = e.read().decode(\"utf-8\", \"replace\")\n")
          .append("            raise RuntimeError(f\"Pulse API {method} {path} -> HTTP {e.code}: {detail}\") from e\n")
          .append("        return json.loads(raw) if raw else None\n\n")
          .append("    def _sse(self, path: str) -> Iterator[Any]:\n")
          .append("        headers = {\"Accept\": \"text/event-stream\"}\n")
          .append("        if self._token:\n")
          .append("            headers[\"Authorization\"] = \"Bearer \" + self._token\n")
          .append("        req = urllib.request.Request(self._base + path, headers=headers, method=\"GET\")\n")
          .append("        resp = urllib.request.urlopen(req)\n")
          .append("        data_lines: List[str] = []\n")
          .append("        for raw in resp:\n")
          .append("            line = raw.decode(\"utf-8\").rstrip(\"\\n\").rstrip(\"\\r\")\n")
          .append("            if line == \"\":\n")
          .append("                if data_lines:\n")
          .append("                    payload = \"\\n\".join(data_lines)\n")
          .append("                    data_lines = []\n")
          .append("                    try:\n")
          .append("                        yield json.loads(payload)\n")
          .append("                    except json.JSONDecodeError:\n")
          .append("                        yield payload\n")
          .append("            elif line.startswith(\"data:\"):\n")
          .append("                data_lines.append(line[5:].lstrip(\" \"))\n\n")
          .append("    def request(self, method: str, path: str, body: Any = None) -> Any:\n")
          .append("        \"\"\"Generic escape hatch — call any route by method + path.\"\"\"\n")
          .append("        return self._call(method, path, body)\n");

        for (Op op : ops) {
            String name = snake(methodName(appId, op, used));
            String doc = op.summary.isBlank() ? (op.verb.toUpperCase(Locale.ROOT) + " " + op.path) : op.summary;
            String pyPath = op.path;
            for (String p : op.params) {
                pyPath = pyPath.replace("{" + p + "}", "{quote(str(" + safeIdent(p) + "))}");
            }
            boolean fstring = !op.params.isEmpty();
            if (op.stream) {
                List<String> args = new ArrayList<>();
                args.add("self");
                for (String p : op.params) args.add(safeIdent(p) + ": str");
                sb.append("\n    # ").append(doc).append(" — GET ").append(op.path)
                        .append(" (Server-Sent Events; `for event in client.").append(name).append("(): ...`)\n");
                sb.append("    def ").append(name).append('(').append(String.join(", ", args))
                        .append(") -> Iterator[Any]:\n");
                sb.append("        return self._sse(").append(fstring ? "f" : "").append('"').append(pyPath).append("\")\n");
                continue;
            }
            List<String> args = new ArrayList<>();
            args.add("self");
            for (String p : op.params) args.add(safeIdent(p) + ": str");
            if (op.hasBody) args.add("body: " + pyType(op.reqSchema));
            String ret = pyType(op.resSchema);
            sb.append("\n    # ").append(doc).append(" — ").append(op.verb.toUpperCase(Locale.ROOT)).append(' ').append(op.path).append('\n');
            sb.append("    def ").append(name).append('(').append(String.join(", ", args)).append(") -> ").append(ret).append(":\n");
            sb.append("        return self._call(\"").append(op.verb.toUpperCase(Locale.ROOT)).append("\", ")
                    .append(fstring ? "f" : "").append('"').append(pyPath).append('"')
                    .append(op.hasBody ? ", body" : "").append(")\n");
        }
        return sb.toString();
    }

    /** A safe Python/TS identifier from a path-param name. */
    private static String safeIdent(String raw) {
        String s = raw.replaceAll("[^A-Za-z0-9_]", "_");
        if (s.isEmpty() || Character.isDigit(s.charAt(0))) s = "_" + s;
        if (PY_KEYWORDS.contains(s)) s = s + "_";
        return s;
    }
}
