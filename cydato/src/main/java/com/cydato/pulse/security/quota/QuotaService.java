package com.cydato.pulse.security.quota;

import com.cydato.pulse.license.EntitlementStore;
import com.cydato.pulse.license.LicensePlan;
import com.cydato.pulse.license.LicenseTierQuotas;
import com.cydato.pulse.persistence.stores.AuditStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-org quota enforcement. Two flavours:
 *
 * <p><b>DataSource-backed (counter + bucket)</b> — reads {@code pulse_org_quotas} for the
 * per-org cap, mutated via {@link #bumpLimit}; bucket-style dims use {@link BucketState}
 * (token bucket).
 *
 * <p><b>License-tier</b> — {@link #tryReserve(QuotaDimension, long)} resolves the cap
 * against {@link LicenseTierQuotas#capFor(LicensePlan, QuotaDimension)} for the effective
 * plan. Each breach emits the per-dimension {@code QUOTA_*_EXCEEDED} audit row.
 */
public final class QuotaService implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(QuotaService.class);

    // 30-second cache TTL on the DataSource-backed path
    private static final long CONFIG_CACHE_TTL_NANOS = 30_000_000_000L;

    /** Audit synthetic actor for every quota audit row. */
    private static final String AUDIT_ACTOR_SYSTEM = "system:quota";

    /** Default org id. */
    private static final String DEFAULT_ORG_ID = "default";

    private final DataSource dataSource;
    private final ConcurrentHashMap<String, CachedConfig> configs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, BucketState> buckets = new ConcurrentHashMap<>();
    private final Supplier<LicensePlan> planSupplier;
    private final AuditStore auditLog;
    private final CounterResolver counters;
    private final Clock clock;
    /** In-memory plan-tier bucket state; rehydrated from {@code pulse_quota_state} on construction. */
    private final EnumMap<QuotaDimension, PlanBucketState> planBuckets =
            new EnumMap<>(QuotaDimension.class);
    /**
     * Persistence handle for {@code pulse_quota_state} when the license-tier path is wired.
     * Nullable — when null, bucket state is held in-memory only.
     */
    private final Connection planStateConnection;

    public QuotaService(DataSource mainPool) {
        this(mainPool, null, null, null, null, Clock.systemUTC());
    }

    /**
     * License-tier service with an explicit plan supplier and a JDBC connection for the
     * {@code pulse_quota_state} table.
     */
    public QuotaService(Connection connection,
                         Supplier<LicensePlan> planSupplier,
                         AuditStore auditLog,
                         CounterResolver counters,
                         Clock clock) {
        this(null, connection, planSupplier, auditLog, counters, clock);
    }

    /**
     * License-tier service whose plan is resolved from the given {@link EntitlementStore}
     * on every lookup, using {@code clock} for the effective-plan instant, with a JDBC
     * connection for the {@code pulse_quota_state} table.
     */
    public QuotaService(Connection conn,
                         EntitlementStore entitlements,
                         AuditStore auditLog,
                         CounterResolver counters,
                         Clock clock) {
        this(null, conn, () -> entitlements.current().effectivePlan(clock.instant()),
                auditLog, counters, clock);
    }

    /**
     * Full control: explicit DataSource (for the per-org metadata pool),
     * optional plan-tier persistence connection, plan supplier, audit log, counters, clock.
     *
     * <p>The {@code counters} parameter is the live-counter resolver — callers should
     * pass the SAME instance they call {@link CounterResolver#register(QuotaDimension,
     * java.util.function.LongSupplier)} on.
     */
    public QuotaService(DataSource dataSource,
                         Connection planStateConnection,
                         Supplier<LicensePlan> planSupplier,
                         AuditStore auditLog,
                         CounterResolver counters,
                         Clock clock) {
        // At least one backing store is required; otherwise neither caps nor bucket state would
        // have a home.
        if (dataSource == null && planStateConnection == null) {
            throw new IllegalArgumentException(
                    "QuotaService requires either a DataSource or a Connection");
        }
        this.dataSource = dataSource;
        this.planStateConnection = planStateConnection;
        this.planSupplier = planSupplier;
        this.auditLog = auditLog;
        this.counters = counters;
        this.clock = clock == null ? Clock.systemUTC() : clock;
        if (planStateConnection != null) {
            // The table is created before the rehydrating SELECT, which would otherwise fail on a
            // fresh database.
            initPlanStateSchema(planStateConnection);
            loadPlanBuckets(planStateConnection);
            // Startup warning for missing counter resolvers.
            // Dimensions without a resolver fall through to `0`, which means SOFT
            // dimensions silently look under-cap and HARD dimensions silently accept
            // every reserve. That mismatch is invisible to operators; surface it loudly.
            if (counters != null) {
                warnOnMissingCounters();
            }
        }
    }

    /**
     * Replace the plan-supplier. Always returns a new {@link QuotaService} instance — this
     * is <em>not</em> idempotent. The caller is expected to capture the returned instance;
     * {@code this} keeps answering with its own supplier.
     *
     * <p>The {@code counters} resolver is shared by reference with the new instance, so
     * any {@code register(dim, supplier)} calls made on the old instance still apply.
     */
    public synchronized QuotaService withPlanSupplier(Supplier<LicensePlan> supplier) {
        // The new instance rehydrates its buckets from pulse_quota_state through the shared
        // connection rather than copying this instance's in-memory map.
        return new QuotaService(
                dataSource, planStateConnection, supplier, auditLog, counters, clock);
    }

    /**
     * Reserve {@code delta} of a COUNTER-kind dimension against a caller-supplied current
     * count. For dims with a registered supplier on the {@link CounterResolver}, prefer
     * {@link #tryReserve} instead — it consults the resolver itself.
     */
    public boolean tryReserveCounter(String orgId, QuotaDimension dim,
                                      long currentCount, long delta) {
        if (dim.kind() != QuotaDimension.Kind.COUNTER) {
            throw new IllegalArgumentException(
                    "tryReserveCounter requires a COUNTER dim, got " + dim);
        }
        long cap = limitFor(orgId, dim);
        boolean within = currentCount + delta <= cap;
        if (within) return true;
        recordEvent(orgId, dim, "breach", currentCount, cap,
                "delta=" + delta + " kind=counter");
        return !dim.isHard();
    }

    public boolean tryConsumeBucket(String orgId, QuotaDimension dim) {
        if (dim.kind() == QuotaDimension.Kind.COUNTER) {
            throw new IllegalArgumentException(
                    "tryConsumeBucket requires a BUCKET dim, got " + dim);
        }
        long cap = limitFor(orgId, dim);
        // A new bucket starts full at the cap resolved on its first use. Later cap changes only
        // reach it through the clamp in refill.
        BucketState b = buckets.computeIfAbsent(bucketKey(orgId, dim),
                k -> new BucketState(cap));
        boolean acquired = b.tryAcquire(cap, dim.windowSeconds());
        if (!acquired) {
            // cap - snapshot is the number of whole tokens already taken, which is written as the
            // before value of the breach event.
            recordEvent(orgId, dim, "breach", cap - b.snapshot(), cap,
                    "kind=bucket window=" + dim.windowSeconds() + "s");
        }
        return acquired;
    }

    public long retryAfterSeconds(String orgId, QuotaDimension dim) {
        long cap = limitFor(orgId, dim);
        if (cap <= 0) return 60;
        // The interval for one token, at least 1 second: 60 s / cap 10 = 6, while 60 s / cap 100
        // rounds down to 0 and becomes 1. A cap of 0 or less reports 60.
        return Math.max(1, dim.windowSeconds() / cap);
    }

    /** Resolve the cap for an org+dim, refreshing the cache if needed. */
    public long limitFor(String orgId, QuotaDimension dim) {
        if (dataSource == null) {
            // Without a DataSource, resolve against the effective license plan.
            return LicenseTierQuotas.capFor(effectivePlan(), dim);
        }
        CachedConfig c = loadOrCached(orgId);
        return c.limit(dim);
    }

    /** Bump a single dimension's cap and invalidate the cache. */
    public void bumpLimit(String orgId, QuotaDimension dim, long newLimit, String actorId) {
        if (dataSource == null) {
            // Without a DataSource only the audit row is written.
            recordPlanAudit(dim, "bump", limitFor(orgId, dim), newLimit, "actor=" + actorId);
            return;
        }
        long previous = limitFor(orgId, dim);
        // PAID_ADS_USD_CENTS_PER_MONTH is not persisted here; only the event is recorded.
        if (dim != QuotaDimension.PAID_ADS_USD_CENTS_PER_MONTH) {
            try (Connection conn = dataSource.getConnection()) {
                // The row must exist before the UPDATE, which otherwise matches nothing and leaves
                // the cap unchanged.
                ensureRow(conn, orgId, actorId);
                try (PreparedStatement ps = conn.prepareStatement(
                        "UPDATE pulse_org_quotas SET " + dim.columnName() + " = ?, "
                      + "updated_at = ?, updated_by = ? WHERE org_id = ?")) {
                    ps.setLong(1, newLimit);
                    ps.setString(2, Instant.now().toString());
                    ps.setString(3, actorId);
                    ps.setString(4, orgId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                throw new RuntimeException("Failed to bump quota " + dim + " for org " + orgId, e);
            }
        }
        recordEvent(orgId, dim, "bump", previous, newLimit, "actor=" + actorId);
        // Invalidation comes after the write, so the next limitFor reads the new value rather than
        // a cached one for up to 30 s.
        invalidate(orgId);
    }

    public void invalidate(String orgId) {
        configs.remove(orgId);
    }

    public void resetAllBuckets() {
        // Only in-memory state is cleared. Persisted plan rows stay until the next reserve on that
        // dimension overwrites them.
        buckets.clear();
        synchronized (planBuckets) {
            planBuckets.clear();
        }
    }

    // ============================================================================
    // License-tier API
    // ============================================================================

    /** The {@link LicensePlan} that this service is currently resolving caps against. */
    public LicensePlan effectivePlan() {
        if (planSupplier == null) return LicensePlan.FREE;
        LicensePlan p = planSupplier.get();
        return p == null ? LicensePlan.FREE : p;
    }

    /** Effective cap under the current plan. Sentinel {@link Long#MAX_VALUE} = unlimited. */
    public long capFor(QuotaDimension dim) {
        return LicenseTierQuotas.capFor(effectivePlan(), dim);
    }

    /**
     * Gate proposed consumption against the cap. Pure check-and-don't-mutate for COUNTER
     * dims — the live count comes from the registered {@link CounterResolver}.
     * For BUCKET dims, this consumes {@code amount} from the in-memory + persisted bucket
     * state (the supplied {@code amount} IS the consumed quantity).
     *
     * <p>SOFT dims emit the audit row but return true; HARD dims emit and return false.
     */
    public boolean tryReserve(QuotaDimension dim, long amount) {
        Objects.requireNonNull(dim, "dim");
        if (amount < 0) {
            throw new IllegalArgumentException("amount must be >= 0, got " + amount);
        }
        long cap = capFor(dim);
        // The unlimited sentinel returns before any bucket work, so usage on unlimited dims is
        // never recorded or persisted.
        if (cap == Long.MAX_VALUE) return true;
        // This switch expression has no default, so adding a Kind constant fails compilation until
        // it is handled here.
        return switch (dim.kind()) {
            case COUNTER -> planTryReserveCounter(dim, amount, cap);
            case BUCKET_SECOND, BUCKET_MINUTE, BUCKET_DAY, BUCKET_MONTH ->
                    planTryReserveBucket(dim, amount, cap);
        };
    }

    /** Current usage as observed by the dimension's resolver / bucket. */
    public long currentUsage(QuotaDimension dim) {
        Objects.requireNonNull(dim, "dim");
        if (dim.kind() == QuotaDimension.Kind.COUNTER) {
            return counters == null ? 0L : counters.currentCount(dim);
        }
        synchronized (planBuckets) {
            PlanBucketState st = planBuckets.computeIfAbsent(dim, this::freshPlanBucket);
            // The refill is applied before reading so the value reflects decay, but the moved
            // refilledAt is not persisted here.
            planRefill(dim, st);
            return st.used;
        }
    }

    /** Snapshot of every quota the current plan governs + observed usage + remaining headroom. */
    public List<QuotaUsage> usageSnapshot() {
        List<QuotaUsage> out = new ArrayList<>(QuotaDimension.values().length);
        for (QuotaDimension dim : QuotaDimension.values()) {
            long cap = capFor(dim);
            long used = currentUsage(dim);
            // Soft breaches can push used past cap; remaining is clamped, e.g. cap 100 with used
            // 130 gives 0.
            long remaining = cap == Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(0L, cap - used);
            out.add(new QuotaUsage(dim, cap, used, remaining, dim.windowSeconds()));
        }
        return out;
    }

    @Override
    public void close() {
        // no-op
    }

    // ============================================================================
    // DataSource-backed counter/bucket internals
    // ============================================================================

    private CachedConfig loadOrCached(String orgId) {
        CachedConfig c = configs.get(orgId);
        // Subtracting nanoTime values stays correct across wraparound, which comparing raw values
        // would not. Two concurrent misses may both load; the later put wins.
        if (c != null && System.nanoTime() - c.loadedAt < CONFIG_CACHE_TTL_NANOS) {
            return c;
        }
        CachedConfig fresh = loadConfig(orgId);
        configs.put(orgId, fresh);
        return fresh;
    }

    private CachedConfig loadConfig(String orgId) {
        CachedConfig.Builder b = new CachedConfig.Builder();
        // With no row for the org, or on an SQLException, every dimension keeps its
        // defaultLimit().
        if (dataSource == null) return b.build();
        try (Connection conn = dataSource.getConnection()) {
            // CREATE TABLE IF NOT EXISTS is repeatable, so this runs on every load rather than
            // once per process.
            ensureSchema(conn);
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT pipelines_max, agents_max, mcp_installs_max, "
                  + "storage_bytes_max, events_per_minute_max, webhook_rps_max, "
                  + "agent_invocations_per_minute_max, audit_rows_per_day_max "
                  + "FROM pulse_org_quotas WHERE org_id = ?")) {
                ps.setString(1, orgId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        // Column positions follow the SELECT list above. Reordering one requires
                        // reordering the other.
                        b.put(QuotaDimension.PIPELINES, rs.getLong(1));
                        b.put(QuotaDimension.AGENTS, rs.getLong(2));
                        b.put(QuotaDimension.MCP_INSTALLS, rs.getLong(3));
                        b.put(QuotaDimension.STORAGE_BYTES, rs.getLong(4));
                        b.put(QuotaDimension.EVENTS_PER_MINUTE, rs.getLong(5));
                        b.put(QuotaDimension.WEBHOOK_RPS, rs.getLong(6));
                        b.put(QuotaDimension.AGENT_INVOCATIONS_PER_MINUTE, rs.getLong(7));
                        b.put(QuotaDimension.AUDIT_ROWS_PER_DAY, rs.getLong(8));
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("Failed to load quotas for org {}, using defaults: {}", orgId, e.getMessage());
        }
        return b.build();
    }

    private void ensureSchema(Connection conn) throws SQLException {
        try (var st = conn.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_org_quotas (
                        org_id VARCHAR(64) PRIMARY KEY,
                        pipelines_max BIGINT DEFAULT 100,
                        agents_max BIGINT DEFAULT 50,
                        mcp_installs_max BIGINT DEFAULT 30,
                        storage_bytes_max BIGINT DEFAULT 10737418240,
                        events_per_minute_max BIGINT DEFAULT 10000,
                        webhook_rps_max BIGINT DEFAULT 100,
                        agent_invocations_per_minute_max BIGINT DEFAULT 1000,
                        audit_rows_per_day_max BIGINT DEFAULT 1000000,
                        paid_ads_usd_cents_per_month_max BIGINT DEFAULT 200000,
                        updated_at VARCHAR(64),
                        updated_by VARCHAR(128)
                    )
                """);
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_quota_events (
                        id VARCHAR(36) PRIMARY KEY,
                        org_id VARCHAR(64) NOT NULL,
                        dimension VARCHAR(64) NOT NULL,
                        event_type VARCHAR(32) NOT NULL,
                        before_val BIGINT NOT NULL,
                        after_val BIGINT NOT NULL,
                        actor_id VARCHAR(128),
                        occurred_at VARCHAR(64) NOT NULL,
                        detail VARCHAR(1024)
                    )
                """);
        }
    }

    private void ensureRow(Connection conn, String orgId, String actorId) throws SQLException {
        ensureSchema(conn);
        // The insert runs only when the org has no row, letting the column defaults fill every cap
        // the UPDATE does not set.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO pulse_org_quotas (org_id, updated_at, updated_by) "
              + "SELECT ?, ?, ? "
              + "WHERE NOT EXISTS (SELECT 1 FROM pulse_org_quotas WHERE org_id = ?)")) {
            ps.setString(1, orgId);
            ps.setString(2, Instant.now().toString());
            ps.setString(3, actorId);
            ps.setString(4, orgId);
            ps.executeUpdate();
        }
    }

    private void recordEvent(String orgId, QuotaDimension dim, String type,
                              long before, long after, String detail) {
        if (dataSource == null) return;
        try (Connection conn = dataSource.getConnection()) {
            ensureSchema(conn);
            String actorId = extractActor(detail);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO pulse_quota_events (id, org_id, dimension, event_type, "
                  + "before_val, after_val,  actor_id, occurred_at, detail) "
                  + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, orgId);
                ps.setString(3, dim.name());
                ps.setString(4, type);
                ps.setLong(5, before);
                ps.setLong(6, after);
                ps.setString(7, actorId);
                ps.setString(8, Instant.now().toString());
                ps.setString(9, detail);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            // Event-write failures are swallowed so that a breach or bump never fails because its
            // log row could not be stored.
            log.debug("quota event write failed: {}", e.getMessage());
        }
    }

    private static String bucketKey(String orgId, QuotaDimension dim) {
        return orgId + "::" + dim.name();
    }

    private static String extractActor(String detail) {
        if (detail == null) return null;
        int idx = detail.indexOf("actor=");
        if (idx < 0) return null;
        int end = detail.indexOf(' ', idx + 6);
        // The value runs from just past "actor=" (6 characters) to the next space or the end:
        // "actor=u1 x=y" gives "u1".
        return end < 0 ? detail.substring(idx + 6) : detail.substring(idx + 6, end);
    }

    // ============================================================================
    // Token bucket — token count is stored multiplied by 256 in an AtomicLong.
    // CAS-loop on the hot path; no Lock, no striping.
    // ============================================================================

    private static final class BucketState {
        final AtomicLong tokens256;     // tokens × 256
        final AtomicLong lastRefillNanos = new AtomicLong(System.nanoTime());

        BucketState(long initialTokens) {
            this.tokens256 = new AtomicLong(initialTokens << 8);
        }

        boolean tryAcquire(long capacity, long windowSeconds) {
            refill(capacity, windowSeconds);
            while (true) {
                long now = tokens256.get();
                // Below 256 the bucket holds less than one whole token, so a fractional balance
                // never grants a call.
                if (now < 256L) return false;
                if (tokens256.compareAndSet(now, now - 256L)) return true;
            }
        }

        void refill(long capacity, long windowSeconds) {
            long now = System.nanoTime();
            long prev = lastRefillNanos.get();
            long elapsed = now - prev;
            if (elapsed <= 0) return;
            long capacityFixed = capacity << 8;
            // Tokens are kept at 256× scale so a refill can credit part of a token: cap 100 over a
            // 60 s window after 0.3 s gives 0.3e9 × 25600 / 60e9 = 128, half a token.
            long refillFixed = (long) ((double) elapsed * capacityFixed
                                       / (windowSeconds * 1_000_000_000.0));
            // Returning before the lastRefillNanos CAS leaves the old timestamp in place, so short
            // intervals add up until they are worth at least 1/256 of a token.
            if (refillFixed <= 0) return;
            // Best-effort: only the thread that wins the lastRefill CAS credits tokens.
            // Concurrent refillers see the CAS fail and skip.
            if (!lastRefillNanos.compareAndSet(prev, now)) return;
            while (true) {
                long current = tokens256.get();
                // The result is clamped to the capacity passed on this call, so a lowered cap
                // takes effect at the next refill.
                long updated = Math.min(capacityFixed, current + refillFixed);
                if (tokens256.compareAndSet(current, updated)) return;
            }
        }

        long snapshot() {
            return tokens256.get() >> 8;
        }
    }

    // ============================================================================
    // License-tier counter/bucket internals
    // ============================================================================

    static final class PlanBucketState {
        long used;
        long refilledAt;
        PlanBucketState(long used, long refilledAt) {
            this.used = used;
            this.refilledAt = refilledAt;
        }
    }

    private boolean planTryReserveCounter(QuotaDimension dim, long amount, long cap) {
        // Without a resolver the count reads 0, so only an amount larger than the cap by itself
        // can breach.
        long current = counters == null ? 0L : counters.currentCount(dim);
        // Overflow-safe: if `current + amount` would overflow, saturate at Long.MAX_VALUE.
        long projected = (amount > Long.MAX_VALUE - current) ? Long.MAX_VALUE : current + amount;
        boolean overCap = projected > cap;
        if (overCap) {
            emitPlanExceeded(dim, current, cap, amount);
            if (dim.isHard()) {
                return false;
            }
            log.warn("Soft quota exceeded for {}: usage={} amount={} cap={} — allowing.",
                    dim, current, amount, cap);
        }
        return true;
    }

    private boolean planTryReserveBucket(QuotaDimension dim, long amount, long cap) {
        synchronized (planBuckets) {
            PlanBucketState st = planBuckets.computeIfAbsent(dim, this::freshPlanBucket);
            planRefill(dim, st);
            long projected = (amount > Long.MAX_VALUE - st.used) ? Long.MAX_VALUE : st.used + amount;
            if (projected > cap) {
                emitPlanExceeded(dim, st.used, cap, amount);
                if (dim.isHard()) {
                    // A hard rejection leaves used unchanged but still persists the bucket, so the
                    // refill progress made above survives a restart.
                    planPersist(dim, st);
                    return false;
                }
                // A soft breach records the full projected usage, so used can exceed cap.
                // usageSnapshot clamps remaining to 0 for that case.
                st.used = projected;
                planPersist(dim, st);
                log.warn("Soft quota exceeded for {}: usage={} amount={} cap={} — allowing.",
                        dim, st.used - amount, amount, cap);
                return true;
            }
            st.used = projected;
            planPersist(dim, st);
            return true;
        }
    }

    private void planRefill(QuotaDimension dim, PlanBucketState st) {
        long now = clock.instant().getEpochSecond();
        long elapsed = now - st.refilledAt;
        // Time is counted in whole epoch seconds. A clock that has not advanced, or has gone
        // backwards, frees nothing and keeps the old refilledAt.
        if (elapsed <= 0) return;
        long window = dim.windowSeconds();
        if (window <= 0) return;
        // The drain rate is dim.defaultLimit() per window, not the plan cap used by tryReserve.
        // Example: 1000 per 60 s with 30 s elapsed frees 500.
        long cap = dim.defaultLimit();
        // A non-positive rate still moves refilledAt forward, so elapsed time does not build up
        // and turn into one large refill later.
        if (cap <= 0) { st.refilledAt = now; return; }
        // Overflow-safe: cap * elapsed can wrap for very large caps.
        // Compute the refill via double first, then clamp to cap so the result fits in long.
        long refill;
        // cap × elapsed would wrap past Long.MAX_VALUE here, so the double path is used and
        // clamped to cap. The integer path can yield more than cap, which the max(0, …) below
        // absorbs.
        if (cap > Long.MAX_VALUE / Math.max(elapsed, 1L)) {
            double f = (double) cap * (double) elapsed / (double) window;
            refill = (long) Math.min(f, (double) cap);
        } else {
            refill = (cap * elapsed) / window;
        }
        st.used = Math.max(0L, st.used - refill);
        st.refilledAt = now;
    }

    private PlanBucketState freshPlanBucket(QuotaDimension dim) {
        return new PlanBucketState(0L, clock.instant().getEpochSecond());
    }

    private void emitPlanExceeded(QuotaDimension dim, long current, long cap, long amount) {
        // With no AuditStore the breach leaves no audit row, though soft breaches are still
        // logged.
        if (auditLog == null) return;
        String detail = "current=" + current + " amount=" + amount + " cap=" + cap
                      + " enforcement=" + (dim.isHard() ? "hard" : "soft");
        auditLog.record(AUDIT_ACTOR_SYSTEM, dim.auditActionExceeded(),
                "quota:" + dim.name(), false, detail);
    }

    private void recordPlanAudit(QuotaDimension dim, String type, long before, long after, String detail) {
        if (auditLog == null) return;
        // The action name is built from the dimension and the upper-cased type, e.g.
        // QUOTA_PIPELINES_BUMP, and is marked as successful.
        auditLog.record(AUDIT_ACTOR_SYSTEM,
                "QUOTA_" + dim.name() + "_" + type.toUpperCase(),
                "quota:" + dim.name(),
                true,
                "before=" + before + " after=" + after + " " + detail);
    }

    private void initPlanStateSchema(Connection conn) {
        try (Statement st = conn.createStatement()) {
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_quota_state (
                        dimension VARCHAR(64) PRIMARY KEY,
                        used_amount BIGINT NOT NULL,
                        refilled_at_epoch_seconds BIGINT NOT NULL
                    )
                """);
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to initialise pulse_quota_state schema", e);
        }
    }

    private void loadPlanBuckets(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dimension, used_amount, refilled_at_epoch_seconds FROM pulse_quota_state");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(1);
                long used = rs.getLong(2);
                long refilledAt = rs.getLong(3);
                QuotaDimension dim;
                try {
                    dim = QuotaDimension.valueOf(name);
                } catch (IllegalArgumentException ignored) {
                    // Rows naming a constant no longer in QuotaDimension are skipped instead of
                    // failing startup.
                    continue;
                }
                // COUNTER usage always comes from the CounterResolver, so any persisted COUNTER
                // row is ignored.
                if (dim.kind() == QuotaDimension.Kind.COUNTER) {
                    continue;
                }
                planBuckets.put(dim, new PlanBucketState(used, refilledAt));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load pulse_quota_state", e);
        }
    }

    private void planPersist(QuotaDimension dim, PlanBucketState st) {
        if (planStateConnection == null) return;
        // This upserts one row per dimension. It runs inside the planBuckets lock, so writes
        // through the shared connection are serialized within one instance.
        try (PreparedStatement ps = planStateConnection.prepareStatement(
                "MERGE INTO pulse_quota_state (dimension, used_amount, refilled_at_epoch_seconds) "
              + "KEY(dimension) VALUES (?, ?, ?)")) {
            ps.setString(1, dim.name());
            ps.setLong(2, st.used);
            ps.setLong(3, st.refilledAt);
            ps.executeUpdate();
        } catch (SQLException e) {
            // A failed write is logged and dropped; the in-memory state stays current and is
            // written again on the next reserve.
            log.error("Failed to persist quota state for {}: {}", dim, e.getMessage(), e);
        }
    }

    /**
     * Startup logger — surface every {@link QuotaDimension.Kind#COUNTER} dim that has no
     * resolver registered. Such dims read usage=0, so SOFT and HARD callers alike pass,
     * bypassing enforcement in a way that's invisible to operators unless logged here.
     */
    private void warnOnMissingCounters() {
        if (counters == null) return;
        for (QuotaDimension dim : QuotaDimension.values()) {
            if (dim.kind() != QuotaDimension.Kind.COUNTER) continue;
            if (!counters.isRegistered(dim)) {
                log.warn("QuotaService: no counter supplier registered for {} — "
                       + "current usage will read as 0 until the wiring is added.", dim);
            }
        }
    }

    // ============================================================================
    // Internal nested types (DataSource-backed path)
    // ============================================================================

    private static final class CachedConfig {
        final long[] limits = new long[QuotaDimension.values().length];
        /**
         * The timestamp is taken when the Builder creates the instance, before the database query,
         * so the 30 s TTL counts from the start of the load.
         */
        final long loadedAt = System.nanoTime();

        long limit(QuotaDimension d) {
            return limits[d.ordinal()];
        }

        static final class Builder {
            final CachedConfig c = new CachedConfig();

            Builder() {
                // Apply per-dimension defaults; overridden by DB-loaded values.
                for (QuotaDimension d : QuotaDimension.values()) {
                    // Every dimension starts from its defaultLimit(), so a limit that put() never
                    // sets still has a value.
                    c.limits[d.ordinal()] = d.defaultLimit();
                }
            }

            void put(QuotaDimension d, long v) {
                c.limits[d.ordinal()] = v;
            }

            CachedConfig build() {
                return c;
            }
        }
    }

    /** Allow callers in this package to read the default org id. */
    static String defaultOrgId() {
        return DEFAULT_ORG_ID;
    }
}
