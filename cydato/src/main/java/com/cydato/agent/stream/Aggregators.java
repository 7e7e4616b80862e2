/*
 * Turns a text spec into an aggregator that folds event field maps into a running value, and
 * rebuilds aggregators from their map form. parse reads the call form through a regular
 * expression, or else splits at the first colon. It then checks the function and field and builds
 * one FieldAggregator. CompositeAggregator passes each event to its named children and reports
 * their results by name. toMap and fromMap form a pair, so partial state can be stored and
 * restored, and merge combines partial results of the same kind.
 */
package com.cydato.agent.stream;

import com.cydato.agent.reasoning.ConditionEvaluator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Aggregation functions of windows and the aggregate operator. A spec is {@code fn} or
 * {@code fn:field}: {@code count}, {@code sum:f}, {@code avg:f}, {@code min:f}, {@code max:f},
 * {@code first:f}, {@code last:f}, {@code distinct:f} (number of distinct values),
 * {@code stddev:f}, {@code variance:f}, {@code collect_list:f}; or the call form that
 * {@code pulse new} scaffolds: {@code count()}, {@code sum(f)}, {@code distinct_count(f)},
 * {@code countWhere(cond)}, {@code sumWhere(f, cond)} (cond as {@link ConditionEvaluator} reads it).
 */
public final class Aggregators {

    /**
     * Canonical names after lower-casing; distinct_count is rewritten to distinct before this
     * check.
     */
    private static final Set<String> FUNCTIONS = Set.of("count", "sum", "avg", "min", "max", "first", "last", "distinct",
            "stddev", "variance", "collect_list");
    /** fn(), fn(field), fnWhere(cond) and fnWhere(field, cond). */
    private static final Pattern CALL = Pattern.compile("^(\\w+?)(Where)?\\((.*)\\)$", Pattern.DOTALL);

    private Aggregators() {}

    /** Folds event fields into a running result; can be copied, merged and persisted as a map. */
    public interface Aggregator {
        void addEvent(Map<String, Object> fields);

        Object result();

        /** A fresh, empty aggregator of the same kind. */
        Aggregator copy();

        /** Absorbs another aggregator's state of the same kind. */
        void merge(Aggregator other);

        /**
         * Keys and layout must match what fromMap reads back.
         */
        Map<String, Object> toMap();
    }

    /** Throws IllegalArgumentException when the spec is not a known function with its field. */
    public static void validateSpec(String spec) {
        // Builds an aggregator and discards it, so it throws exactly what parse throws.
        parse(spec);
    }

    public static Aggregator parse(String spec) {
        if (spec == null || spec.isBlank()) throw new IllegalArgumentException("empty aggregation spec");
        String fn;
        String field = null;
        String condition = null;
        Matcher call = CALL.matcher(spec.trim());
        // Example: sumWhere(amount, status == 'ok') gives name sum, Where present and args
        // "amount, status == 'ok'", because the lazy name group lets the optional Where suffix
        // split off. Only an exact Where suffix splits off, so sumwhere(x) becomes the unknown
        // function sumwhere.
        if (call.matches()) {
            fn = call.group(1).toLowerCase(Locale.ROOT);
            String args = call.group(3).trim();
            // In a plain call the whole argument text is the field, so count() yields an empty
            // field that the count rule below turns into null.
            if (call.group(2) == null) {
                field = args;
            } else if ("count".equals(fn)) {
                condition = args;
            } else {
                // Only the first comma splits, so a condition may itself contain commas. With no
                // comma both parts are empty, and the empty condition is rejected just below.
                int comma = args.indexOf(',');
                field = comma < 0 ? "" : args.substring(0, comma).trim();
                condition = comma < 0 ? "" : args.substring(comma + 1).trim();
            }
            if (condition != null && condition.isEmpty()) {
                throw new IllegalArgumentException("aggregation '" + call.group(1) + "Where' requires a condition");
            }
        } else {
            // Colon form: sum:amount gives fn sum and field amount, and the limit of 2 keeps any
            // further colons inside the field.
            String[] parts = spec.trim().split(":", 2);
            fn = parts[0].trim().toLowerCase(Locale.ROOT);
            field = parts.length > 1 ? parts[1].trim() : null;
        }
        if ("distinct_count".equals(fn)) fn = "distinct";
        // count with no field counts every passing event, while count:f counts only events whose f
        // is non-null.
        if ("count".equals(fn) && field != null && field.isEmpty()) field = null;
        if (!FUNCTIONS.contains(fn)) {
            throw new IllegalArgumentException("unknown aggregation '" + fn + "' — use " + FUNCTIONS);
        }
        // Every other function needs a field, so sum() and sum: both fail here.
        if (!"count".equals(fn) && (field == null || field.isEmpty())) {
            throw new IllegalArgumentException("aggregation '" + fn + "' requires a field, e.g. " + fn + ":amount");
        }
        return new FieldAggregator(fn, field, condition);
    }

    /**
     * Same as parse("count"): counts every event.
     */
    public static Aggregator count() {
        return new FieldAggregator("count", null, null);
    }

    public static CompositeAggregator composite() {
        return new CompositeAggregator();
    }

    /** Rebuilds an aggregator, with its state, from {@link Aggregator#toMap()}. */
    @SuppressWarnings("unchecked")
    public static Aggregator fromMap(Map<String, Object> map) {
        // A composite map rebuilds each child recursively, in the stored map's iteration order.
        if ("composite".equals(map.get("type"))) {
            CompositeAggregator c = composite();
            ((Map<String, Object>) map.get("children")).forEach((name, child) ->
                    c.add(name, fromMap((Map<String, Object>) child)));
            return c;
        }
        FieldAggregator a = new FieldAggregator(String.valueOf(map.get("type")), (String) map.get("field"),
                (String) map.get("condition"));
        // Counts come back as any Number, since a JSON round-trip can turn a long into an Integer;
        // missing entries start at zero.
        a.count = ((Number) map.getOrDefault("count", 0)).longValue();
        a.sum = toDouble(map.getOrDefault("sum", 0));
        a.sumOfSquares = toDouble(map.getOrDefault("sumOfSquares", 0));
        if (map.get("values") instanceof List<?> l) a.values.addAll(l);
        // A null min or max means no value was seen yet, as in addEvent.
        a.min = map.get("min") != null ? toDouble(map.get("min")) : null;
        a.max = map.get("max") != null ? toDouble(map.get("max")) : null;
        a.first = map.get("first");
        a.last = map.get("last");
        // Distinct entries are kept as strings, the same form addEvent stores.
        if (map.get("distinct") instanceof List<?> l) l.forEach(v -> a.distinct.add(String.valueOf(v)));
        return a;
    }

    /** Numbers as they are, numeric strings parsed, anything else 0. */
    public static double toDouble(Object v) {
        if (v instanceof Number n) return n.doubleValue();
        if (v instanceof String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0.0;
            }
        }
        return 0.0;
    }

    /** One function over one field, of the events that meet the condition when there is one. */
    static final class FieldAggregator implements Aggregator {
        final String fn;
        final String field;
        final String condition;
        /**
         * Null when there is no condition; the condition is parsed once, at construction.
         */
        private final Function<Map<String, Object>, Boolean> test;
        /**
         * Running state for every function is kept whatever fn is, except values and distinct,
         * which fill only for collect_list and distinct.
         */
        long count;
        double sum;
        double sumOfSquares;
        final List<Object> values = new ArrayList<>();
        Double min;
        Double max;
        Object first;
        Object last;
        final Set<String> distinct = new LinkedHashSet<>();

        FieldAggregator(String fn, String field, String condition) {
            this.fn = fn;
            this.field = field;
            this.condition = condition;
            this.test = condition == null ? null : ConditionEvaluator.parse(condition);
        }

        @Override
        public synchronized void addEvent(Map<String, Object> fields) {
            // Only a result of exactly Boolean.TRUE passes; false or null drops the event.
            if (test != null && !Boolean.TRUE.equals(test.apply(fields))) return;
            // With no field, each passing event counts and nothing else is tracked.
            if (field == null) {
                count++;
                return;
            }
            Object v = fields.get(field);
            // Events without the field, or with null in it, are not counted at all.
            if (v == null) return;
            count++;
            double d = toDouble(v);
            sum += d;
            sumOfSquares += d * d;
            if ("collect_list".equals(fn)) values.add(v);
            // min and max compare parsed numbers, while first and last keep the raw values; first
            // is set only once, since v is never null here.
            min = min == null ? d : Math.min(min, d);
            max = max == null ? d : Math.max(max, d);
            if (first == null) first = v;
            last = v;
            if ("distinct".equals(fn)) distinct.add(String.valueOf(v));
        }

        @Override
        public synchronized Object result() {
            // Before any event, avg, variance and stddev give 0.0, sum gives 0.0, and min, max,
            // first and last give null.
            return switch (fn) {
                case "count" -> count;
                case "sum" -> sum;
                case "avg" -> count == 0 ? 0.0 : sum / count;
                case "min" -> min;
                case "max" -> max;
                case "first" -> first;
                case "last" -> last;
                case "variance" -> variance();
                case "stddev" -> Math.sqrt(variance());
                case "collect_list" -> new ArrayList<>(values);
                // Reached for distinct and for any name not listed above, and reports the number
                // of distinct string forms.
                default -> (long) distinct.size();
            };
        }

        /**
         * Population variance as E[x²] − mean². Example: values 2 and 4 give sum 6, sumOfSquares
         * 20 and mean 3, so 20/2 − 9 = 1 and stddev 1. Rounding can make the difference slightly
         * negative, hence the clamp at 0.
         */
        private double variance() {
            if (count == 0) return 0.0;
            double mean = sum / count;
            return Math.max(0.0, sumOfSquares / count - mean * mean);
        }

        @Override
        public Aggregator copy() {
            // State is not copied, only the function, field and condition, and the condition is
            // parsed again.
            return new FieldAggregator(fn, field, condition);
        }

        @Override
        public synchronized void merge(Aggregator other) {
            // An aggregator of another class is ignored, and the function and field are not
            // compared.
            if (!(other instanceof FieldAggregator o)) return;
            count += o.count;
            sum += o.sum;
            sumOfSquares += o.sumOfSquares;
            values.addAll(o.values);
            if (o.min != null) min = min == null ? o.min : Math.min(min, o.min);
            if (o.max != null) max = max == null ? o.max : Math.max(max, o.max);
            // first stays this aggregator's unless it is empty, and last takes the other's, so
            // later partial results should be merged into earlier ones to keep that order.
            if (first == null) first = o.first;
            if (o.last != null) last = o.last;
            distinct.addAll(o.distinct);
        }

        @Override
        public synchronized Map<String, Object> toMap() {
            // The lists and the distinct set are copied, so the map does not change with later
            // events.
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", fn);
            m.put("field", field);
            m.put("condition", condition);
            m.put("count", count);
            m.put("sum", sum);
            m.put("sumOfSquares", sumOfSquares);
            m.put("values", new ArrayList<>(values));
            m.put("min", min);
            m.put("max", max);
            m.put("first", first);
            m.put("last", last);
            m.put("distinct", new ArrayList<>(distinct));
            return m;
        }
    }

    /** Several named aggregators; the result is a map of name to result. */
    public static final class CompositeAggregator implements Aggregator {
        /**
         * Insertion order is kept, so result and toMap list children in the order they were added;
         * adding a name again replaces that child.
         */
        private final Map<String, Aggregator> children = new LinkedHashMap<>();

        public CompositeAggregator add(String name, Aggregator aggregator) {
            children.put(name, aggregator);
            return this;
        }

        @Override
        public void addEvent(Map<String, Object> fields) {
            // Takes no lock itself; each FieldAggregator child synchronizes on its own.
            children.values().forEach(a -> a.addEvent(fields));
        }

        @Override
        public Object result() {
            Map<String, Object> out = new LinkedHashMap<>();
            children.forEach((name, a) -> out.put(name, a.result()));
            return out;
        }

        @Override
        public Aggregator copy() {
            CompositeAggregator c = new CompositeAggregator();
            // Children come back empty, as copy does for a single aggregator.
            children.forEach((name, a) -> c.add(name, a.copy()));
            return c;
        }

        @Override
        public void merge(Aggregator other) {
            if (!(other instanceof CompositeAggregator o)) return;
            // Only names present on both sides merge; children that only the other aggregator has
            // are left out.
            children.forEach((name, a) -> {
                Aggregator theirs = o.children.get(name);
                if (theirs != null) a.merge(theirs);
            });
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> kids = new LinkedHashMap<>();
            children.forEach((name, a) -> kids.put(name, a.toMap()));
            Map<String, Object> m = new LinkedHashMap<>();
            // This type marker is what fromMap checks before rebuilding the children.
            m.put("type", "composite");
            m.put("children", kids);
            return m;
        }
    }
}
