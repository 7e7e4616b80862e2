package com.cydato.pulse.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Per-connector field schema that drives the YAML scaffold, read from the bundled
 * {@code /cli/connector-schemas.json} classpath resource.
 *
 * <p>For each supported connector kind we know which <em>connection</em> fields to emit, which are
 * secrets, whether each is required, and a sample value — secrets are written as
 * {@code ${secret:PULSE_<KIND>_<KEY>}} placeholders that resolve from the local
 * {@code ~/.pulse/secrets.json} (or an env var) instead of being written into the YAML.
 */
public final class ConnectorSchemas {

    /** One scaffolded connection field. */
    public record Field(String key, boolean required, boolean secret, String example, String comment) {}

    /** One supported connector kind. */
    public record Connector(String kind, String displayName, List<String> aliases, List<Field> fields,
                            List<Field> mapping) {}

    private final List<Connector> sources;
    private final List<Connector> sinks;

    private ConnectorSchemas(List<Connector> sources, List<Connector> sinks) {
        this.sources = sources;
        this.sinks = sinks;
    }

    /**
     * Guarded by the synchronized load(). Only a successful load is cached, so a failure is
     * retried on the next call.
     */
    private static ConnectorSchemas cached;

    /** Loads the bundled connector schema (a stable classpath resource, cached). */
    public static synchronized ConnectorSchemas load() {
        if (cached != null) return cached;
        // The leading slash resolves from the classpath root, independent of this class's package.
        try (InputStream in = ConnectorSchemas.class.getResourceAsStream("/cli/connector-schemas.json")) {
            if (in == null) {
                throw new IllegalStateException("bundled /cli/connector-schemas.json not found on the classpath");
            }
            JsonNode root = new ObjectMapper().readTree(in);
            // A missing "sources" or "sinks" array gives an empty list rather than a failure.
            cached = new ConnectorSchemas(parse(root.get("sources")), parse(root.get("sinks")));
            return cached;
        } catch (IOException e) {
            throw new IllegalStateException("could not read connector-schemas.json: " + e.getMessage(), e);
        }
    }

    private static List<Connector> parse(JsonNode arr) {
        List<Connector> out = new ArrayList<>();
        if (arr == null || !arr.isArray()) return out;
        for (JsonNode c : arr) {
            // path() yields a missing node, so an absent kind becomes "" and displayName defaults
            // to the kind.
            out.add(new Connector(
                    c.path("kind").asText(),
                    c.path("displayName").asText(c.path("kind").asText()),
                    textList(c.get("aliases")),
                    parseFields(c.get("fields")),
                    parseFields(c.get("mapping"))));
        }
        return out;
    }

    private static List<Field> parseFields(JsonNode arr) {
        List<Field> out = new ArrayList<>();
        if (arr == null || !arr.isArray()) return out;
        for (JsonNode f : arr) {
            // Defaults: required and secret false, example "", and comment null only when absent
            // or JSON null.
            out.add(new Field(
                    f.path("key").asText(),
                    f.path("required").asBoolean(false),
                    f.path("secret").asBoolean(false),
                    f.path("example").asText(""),
                    f.hasNonNull("comment") ? f.get("comment").asText() : null));
        }
        return out;
    }

    private static List<String> textList(JsonNode arr) {
        List<String> out = new ArrayList<>();
        if (arr != null && arr.isArray()) for (JsonNode n : arr) out.add(n.asText());
        return out;
    }

    public List<Connector> sources() { return sources; }
    public List<Connector> sinks() { return sinks; }

    /** Resolves a source selection (kind or any alias, case-insensitive) to its connector, or null. */
    public Connector resolveSource(String kindOrAlias) { return resolve(sources, kindOrAlias); }

    /** Resolves a sink selection (kind or any alias, case-insensitive) to its connector, or null. */
    public Connector resolveSink(String kindOrAlias) { return resolve(sinks, kindOrAlias); }

    private static Connector resolve(List<Connector> list, String q) {
        if (q == null) return null;
        // Only the query is trimmed; kinds and aliases are compared as written. File order decides
        // ties, and each connector's kind and aliases are checked before the next connector.
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (Connector c : list) {
            if (c.kind().toLowerCase(Locale.ROOT).equals(needle)) return c;
            for (String a : c.aliases()) {
                if (a.toLowerCase(Locale.ROOT).equals(needle)) return c;
            }
        }
        return null;
    }

    /**
     * Renders a connector into YAML body lines, each prefixed with {@code indent}.
     * Secret fields are emitted as {@code ${secret:PULSE_<KIND>_<KEY>}} placeholders with a comment
     * telling the user how to set the value; plain fields carry their sample value. If the connector
     * has mapping fields, a nested {@code fieldMapping:} block is emitted.
     */
    public static String renderYamlBody(Connector c, String indent) {
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("kind: ").append(c.kind()).append('\n');
        for (Field f : c.fields()) {
            // Values go between double quotes unescaped, so an example's characters reach the YAML
            // as-is.
            sb.append(indent).append(f.key())
              .append(": \"").append(valueFor(c.kind(), f)).append('"')
              .append(comment(c.kind(), f)).append('\n');
        }
        if (!c.mapping().isEmpty()) {
            // Mapping fields are nested two spaces deeper and use the same kind-based secret
            // names.
            sb.append(indent).append("fieldMapping:\n");
            for (Field f : c.mapping()) {
                sb.append(indent).append("  ").append(f.key())
                  .append(": \"").append(valueFor(c.kind(), f)).append('"')
                  .append(comment(c.kind(), f)).append('\n');
            }
        }
        return sb.toString();
    }

    private static String valueFor(String kind, Field f) {
        // A secret field's example is ignored; e.g. kind "kafka", key "sasl.password" gives
        // "${secret:PULSE_KAFKA_SASL_PASSWORD}", the same name the comment tells the user to set.
        return f.secret() ? "${secret:" + ConfigInterpolator.envVarName(kind, f.key()) + "}" : f.example();
    }

    private static String comment(String kind, Field f) {
        List<String> parts = new ArrayList<>();
        // A secret field shows this note instead of "required", even when it is required.
        if (f.secret()) parts.add("secret — pulse secret set " + ConfigInterpolator.envVarName(kind, f.key()) + " (or export it); kept out of git");
        else if (f.required()) parts.add("required");
        if (f.comment() != null && !f.comment().isBlank()) parts.add(f.comment());
        // e.g. "  # required; broker host"; a field with neither note gets no comment.
        return parts.isEmpty() ? "" : "  # " + String.join("; ", parts);
    }

    /** A one-line listing entry. */
    public static String summaryLine(Connector c) {
        String aliases = c.aliases().isEmpty() ? "" : "  (aliases: " + String.join(", ", c.aliases()) + ")";
        return "  " + c.kind() + aliases + "  - " + c.displayName();
    }
}
