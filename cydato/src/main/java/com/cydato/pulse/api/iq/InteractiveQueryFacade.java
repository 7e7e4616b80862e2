package com.cydato.pulse.api.iq;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.agent.stream.state.StateBackend;
import com.cydato.pulse.dataplane.state.StateHistoryStore;
import com.cydato.pulse.dataplane.state.StreamingStateBackendRegistry;
import com.cydato.pulse.security.OrgContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Pure (servlet-agnostic) orchestration for the Interactive State Query API.
 *
 * <p>Resolves an agent's backend by agent id via {@link StreamingStateBackendRegistry};
 * this facade renders a read-only summary, a point-lookup, and a BOUNDED range scan.
 * Nothing here writes to the backend — the facade is strictly an inspection surface.
 *
 * <h2>Local-registry contract</h2>
 * When an agent id is not registered in this process's registry the result is
 * reported as <em>not-queryable</em>.
 *
 * <h2>Point lookup vs scan</h2>
 * A point lookup consults the backend directly ({@code containsKey} + {@code get}).
 *
 * <h2>Bounded scan</h2>
 * {@code scan} drives {@link StateBackend#scan(String, String)} through the
 * <em>closeable</em> {@link StateBackend.ScanIterator} view and stops after
 * {@code limit} entries (hard-capped at {@value #MAX_PAGE}), reporting a {@code truncated}
 * flag when more keys remained. It never materializes the full keyspace.
 * {@code start}/{@code end} are forwarded verbatim to the backend.
 *
 * <p>This class imports NO {@code jakarta.servlet} types so its orchestration logic is
 * unit-testable without a servlet container.
 */
public final class InteractiveQueryFacade {

    /** Hard ceiling on a single scan page, regardless of the requested {@code limit}. */
    public static final int MAX_PAGE = 1000;

    /**
     * Change-history store backing the time-travel / diff / replay surfaces. The
     * facade depends ONLY on the {@link StateHistoryStore} interface.
     *
     * <p>{@code null} when no history store is wired; in that case the time-travel
     * / diff / replay surfaces report {@code available=false} (or not-queryable)
     * rather than crashing. The live summary / get / scan path is unaffected and the
     * facade remains constructible without a history store.
     */
    private final StateHistoryStore history;
    /** Jackson mapper used ONLY to lift a stored JSON value back into a live
     *  Map/List/Number/String graph for the facade surface. */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /** Default page size when the caller supplies no/invalid limit. */
    public static final int DEFAULT_PAGE = 100;
    private final StreamingStateBackendRegistry registry;

    public InteractiveQueryFacade(StreamingStateBackendRegistry registry) {
        this(registry, null);
    }

    /**
     * Full constructor. {@code history} may be {@code null} (time-travel disabled).
     * The live summary / get / scan path works regardless.
     */
    public InteractiveQueryFacade(StreamingStateBackendRegistry registry, StateHistoryStore history) {
        // The registry is mandatory, because every live path goes through it. The history store
        // may be null.
        this.registry = Objects.requireNonNull(registry, "registry");
        this.history = history;
    }

    /** @return {@code true} when a change-history store is wired (time-travel/diff/replay available). */
    public boolean timeTravelEnabled() {
        return history != null;
    }

    // ── Summary ───────────────────────────────────────────────────────────

    /** Render a read-only backend summary for {@code agentId}. */
    public Summary summary(String agentId) {
        StateBackend backend = registry.backendFor(agentId);
        if (backend == null) {
            return Summary.notQueryable(agentId);
        }
        String tag = registry.implementationTagFor(agentId);
        // The size and checkpoint getters are also inside the try, so an IllegalStateException
        // from any of them maps to not-queryable as well, not only one from the probe.
        try {
            // Probe via the tiny containsKey so a closed backend reports not-queryable
            // rather than returning a spurious summary.
            backend.containsKey("__iq_probe__");
            return new Summary(agentId, /*queryable*/ true,
                    tag == null ? "unknown" : tag,
                    backend.hotSize(), backend.hotSizeBytes(),
                    backend.coldSize(), backend.coldSizeBytes(),
                    backend.lastCheckpointId());
        } catch (IllegalStateException closed) {
            return Summary.notQueryable(agentId);
        }
    }

    // ── Point lookup ──────────────────────────────────────────────────────

    /**
     * Point-lookup {@code key} for {@code agentId}. Checks existence first so
     * an absent key is distinguishable from a stored {@code null}, and reads the
     * value directly from the backend.
     */
    public Lookup get(String agentId, String key) {
        Objects.requireNonNull(key, "key");
        StateBackend backend = registry.backendFor(agentId);
        if (backend == null) {
            return Lookup.notQueryable();
        }
        try {
            boolean present = backend.containsKey(key);
            if (!present) {
                return Lookup.absent();
            }
            return new Lookup(/*queryable*/ true, /*present*/ true, backend.get(key));
        } catch (IllegalStateException closed) {
            return Lookup.notQueryable();
        }
    }

    // ── Time-travel point lookup ─────────────────────────────────────────

    /**
     * Look up {@code key} for {@code agentId} <em>as of</em> {@code asOfEpochMillis}
     * — a time-travel point lookup over the change history, reconstructing state at
     * the requested moment from {@link StateHistoryStore#latestAsOf}.
     *
     * <p>Resolution: the newest change at or before {@code asOfEpochMillis}; a
     * {@code DELETE} at/before the instant means the key had been removed (absent).
     * The live scan/get path is untouched. When the history store is not wired the
     * result is {@code Lookup.notQueryable()}.
     */
    public Lookup getAsOf(String agentId, String key, long asOfEpochMillis) {
        Objects.requireNonNull(key, "key");
        // Without a history store, time-travel reports not-queryable, not absent, so callers can
        // tell "unknown" from "never written".
        if (history == null) {
            return Lookup.notQueryable();
        }
        String orgId = OrgContext.currentOrDefault();
        StateHistoryStore.HistoryRow row = history.latestAsOf(orgId, agentId, key, asOfEpochMillis);
        // Unlike the live get, the history path never consults the registry, so an agent id with
        // no local backend can still resolve from history. A row with a null value blob is
        // reported as present with a null value.
        if (row == null || "DELETE".equals(row.changeType())) {
            // Never written before the instant, or last change at/before it was a removal.
            return Lookup.absent();
        }
        return new Lookup(/*queryable*/ true, /*present*/ true, parseJson(row.valueJson()));
    }

    // ── State diff ───────────────────────────────────────────────────────

    /**
     * Compare a key's state at two instants. {@code from}/{@code to} are resolved via
     * {@link StateHistoryStore#latestAsOf} exactly like {@link #getAsOf}. For a
     * {@code Map} value the structural changes are listed per-field; for any other
     * value a single {@code from}/{@code to} delta is returned under {@code "$value"}.
     */
    public Diff diff(String agentId, String key, long fromEpochMillis, long toEpochMillis) {
        if (history == null) return Diff.notAvailable();
        String org = OrgContext.currentOrDefault();
        // Both instants are resolved under the same org id, which is read once from the current
        // context.
        Object fromValue = liveValueAt(org, agentId, key, fromEpochMillis);
        Object toValue = liveValueAt(org, agentId, key, toEpochMillis);
        return new Diff(/*available*/ true, fromValue, toValue, computeChanges(fromValue, toValue));
    }

    // ── Event replay ─────────────────────────────────────────────────────

    /**
     * The chronological stream of state changes for a key, drawn from the change
     * history store.
     */
    public Replay replay(String agentId, String key, long fromEpochMillis, long toEpochMillis, int limit) {
        if (history == null) return Replay.notAvailable();
        String org = OrgContext.currentOrDefault();
        // The limit is handed to the history store as given. It is not passed through clampLimit
        // like scan page sizes.
        List<StateHistoryStore.HistoryRow> rows = history.historyRange(org, agentId, key, fromEpochMillis, toEpochMillis, limit);
        List<Map<String, Object>> changes = new ArrayList<>(rows.size());
        for (StateHistoryStore.HistoryRow r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("timestamp", r.timestampEpochMillis());
            m.put("changeType", r.changeType());
            m.put("value", parseJson(r.valueJson()));
            // The eventId key is only present when the row carries one, so consumers must tolerate
            // its absence.
            if (r.eventId() != null) {
                m.put("eventId", r.eventId());
            }
            changes.add(m);
        }
        return new Replay(/*available*/ true, changes);
    }

    /** Live value at {@code ts}: the newest change value, or null when absent/deleted. */
    private Object liveValueAt(String org, String agentId, String key, long ts) {
        StateHistoryStore.HistoryRow row = history.latestAsOf(org, agentId, key, ts);
        return (row == null || "DELETE".equals(row.changeType())) ? null : parseJson(row.valueJson());
    }

    /** Lift a stored JSON value blob back to a live object graph. */
    private static Object parseJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            // Anything the mapper cannot parse is handed back as its raw text instead of failing
            // the request, so callers may receive a String where the stored value was not valid
            // JSON.
            return MAPPER.readValue(json, Object.class);
        } catch (Exception notJson) {
            // A non-JSON scalar stored as a bare token — surface the raw text.
            return json;
        }
    }

    /**
     * Compute a structural change set. For two {@code Map} values each removed or
     * added field is reported with its value, and each changed field with its
     * from+to values; numeric fields also carry a delta. For non-map values a single
     * scalar delta is reported under the key {@code "$value"}.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> computeChanges(Object from, Object to) {
        Map<String, Object> changes = new LinkedHashMap<>();
        // Only two Map values get a per-field breakdown. An absent or deleted side arrives as
        // null, so a key that appears or disappears between the instants falls through to the
        // single "$value" entry, and two equal values, or two absent ones, give an empty change
        // set.
        if (from instanceof Map && to instanceof Map) {
            Map<String, Object> f = (Map<String, Object>) from;
            Map<String, Object> t = (Map<String, Object>) to;
            // Fields are listed in the from map's key order, followed by fields that exist only in
            // the to map.
            Set<String> fields = new LinkedHashSet<>();
            fields.addAll(f.keySet());
            fields.addAll(t.keySet());
            for (String field : fields) {
                boolean inF = f.containsKey(field);
                boolean inT = t.containsKey(field);
                Object fv = f.get(field);
                Object tv = t.get(field);
                if (inF && !inT) {
                    // Map.of rejects null values, so a removed or added field whose value was null
                    // is reported with an empty string instead. Example: from {"a":1,"b":2} to
                    // {"b":5,"c":3} gives a: removed 1, b: from 2 to 5 with delta 3.0, c: added 3.
                    changes.put(field, Map.of("removed", fv == null ? "" : fv));
                } else if (!inF && inT) {
                    changes.put(field, Map.of("added", tv == null ? "" : tv));
                } else if (!Objects.equals(fv, tv)) {
                    changes.put(field, fieldDelta(fv, tv));
                }
            }
            return changes;
        }
        if (!Objects.equals(from, to)) {
            changes.put("$value", fieldDelta(from, to));
        }
        return changes;
    }

    private static Map<String, Object> fieldDelta(Object fv, Object tv) {
        Map<String, Object> d = new LinkedHashMap<>();
        if (fv instanceof Number fn && tv instanceof Number tn) {
            // The delta is computed in double whatever the numeric types are, so 2 to 5 yields
            // 3.0. Non-numeric pairs carry only from and to.
            d.put("delta", tn.doubleValue() - fn.doubleValue());
        }
        d.put("from", fv);
        d.put("to", tv);
        return d;
    }

    // ── Diff / Replay result records ─────────────────────────────────────

    /** Diff result. */
    public record Diff(boolean available, Object fromValue, Object toValue,
                       Map<String, Object> changes) {

        public static Diff notAvailable() {
            return new Diff(false, null, null, Map.of());
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("available", available);
            m.put("from", fromValue);
            m.put("to", toValue);
            m.put("changes", changes);
            return m;
        }
    }

    /** Replay result. */
    public record Replay(boolean available, List<Map<String, Object>> changes) {

        public static Replay notAvailable() {
            return new Replay(false, List.of());
        }

        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("available", available);
            m.put("changes", changes);
            m.put("count", changes.size());
            return m;
        }
    }

    // ── Bounded scan ─────────────────────────────────────────────────────

    /**
     * Bounded range scan for {@code agentId}. Streams up to
     * {@code limit} entries from {@code backend.scan(start, end)} via the closeable
     * {@link StateBackend.ScanIterator}, closing the iterator promptly, and reports
     * {@code truncated} when at least one more key remained past the cap. Never
     * materializes the keyspace.
     *
     * @param start encoded start key; {@code null} = open start
     * @param end   encoded end key; {@code null} = open end
     * @param limit requested page size (clamped to {@code [1, MAX_PAGE]}; a non-positive
     *              value uses {@link #DEFAULT_PAGE})
     */
    public Page scan(String agentId, String start, String end, int limit) {
        StateBackend backend = registry.backendFor(agentId);
        if (backend == null) {
            return Page.notQueryable();
        }
        int cap = clampLimit(limit);
        // The initial capacity is capped at 256, so a large requested limit does not preallocate
        // up to 1000 slots for what may be a short range.
        List<Entry> entries = new ArrayList<>(Math.min(cap, 256));
        // try-with-resources releases the iterator on every exit, including the early (limit) return.
        try (StateBackend.ScanIterator it = backend.scan(start, end)) {
            // The try-with-resources closes the iterator on every exit, including an exception
            // thrown partway through. Entries collected before that point are still returned by
            // the generic handler.
            int returned = 0;
            while (returned < cap && it.hasNext()) {
                Map.Entry<String, Object> e = it.next();
                entries.add(new Entry(e.getKey(), e.getValue()));
                returned++;
            }
            // This only peeks; nothing past the cap is consumed. If the loop stopped because the
            // iterator ran dry, this is false.
            boolean truncated = it.hasNext();
            return new Page(/*queryable*/ true, entries, truncated, cap);
        } catch (IllegalStateException closed) {
            return Page.notQueryable();
        } catch (Exception ex) {
            // Surface whatever was collected, marked truncated; best-effort on a closing/closed backend.
            return new Page(true, entries, true, cap);
        }
    }

    /** Convenience: scan returning only the ordered keys (no values). */
    public KeysPage keys(String agentId, String start, String end, int limit) {
        Page p = scan(agentId, start, end, limit);
        if (!p.queryable()) {
            return KeysPage.notQueryable();
        }
        List<String> ks = new ArrayList<>(p.entries().size());
        for (Entry e : p.entries()) {
            ks.add(e.key());
        }
        return new KeysPage(true, ks, p.truncated(), p.limitApplied());
    }

    /**
     * Clamp the requested limit to {@code [1, MAX_PAGE]}; a non-positive value
     * (absent/invalid parameter) becomes {@link #DEFAULT_PAGE}.
     */
    public static int clampLimit(int requested) {
        // Examples: 0 or -5 gives 100, 50 gives 50, and 5000 gives 1000. Zero is treated as "not
        // supplied", not as an empty page.
        if (requested <= 0) return DEFAULT_PAGE;
        return Math.min(requested, MAX_PAGE);
    }

    // ── Result records ───────────────────────────────────────────────────

    /**
     * Application-level scan ceiling (the maximum keyspace entries a filter/aggregate
     * query will inspect). A filter NARROWS {@code matchedCount}, never the scanned
     * cost — this cap BOUNDS the scanned work regardless of how selective the
     * predicate is. When the cap is reached the scan stops and the response reports
     * {@code truncated=true}.
     */
    public static final long MAX_SCANNED = 100_000L;

    /**
     * Read-only per-backend summary record
     */
    public record Summary(String agentName, boolean queryable,
                          String implementationTag,
                          long hotSize, long hotBytes,
                          long coldSize, long coldBytes,
                          long lastCheckpointId) {

        public static Summary notQueryable(String agentId) {
            // A lastCheckpointId of -1 marks "no backend", so it cannot be mistaken for a real
            // checkpoint id.
            return new Summary(agentId, false, "none", 0, 0, 0, 0, -1L);
        }

        /** Compose the JSON map returned as the response body. */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("agentId", agentName);
            m.put("queryable", queryable);
            m.put("backend", implementationTag);
            m.put("hotSize", hotSize);
            m.put("hotBytes", hotBytes);
            m.put("coldSize", coldSize);
            m.put("coldBytes", coldBytes);
            m.put("lastCheckpointId", lastCheckpointId);
            // This is the sum of the hot and cold entry counts. For example, 10 hot plus 5 cold
            // gives 15.
            m.put("totalSize", hotSize + coldSize);
            return m;
        }
    }

    /**
     * Point-lookup result.
     */
    public record Lookup(boolean queryable, boolean present, Object value) {

        public static Lookup notQueryable() {
            return new Lookup(false, false, null);
        }

        public static Lookup absent() {
            return new Lookup(true, false, null);
        }
    }

    /**
     * One bounded scan page. {@code truncated} is true when more keys remained
     * past {@code limitApplied} or the scan broke off early (i.e. the agent is NOT
     * known to be exhausted).
     */
    public record Page(boolean queryable, List<Entry> entries,
                       boolean truncated, int limitApplied) {

        public static Page notQueryable() {
            return new Page(false, List.of(), false, 0);
        }
    }

    /** Keys-only projection of a {@link Page}. */
    public record KeysPage(boolean queryable, List<String> keys,
                           boolean truncated, int limitApplied) {

        public static KeysPage notQueryable() {
            return new KeysPage(false, List.of(), false, 0);
        }
    }

    /**
     * One scanned row: the storage key and value.
     */
    public record Entry(String key, Object value) {

        /**
         * Render as a JSON-friendly map {@code {"key":…, "value":…}}.
         */
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", key);
            m.put("value", value);
            return m;
        }
    }

    // ── DSL query execution ──────────────────────────────────────────────

    /**
     * Run a {@link QueryRequest} over {@code agentId}'s state using a bounded
     * backend scan — it never materializes the keyspace. The scan iterator is closed
     * promptly (try-with-resources) on every exit path, including limit /
     * scan-ceiling / exception.
     *
     * <p>Filter: each scanned value is tested with {@link FilterExpression#toPredicate()},
     * applied COMPOSITIONALLY ({@code and}/{@code or}/{@code not}). A filter
     * NARROWS {@code matchedCount}; {@code totalScanned} counts the entries polled,
     * and the scan ceiling {@link #MAX_SCANNED} bounds that work regardless of
     * selectivity.
     *
     * <p>Projection: when {@link QueryRequest#projection()} names one or more
     * field names the per-row value is rewritten to a Map containing only
     * those fields. Missing fields are simply omitted (no error). Non-Map values are
     * returned unchanged.
     *
     * <p>Grouping: when {@link QueryRequest#groupBy()} names a field the result is a
     * list of distinct value groups with counts, keyed by the stringified field value.
     * The page limit does not apply to grouping; only {@link #MAX_SCANNED} bounds it,
     * and {@link QueryResult#truncated()} reports when the ceiling was hit.
     */
    @SuppressWarnings("unchecked")
    public QueryResult query(String agentId, QueryRequest request) {
        Objects.requireNonNull(request, "request");
        StateBackend backend = registry.backendFor(agentId);
        if (backend == null) {
            return QueryResult.notQueryable();
        }
        int cap = clampLimit(request.limit());
        String start = request.start();
        String end = request.end();
        Predicate<Object> filter = request.filter() != null
                ? request.filter().toPredicate() : null;
        // Taking a copy means later changes to the request's list do not affect this scan.
        // List.copyOf rejects null elements.
        List<String> projection = request.projection() == null ? null : List.copyOf(request.projection());
        String groupBy = request.groupBy();
        // A blank groupBy is treated the same as none, and the query runs in row mode.
        boolean grouping = groupBy != null && !groupBy.isBlank();

        // Row-oriented matches use a list; grouped matches use a linked map of group key → count.
        List<Entry> entries = grouping ? null : new ArrayList<>(Math.min(cap, 256));
        LinkedHashMap<String, Long> groups = grouping ? new LinkedHashMap<>() : null;
        long totalScanned = 0L;
        int matchedSoFar = 0;
        boolean truncated = false;
        try (StateBackend.ScanIterator it = backend.scan(start, end)) {
            while (it.hasNext()) {
                // Order matters here. In row mode the page limit is checked before the ceiling,
                // and only when another entry is actually waiting. A keyspace with exactly cap
                // matches therefore ends with truncated=false, and a full page reports
                // truncated=true. Grouping skips this check and is bounded only by MAX_SCANNED.
                if (matchedSoFar >= cap && !grouping) {
                    truncated = it.hasNext();
                    break;
                }
                // Application-level scan ceiling — bound the scanned work regardless of filter selectivity.
                if (totalScanned >= MAX_SCANNED) {
                    // Reaching the ceiling reports truncated even if the next entry would have
                    // been filtered out, because it is never read.
                    truncated = true;
                    break;
                }
                Map.Entry<String, Object> e = it.next();
                totalScanned++;
                Object value = e.getValue();
                if (filter != null && !filter.test(value)) {
                    continue;
                }
                // In grouping mode this count is the only record of how many entries matched. Row
                // mode reports entries.size() instead, which is equal there.
                matchedSoFar++;
                if (grouping) {
                    String groupKey = stringifyField(value, groupBy);
                    groups.merge(groupKey, 1L, Long::sum);
                } else {
                    Object emitted = projection != null ? projectFields(value, projection) : value;
                    entries.add(new Entry(e.getKey(), emitted));
                }
            }
        } catch (IllegalStateException closed) {
            return QueryResult.notQueryable();
        } catch (Exception ex) {
            // best-effort; fall through with what was scanned, marked truncated
            truncated = true;
        }
        // Group order is first-seen order from the LinkedHashMap, that is, the backend's scan
        // order of the first matching value in each group.
        if (grouping) {
            List<GroupCount> ordered = new ArrayList<>(groups.size());
            for (Map.Entry<String, Long> g : groups.entrySet()) {
                ordered.add(new GroupCount(g.getKey(), g.getValue()));
            }
            return QueryResult.grouped(ordered, totalScanned, matchedSoFar, truncated, cap);
        }
        // In row mode matchedCount is derived from the returned entries, so it never exceeds the
        // clamped limit.
        return QueryResult.entries(entries, totalScanned, truncated, cap);
    }

    /**
     * Stringify the value at {@code field}; {@code "$value"} addresses the whole value
     * ({@code "(null)"} when null). A missing field or non-Map value yields {@code "(missing)"}.
     */
    @SuppressWarnings("unchecked")
    private static String stringifyField(Object value, String field) {
        if ("$value".equals(field)) {
            return value == null ? "(null)" : String.valueOf(value);
        }
        // A Map that holds the field with a null value groups under "(missing)", the same as an
        // absent field. Only "$value" distinguishes null, as "(null)".
        if (value instanceof Map<?, ?> map) {
            Object v = map.get(field);
            if (v == null) return "(missing)";
            return String.valueOf(v);
        }
        return "(missing)";
    }

    /** Apply a projection: return a new Map holding only the requested fields. */
    @SuppressWarnings("unchecked")
    private static Object projectFields(Object value, List<String> projection) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> projected = new LinkedHashMap<>();
            for (String field : projection) {
                // containsKey, not a null check, so a field present with a null value is kept as
                // null, while an absent field is left out of the projected map.
                if (map.containsKey(field)) {
                    projected.put(field, map.get(field));
                }
            }
            return projected;
        }
        return value;
    }

    // ── DSL: composable filter expressions ─

    /**
     * The request shape composing every DSL feature over a bounded scan: filter,
     * projection, group-by, in one pass. All fields optional except {@code limit}
     * (defaulted to {@link #DEFAULT_PAGE} when ≤ 0).
     *
     * @param start       range start; null = open
     * @param end         range end; null = open
     * @param limit       requested page size (clamped to [1, {@link #MAX_PAGE}])
     * @param filter      optional composable filter; null = no filter
     * @param projection  optional field-name list to project; null = full value
     * @param groupBy     optional field name to group on; null = no grouping
     */
    public record QueryRequest(String start, String end, int limit,
                               FilterExpression filter,
                               List<String> projection,
                               String groupBy) {
        public static QueryRequest empty() {
            // A limit of 0 resolves to DEFAULT_PAGE through clampLimit, so this request returns
            // the first 100 entries of the whole keyspace.
            return new QueryRequest(null, null, 0, null, null, null);
        }
    }

    /**
     * A composable filter expression over scanned values.
     */
    public sealed interface FilterExpression permits
            FilterExpression.Comparison,
            FilterExpression.And,
            FilterExpression.Or,
            FilterExpression.Not {

        /** Compile this expression to a {@link Predicate} against a scanned value. */
        Predicate<Object> toPredicate();

        /** A leaf comparison {@code field OP value}. Operators:
         *  {@code eq, neq, gt, gte, lt, lte, contains, in, exists, notexists}. */
        record Comparison(String field, String op, Object value) implements FilterExpression {
            @Override
            @SuppressWarnings("unchecked")
            public Predicate<Object> toPredicate() {
                final String f = field == null ? "" : field;
                // Lower-casing with Locale.ROOT makes operator matching independent of the default
                // locale. A null op means eq, and an unknown op matches nothing.
                final String operator = op == null ? "eq" : op.toLowerCase(Locale.ROOT);
                final Object expected = value;
                // For any field other than "$value", a non-Map value resolves to null. So exists
                // never matches it, notexists always does, and eq with a null expected value
                // matches it.
                return v -> {
                    final Object actual = "$value".equals(f)
                            ? v
                            : (v instanceof Map<?, ?> m ? ((Map<String, Object>) m).get(f) : null);
                    return evaluate(operator, actual, expected);
                };
            }

            @SuppressWarnings("unchecked")
            private static boolean evaluate(String op, Object actual, Object expected) {
                return switch (op) {
                    // eq and neq use Objects.equals, so they are type-sensitive: an Integer 5 does
                    // not equal a Long 5, while gte with the same operands is true because
                    // compareNumeric widens both to double.
                    case "eq" -> Objects.equals(actual, expected);
                    case "neq" -> !Objects.equals(actual, expected);
                    case "exists" -> actual != null;
                    case "notexists" -> actual == null;
                    case "gt" -> compareNumeric(actual, expected) > 0;
                    case "gte" -> compareNumeric(actual, expected) >= 0;
                    // gt and gte are already false on the Integer.MIN_VALUE sentinel because it is
                    // negative, but lt and lte must exclude it explicitly; otherwise a non-numeric
                    // or missing operand would count as "less than" every number.
                    case "lt" -> {
                        int c = compareNumeric(actual, expected);
                        yield c != Integer.MIN_VALUE && c < 0;
                    }
                    case "lte" -> {
                        int c = compareNumeric(actual, expected);
                        yield c != Integer.MIN_VALUE && c <= 0;
                    }
                    case "contains" -> containsCheck(actual, expected);
                    case "in" -> inCheck(actual, expected);
                    default -> false;
                };
            }

            private static int compareNumeric(Object actual, Object expected) {
                if (actual instanceof Number a && expected instanceof Number e) {
                    return Double.compare(a.doubleValue(), e.doubleValue());
                }
                // Integer.MIN_VALUE is used as a sentinel meaning "not comparable". Callers must
                // test for it before reading the sign.
                return Integer.MIN_VALUE; // marks non-numeric operands
            }

            private static boolean containsCheck(Object actual, Object expected) {
                // This is a substring test only when both sides are Strings. For a Collection it
                // checks element membership, and any other shape never matches.
                if (actual instanceof String s && expected instanceof String exp) {
                    return s.contains(exp);
                }
                if (actual instanceof Collection<?> col) {
                    return col.contains(expected);
                }
                return false;
            }

            private static boolean inCheck(Object actual, Object expected) {
                // in expects the comparison value to be a Collection, and tests the scanned field
                // against it. A scalar expected value never matches.
                if (expected instanceof Collection<?> col) {
                    return col.contains(actual);
                }
                return false;
            }
        }

        /** Conjunction — every clause must match. An empty list is a trivially-true filter. */
        record And(List<FilterExpression> clauses) implements FilterExpression {
            public And {
                // Copying makes the clause list immutable and rejects a null list or null clauses
                // when the record is built.
                clauses = List.copyOf(clauses);
            }

            @Override
            public Predicate<Object> toPredicate() {
                if (clauses.isEmpty()) {
                    return v -> true;
                }
                // Clauses are compiled once, here, not per scanned value, and evaluation stops at
                // the first failing clause.
                List<Predicate<Object>> compiled = clauses.stream()
                        .map(FilterExpression::toPredicate)
                        .toList();
                return v -> {
                    for (Predicate<Object> p : compiled) {
                        if (!p.test(v)) return false;
                    }
                    return true;
                };
            }
        }

        /** Disjunction — at least one clause must match. An empty list is a trivially-false filter. */
        record Or(List<FilterExpression> clauses) implements FilterExpression {
            public Or {
                clauses = List.copyOf(clauses);
            }

            @Override
            public Predicate<Object> toPredicate() {
                if (clauses.isEmpty()) {
                    return v -> false;
                }
                List<Predicate<Object>> compiled = clauses.stream()
                        .map(FilterExpression::toPredicate)
                        .toList();
                return v -> {
                    for (Predicate<Object> p : compiled) {
                        if (p.test(v)) return true;
                    }
                    return false;
                };
            }
        }

        /** Negation — matches iff the inner clause does not. */
        record Not(FilterExpression clause) implements FilterExpression {
            @Override
            public Predicate<Object> toPredicate() {
                // The inner clause is compiled eagerly, so a null clause fails when toPredicate is
                // called, not per value.
                final Predicate<Object> inner = clause.toPredicate();
                return v -> !inner.test(v);
            }
        }
    }

    /**
     * Result of a {@link #query} execution. Two shapes — {@code entries} for
     * row results and {@code grouped} for group-by results — carried
     * as a flat record (clients branch on {@code grouped}).
     */
    public record QueryResult(boolean queryable, boolean grouped,
                              List<Entry> entries,
                              List<GroupCount> groups,
                              long totalScanned,
                              int matchedCount,
                              boolean truncated,
                              int limitApplied) {
        public static QueryResult notQueryable() {
            return new QueryResult(false, false, List.of(), List.of(), 0L, 0, false, 0);
        }

        public static QueryResult entries(List<Entry> entries, long totalScanned,
                                          boolean truncated, int limitApplied) {
            return new QueryResult(true, false, entries, List.of(),
                    totalScanned, entries.size(), truncated, limitApplied);
        }

        public static QueryResult grouped(List<GroupCount> groups, long totalScanned,
                                          int matchedCount, boolean truncated, int limitApplied) {
            return new QueryResult(true, true, List.of(), groups,
                    totalScanned, matchedCount, truncated, limitApplied);
        }
    }

    /** One group's distinct value and its count. */
    public record GroupCount(String groupKey, long count) {
        public Map<String, Object> toJson() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("groupKey", groupKey);
            m.put("count", count);
            return m;
        }
    }

    /** Package-private accessor for the backing registry. */
    StreamingStateBackendRegistry registry() {
        return registry;
    }
}
