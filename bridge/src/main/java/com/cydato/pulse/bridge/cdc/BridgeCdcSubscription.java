package com.cydato.pulse.bridge.cdc;

import com.cydato.agent.stream.cdc.CdcStreamRecord;
import com.cydato.agent.stream.cdc.CdcStreamSource;
import com.cydato.connect.cdc.CdcConnectorConfig;
import com.cydato.connect.cdc.CdcCursor;
import com.cydato.connect.cdc.CdcEngine;
import com.cydato.connect.cdc.CdcEngineException;
import com.cydato.connect.cdc.ChangeEvent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streams change events from a bound {@link CdcEngine} to a
 * subscriber callback. Owns the polling loop (one virtual
 * thread per subscription).
 *
 * <p>Lifecycle:</p>
 * <ol>
 *   <li>{@link #subscribe(Consumer)} starts the engine + the
 *       polling loop on a virtual thread.</li>
 *   <li>The loop calls
 *       {@link CdcEngine#pollOnce(String, CdcCursor, int)}
 *       per table with the configured {@code chunkSize}.</li>
 *   <li>For each {@link ChangeEvent} returned, the
 *       subscription projects to a {@link CdcStreamRecord}
 *       (carrying the encoded primary key as
 *       {@code recordKey}) and hands it to the subscriber
 *       handler.</li>
 *   <li>The table's cursor advances after its batch has
 *       been handed over; handler failures are logged per
 *       event and don't hold the cursor back.</li>
 *   <li>An {@link CdcEngineException#isTerminal() terminal}
 *       exception logs ERROR and stops the loop; a
 *       transient exception logs WARN and the loop moves
 *       on to the next table.</li>
 * </ol>
 *
 * <p>The subscription depends only on the
 * {@link CdcEngine} SPI; the same wiring drives embedded,
 * remote, and lite modes. Concurrent {@link #subscribe}
 * calls are *forbidden* — re-subscribe is rejected so the
 * caller can't accidentally double-pump.</p>
 */
public final class BridgeCdcSubscription implements CdcStreamSource {

    private static final Logger log =
            LoggerFactory.getLogger(BridgeCdcSubscription.class);

    /** Thread-sleep between polls when no table delivered
     *  any record in an iteration. */
    private static final long IDLE_BACKOFF_MS = 250L;

    private final String subscriptionId;
    private final String modeLabel;
    private final CdcEngine engine;
    private final CdcConnectorConfig config;
    /**
     * The cursors map is written by the poll thread and seeded in the constructor. It holds no
     * null keys or values.
     */
    private final Map<String, CdcCursor> cursors = new ConcurrentHashMap<>();
    /**
     * started is cleared by close() and by a terminal engine error. closed is set only by close().
     */
    private final AtomicBoolean started   = new AtomicBoolean(false);
    private final AtomicBoolean closed    = new AtomicBoolean(false);
    private final AtomicLong    delivered = new AtomicLong(0);
    /**
     * This field is volatile because subscribe() writes it and close() reads it from another
     * thread.
     */
    private volatile Thread pollThread;

    /**
     * Binds a subscription to the given engine + config.
     *
     * @param subscriptionId stable subscription id
     * @param modeLabel      mode label (embedded / remote /
     *                       lite)
     * @param engine         CDC engine — owned by the
     *                       subscription
     * @param config         connector config
     * @throws NullPointerException if any arg is null
     */
    public BridgeCdcSubscription(
            String subscriptionId,
            String modeLabel,
            CdcEngine engine,
            CdcConnectorConfig config) {
        this.subscriptionId = Objects.requireNonNull(subscriptionId, "subscriptionId");
        this.modeLabel      = Objects.requireNonNull(modeLabel, "modeLabel");
        this.engine         = Objects.requireNonNull(engine, "engine");
        this.config         = Objects.requireNonNull(config, "config");
        // Bootstrap the cursor map — one INITIAL cursor per
        // configured table.
        for (String table : config.tables()) {
            // Duplicate table names share one cursor entry, but the loop polls each listed
            // occurrence.
            cursors.put(table, CdcCursor.INITIAL);
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>Starts the engine + a virtual thread per
     * subscription. Calling subscribe twice on the same
     * instance throws {@link IllegalStateException}; the
     * caller must close the existing subscription and
     * reopen to re-subscribe.</p>
     *
     * @throws IllegalStateException if already subscribed
     */
    @Override
    public void subscribe(Consumer<CdcStreamRecord> handler) {
        Objects.requireNonNull(handler, "handler");
        // The compare-and-set lets only one caller get past this point while started is true.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException(
                    "CDC subscription " + subscriptionId
                            + " already subscribed \u2014 close and reopen to retry");
        }
        // The engine is started before the poll thread so that the first pollOnce sees a started
        // engine.
        engine.start();
        pollThread = Thread.ofVirtual()
                .name("bridge-cdc-" + subscriptionId)
                .start(() -> runPollLoop(handler));
        log.info("CDC subscription {} (mode={}) started: tables={}, chunkSize={}",
                subscriptionId, modeLabel, config.tables(), config.chunkSize());
    }

    /**
     * Polling loop body — runs on a virtual thread. Exits
     * when the subscription is closed, when the engine
     * raises a terminal exception, or when the thread is
     * interrupted during the idle backoff.
     *
     * @param handler subscriber callback
     */
    private void runPollLoop(Consumer<CdcStreamRecord> handler) {
        // Both flags are rechecked per table below, so close() takes effect after at most the
        // current table's poll.
        while (started.get() && !closed.get()) {
            int totalThisIteration = 0;
            for (String table : config.tables()) {
                if (closed.get() || !started.get()) break;
                try {
                    // getOrDefault falls back to INITIAL for a table that has no seeded cursor.
                    CdcCursor cur = cursors.getOrDefault(table, CdcCursor.INITIAL);
                    CdcEngine.PollResult result =
                            engine.pollOnce(table, cur, config.chunkSize());
                    // If project or the cursor update throws, the cursor stays put. The events
                    // already handed over from this batch are then polled and delivered again.
                    for (ChangeEvent change : result.events()) {
                        CdcStreamRecord rec = project(change);
                        // project returns null only for a null event.
                        if (rec == null) continue;
                        // A failed handler call is logged, and the cursor still advances past that
                        // event, so it is not retried.
                        try {
                            handler.accept(rec);
                            // Only successful handler calls are counted, both here and in the idle
                            // check.
                            delivered.incrementAndGet();
                            totalThisIteration++;
                        } catch (RuntimeException handlerEx) {
                            // Per-event isolation — single
                            // bad row doesn't halt the
                            // batch.
                            log.warn("CDC handler failed for sub={} table={}: {}",
                                    subscriptionId, change.qualifiedTable(),
                                    handlerEx.toString());
                        }
                    }
                    // Advance cursor once the batch has
                    // been handed over.
                    cursors.put(table, result.newCursor());
                } catch (CdcEngineException ex) {
                    // A terminal error stops the loop but does not close the engine. close() is
                    // still needed.
                    if (ex.isTerminal()) {
                        log.error("CDC subscription {} terminal error on table {}: {}",
                                subscriptionId, table, ex.getMessage(), ex);
                        started.set(false);
                        return;
                    }
                    // On a transient error the cursor is unchanged, so the same cursor is retried
                    // on the next pass.
                    log.warn("CDC subscription {} transient error on table {}: {}",
                            subscriptionId, table, ex.getMessage());
                } catch (Exception ex) {
                    // Per-table isolation against
                    // non-CdcEngine errors — log + continue
                    // to the next table.
                    log.warn("CDC subscription {} unexpected error on table {}: {}",
                            subscriptionId, table, ex.getMessage(), ex);
                }
            }
            // The loop sleeps only after a full pass over all tables delivers nothing. Failed
            // handler calls count as nothing.
            if (totalThisIteration == 0) {
                try { Thread.sleep(IDLE_BACKOFF_MS); }
                catch (InterruptedException ie) {
                    // The interrupt flag is restored and the loop exits. An interrupt is only seen
                    // during this sleep.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Converts the connect-side {@link ChangeEvent} into the
     * agent's {@link CdcStreamRecord}.
     *
     * @param change connect-side change event
     * @return projected record, or {@code null} if the event
     *         is {@code null}
     */
    static CdcStreamRecord project(ChangeEvent change) {
        if (change == null) return null;
        // SNAPSHOT rows are reported as INSERT, so downstream cannot tell them apart. A null
        // operation throws NullPointerException.
        CdcStreamRecord.Op op = switch (change.operation()) {
            case INSERT, SNAPSHOT -> CdcStreamRecord.Op.INSERT;
            case UPDATE           -> CdcStreamRecord.Op.UPDATE;
            case DELETE           -> CdcStreamRecord.Op.DELETE;
        };
        String key = deriveKey(change);
        // Defensive copies into LinkedHashMap so the agent
        // record is decoupled from the engine's internal
        // map state.
        java.util.Map<String, Object> before =
                change.before() == null ? null : new LinkedHashMap<>(change.before());
        java.util.Map<String, Object> after =
                change.after()  == null ? null : new LinkedHashMap<>(change.after());
        return new CdcStreamRecord(op, change.qualifiedTable(), key,
                before, after, change.timestampMs());
    }

    /**
     * Best-effort key derivation. Prefers the encoded
     * primary-key map ({@link ChangeEvent#key()}); falls
     * back to a hash of the after (or before) payload when
     * no primary key is present.
     *
     * @param change connect-side change event
     * @return stringified row key
     */
    private static String deriveKey(ChangeEvent change) {
        java.util.Map<String, Object> pk = change.key();
        // An empty key map falls through to the synthetic key.
        if (pk != null && !pk.isEmpty()) {
            // Values joined by `|` in the map's iteration
            // order.
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (java.util.Map.Entry<String, Object> e : pk.entrySet()) {
                // Keys are joined in the map's order, for example {id=7, region=eu} gives "7|eu".
                // A null value is written as "null", and a value containing '|' can collide with
                // another key.
                if (!first) sb.append('|');
                sb.append(e.getValue());
                first = false;
            }
            return sb.toString();
        }
        java.util.Map<String, Object> after = change.after();
        // The synthetic key is a hash of the payload's toString. Distinct rows can share a hash.
        if (after != null && !after.isEmpty()) {
            // Last-resort synthetic key.
            return "__nopk__:" + Integer.toHexString(after.toString().hashCode());
        }
        java.util.Map<String, Object> before = change.before();
        // When both before and after are missing, the key is "__nopk__:0".
        return "__nopk__:" + Integer.toHexString(before == null ? 0 : before.toString().hashCode());
    }

    /** {@inheritDoc} */
    @Override public boolean isRunning() {
        // This is false after a terminal error even though close() has not been called.
        return started.get() && !closed.get();
    }

    /** {@inheritDoc} */
    @Override public long deliveredCount() {
        return delivered.get();
    }

    /** {@inheritDoc} */
    @Override public String subscriptionId() { return subscriptionId; }

    /** {@inheritDoc} */
    @Override public String modeLabel()      { return modeLabel; }

    /** {@inheritDoc} */
    @Override public void close() {
        // Only the first call proceeds, so repeated close() calls are no-ops.
        if (!closed.compareAndSet(false, true)) return;
        started.set(false);
        Thread pt = pollThread;
        if (pt != null) {
            // The join returns after 5 s even if the loop is still inside pollOnce. engine.close()
            // below runs either way.
            try { pt.join(5_000); }
            catch (InterruptedException ie) {
                // The interrupt flag is restored, and the engine is still closed.
                Thread.currentThread().interrupt();
            }
        }
        // The subscription owns the engine. A failure to close it is logged, not thrown.
        try { engine.close(); }
        catch (Exception ex) {
            log.warn("CDC subscription {} engine close failed: {}",
                    subscriptionId, ex.toString());
        }
    }
}
