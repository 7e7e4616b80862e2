/*
 * Turns a command's result into text on a given stream, in one of three formats that parse picks
 * from the --output value. JSON is indented, YAML uses the YAML mapper, and TABLE chooses a layout
 * by the value's shape: a map becomes KEY/VALUE rows, a non-empty collection whose elements are
 * all maps gets one column per key found in any element, any other collection prints one cell per
 * line, and anything else prints as a single cell. Every table cell goes through cell, which
 * flattens nested maps and lists to compact JSON. Rendering failures surface as
 * IllegalStateException.
 */
package com.cydato.pulse.cli;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Renders a command's result as a table (rows of maps get one column per key, a single map gets
 * KEY/VALUE rows), as pretty JSON, or as YAML.
 */
public final class CliOutput {

    /** The {@code --output} formats. */
    public enum Format { TABLE, JSON, YAML }

    private static final ObjectMapper JSON = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
    private static final ObjectMapper COMPACT = new ObjectMapper();
    private static final YAMLMapper YAML = new YAMLMapper();

    private CliOutput() {}

    /** {@code table | json | yaml} (case-insensitive; null means table). */
    public static Format parse(String value) {
        if (value == null || value.isBlank()) return Format.TABLE;
        try {
            return Format.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Wraps the enum's own error in a message that lists the accepted values; the original
            // exception is not attached.
            throw new IllegalArgumentException("Unknown output format '" + value + "' — use table, json or yaml");
        }
    }

    public static void print(Format format, Object value, PrintStream out) {
        try {
            switch (format) {
                case JSON -> out.println(JSON.writeValueAsString(value));
                // The YAML text is printed as is, with no line break added.
                case YAML -> out.print(YAML.writeValueAsString(value));
                case TABLE -> printTable(value, out);
            }
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Could not render output: " + e.getMessage(), e);
        }
        out.flush();
    }

    private static void printTable(Object value, PrintStream out) {
        if (value instanceof Map<?, ?> map) {
            List<List<String>> rows = new ArrayList<>();
            for (Map.Entry<?, ?> e : map.entrySet()) rows.add(List.of(String.valueOf(e.getKey()), cell(e.getValue())));
            render(List.of("KEY", "VALUE"), rows, out);
        } else if (value instanceof Collection<?> list && !list.isEmpty()
                && list.stream().allMatch(o -> o instanceof Map<?, ?>)) {
            // Columns are the union of keys in first-seen order, and a row lacking a key gets an
            // empty cell; for example [{a:1},{b:2}] prints header "A  B", then "1  " and "   2".
            Set<String> keys = new LinkedHashSet<>();
            for (Object o : list) ((Map<?, ?>) o).keySet().forEach(k -> keys.add(String.valueOf(k)));
            List<List<String>> rows = new ArrayList<>();
            for (Object o : list) {
                Map<?, ?> m = (Map<?, ?>) o;
                List<String> row = new ArrayList<>();
                for (String k : keys) row.add(cell(m.get(k)));
                rows.add(row);
            }
            render(keys.stream().map(k -> k.toUpperCase(Locale.ROOT)).toList(), rows, out);
        } else if (value instanceof Collection<?> list) {
            // Also reached for an empty collection, which prints nothing.
            for (Object o : list) out.println(cell(o));
        } else {
            out.println(cell(value));
        }
    }

    private static void render(List<String> header, List<List<String>> rows, PrintStream out) {
        // Each width starts at the header's length and grows to the longest cell in that column;
        // every row must have as many cells as the header, which both callers ensure.
        int[] width = new int[header.size()];
        for (int i = 0; i < width.length; i++) width[i] = header.get(i).length();
        for (List<String> row : rows) {
            for (int i = 0; i < width.length; i++) width[i] = Math.max(width[i], row.get(i).length());
        }
        out.println(line(header, width));
        for (List<String> row : rows) out.println(line(row, width));
    }

    private static String line(List<String> cells, int[] width) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            if (i > 0) sb.append("  ");
            sb.append(cells.get(i));
            // The last column isn't padded, so lines carry no trailing blanks.
            if (i < cells.size() - 1) sb.append(" ".repeat(width[i] - cells.get(i).length()));
        }
        return sb.toString();
    }

    /** A scalar as text; null as empty; a nested map or list as compact JSON. */
    private static String cell(Object v) {
        if (v == null) return "";
        if (v instanceof Map<?, ?> || v instanceof Collection<?>) {
            try {
                return COMPACT.writeValueAsString(v);
            } catch (JsonProcessingException e) {
                return String.valueOf(v);
            }
        }
        // Newlines become spaces so a single value cannot break a table row across lines.
        return String.valueOf(v).replace('\n', ' ');
    }
}
