package com.cydato.pulse.apps;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Infers a JSON-Schema–shaped contract ({@code {type, properties, required,
 * additionalProperties}}) from a handful of observed {@link JsonNode}
 * samples.
 *
 * <p>A field present in every sample and non-null in all of them is
 * {@code required}; a field absent or null in any sample is optional; a field
 * whose observed types disagree (or is always null) falls back to a permissive
 * "any" schema rather than guessing a type. Nested objects recurse into nested
 * {@code properties}; arrays infer an {@code items} contract from the element
 * samples. Depth is bounded.
 */
public final class SchemaInferrer {

    /** Cap on the nesting depth of inferred object schemas. */
    private static final int MAX_DEPTH = 4;

    private SchemaInferrer() {}

    /**
     * Infer a contract from {@code samples}. Returns {@code null} when there
     * are no object samples.
     */
    public static Map<String, Object> infer(List<JsonNode> samples) {
        // The top level counts as depth 1. With MAX_DEPTH 4, objects up to four levels deep get
        // properties and deeper ones become open objects.
        return inferObject(samples, 1);
    }

    /** Infer an object-root schema; non-object samples are ignored. */
    private static Map<String, Object> inferObject(List<JsonNode> samples, int depth) {
        List<JsonNode> objects = new ArrayList<>();
        // Nulls and non-object samples are skipped. If none remain, the result is null.
        for (JsonNode s : samples) if (s != null && s.isObject()) objects.add(s);
        if (objects.isEmpty()) return null;

        // Union of field names, first-seen order, so the schema is stable.
        Set<String> fields = new LinkedHashSet<>();
        for (JsonNode o : objects) o.fieldNames().forEachRemaining(fields::add);

        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        for (String field : fields) {
            List<JsonNode> vals = new ArrayList<>(objects.size());
            int present = 0, nonNull = 0;
            for (JsonNode o : objects) {
                // has() is true for an explicit JSON null, so present counts nulls while nonNull
                // does not.
                if (o.has(field)) {
                    present++;
                    JsonNode v = o.get(field);
                    vals.add(v);
                    if (!v.isNull()) nonNull++;
                }
            }
            // vals holds only samples that carry the field. An absent field is therefore optional
            // but not nullable; only an explicit null sets nullable.
            properties.put(field, inferValue(vals, depth));
            // required ⇔ always present AND always non-null across samples.
            if (present == objects.size() && nonNull == objects.size()) {
                required.add(field);
            }
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // With no required fields, the key is omitted rather than written as an empty list.
        if (!required.isEmpty()) schema.put("required", required);
        schema.put("additionalProperties", Boolean.TRUE); // additive — never reject extras
        return schema;
    }

    /** Infer the schema for a single field from its observed values. */
    private static Map<String, Object> inferValue(List<JsonNode> vals, int depth) {
        boolean nullable = false;
        // Collect every non-null JSON kind observed; anything but exactly one ⇒ any.
        Set<String> kinds = new LinkedHashSet<>();
        boolean anyFloat = false;
        List<JsonNode> objectVals = new ArrayList<>();
        List<JsonNode> arrayElems = new ArrayList<>();

        for (JsonNode v : vals) {
            // A field seen only as null leaves kinds empty and yields just {nullable: true}.
            if (v == null || v.isNull()) { nullable = true; continue; }
            if (v.isObject()) { kinds.add("object"); objectVals.add(v); }
            else if (v.isArray()) {
                kinds.add("array");
                // Elements from every array sample are pooled, so items describes all of them
                // together.
                v.forEach(arrayElems::add);
            } else if (v.isBoolean()) kinds.add("boolean");
            else if (v.isNumber()) {
                kinds.add("number");
                // Integers and floats share one kind, and a single float among them widens the
                // type to number.
                if (!v.isIntegralNumber()) anyFloat = true;
            }
            else kinds.add("string");
        }

        Map<String, Object> s = new LinkedHashMap<>();
        if (kinds.size() != 1) {
            // Mixed or no observed types — permissive "any".
            if (nullable) s.put("nullable", Boolean.TRUE);
            return s;
        }

        String kind = kinds.iterator().next();
        switch (kind) {
            case "object" -> {
                // Depth grows only through nested objects, not through arrays.
                if (depth >= MAX_DEPTH) {
                    s.put("type", "object"); s.put("additionalProperties", Boolean.TRUE);
                } else {
                    Map<String, Object> nested = inferObject(objectVals, depth + 1);
                    // The nested object schema is used directly, with nullable added onto it.
                    if (nested != null) { s = nested; return applyNullable(s, nullable); }
                    s.put("type", "object"); s.put("additionalProperties", Boolean.TRUE);
                }
            }
            case "array" -> {
                s.put("type", "array");
                Map<String, Object> items = arrayElems.isEmpty()
                        ? new LinkedHashMap<>() : inferValue(arrayElems, depth);
                s.put("items", items);
            }
            case "boolean" -> s.put("type", "boolean");
            case "number" -> s.put("type", anyFloat ? "number" : "integer");
            default -> s.put("type", "string");
        }
        return applyNullable(s, nullable);
    }

    private static Map<String, Object> applyNullable(Map<String, Object> s, boolean nullable) {
        if (nullable) s.put("nullable", Boolean.TRUE);
        return s;
    }
}
