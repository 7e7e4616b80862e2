package com.cydato.pulse.deployment.ha;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify the singleton leader-election primitive works against the real
 * backend. Tries {@code pg_try_advisory_lock(<key>)} and immediately
 * {@code pg_advisory_unlock(<key>)} so we never actually hold the lock —
 * we only care that the connection + privilege grants work.
 *
 * <p>Without a DataSource (e.g. Pulse on H2) the stage reports BLOCKED,
 * since real advisory locks only exist on Postgres.</p>
 */
public final class AdvisoryLockProbeStage implements UpgradeStage {

    private static final Logger LOG = LoggerFactory.getLogger(AdvisoryLockProbeStage.class);

    /**
     * May be null; a null supplier is treated the same as one returning no DataSource.
     */
    private final Supplier<DataSource> dataSourceSupplier;

    public AdvisoryLockProbeStage(Supplier<DataSource> dataSourceSupplier) {
        this.dataSourceSupplier = dataSourceSupplier;
    }

    @Override
    public String id() {
        return "advisory-lock-probe";
    }

    @Override
    public String label() {
        return "Postgres advisory lock works";
    }

    @Override
    public String description() {
        return "Acquires + immediately releases the configured advisory-lock key against the "
                + "production database to confirm leader-election will work.";
    }

    @Override
    public StageResult execute(StageContext context) {
        String lockName = context.desired().advisoryLockKey();
        // Checked before touching the database, so a bad config blocks without needing a
        // connection.
        if (lockName == null || lockName.isBlank()) {
            return StageResult.blocked(
                    "advisoryLockKey is blank in the desired config.",
                    Map.of("hint", "Fill 'Postgres advisory-lock name' on the deployment page."));
        }

        DataSource ds = dataSourceSupplier == null ? null : dataSourceSupplier.get();
        if (ds == null) {
            return StageResult.blocked(
                    "No DataSource available — Pulse is likely on H2.",
                    Map.of("hint", "Complete the storage-backend stage first."));
        }

        // Name and derived key both go into details, so the exact numeric key that was probed is
        // visible.
        long key = deriveKey(lockName);
        Map<String, String> details = new LinkedHashMap<>();
        details.put("lockName", lockName);
        details.put("derivedKey", Long.toString(key));

        try (Connection conn = ds.getConnection()) {
            // Postgres advisory locks are session-level: once acquired, the lock stays until
            // unlocked or the session ends, regardless of transactions.
            conn.setAutoCommit(true);
            boolean acquired;
            try (PreparedStatement stmt = conn.prepareStatement("SELECT pg_try_advisory_lock(?)")) {
                stmt.setLong(1, key);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        return StageResult.failed("pg_try_advisory_lock returned no row.", details);
                    }
                    acquired = rs.getBoolean(1);
                }
            }
            // Being held elsewhere pauses the run for the operator instead of failing it, so the
            // orchestrator does not roll back earlier stages.
            if (!acquired) {
                details.put(
                        "hint",
                        "Another node currently holds the lock — this is fine during a "
                                + "rolling restart, otherwise investigate why a stale holder "
                                + "did not release.");
                return StageResult.needsOperator("Lock '" + lockName + "' is held by another session.", details);
            }
            // We got the lock — release it immediately so we never actually own it.
            try (PreparedStatement stmt = conn.prepareStatement("SELECT pg_advisory_unlock(?)")) {
                stmt.setLong(1, key);
                // The boolean returned by pg_advisory_unlock is not inspected.
                stmt.executeQuery().close();
            }
            return StageResult.success("Advisory lock '" + lockName + "' acquired + released.", details);
        } catch (SQLException ex) {
            LOG.warn("Advisory-lock probe failed", ex);
            details.put("error", ex.getClass().getSimpleName() + ": " + ex.getMessage());
            return StageResult.failed("Could not connect to Postgres for advisory-lock probe.", details);
        }
    }

    /**
     * Derive a stable {@code bigint} lock key from the human-readable name.
     * Use the first 8 bytes of SHA-256(name) — collision odds are
     * astronomically low and the key is deterministic across nodes.
     */
    static long deriveKey(String name) {
        // Packs the first 8 digest bytes big-endian, e.g. bytes 01 02 03 04 05 06 07 08 give
        // 0x0102030405060708. The result can be negative, which bigint accepts.
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(name.getBytes(StandardCharsets.UTF_8));
            long key = 0L;
            for (int i = 0; i < 8; i++) {
                // Masking with 0xFF stops a negative byte from sign-extending over the higher
                // bits.
                key = (key << 8) | (digest[i] & 0xFFL);
            }
            return key;
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 must be present on every Java platform, so this is not expected to happen.
            throw new IllegalStateException("SHA-256 not available", ex);
        }
    }
}
