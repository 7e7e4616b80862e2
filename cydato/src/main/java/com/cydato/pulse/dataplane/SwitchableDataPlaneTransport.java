package com.cydato.pulse.dataplane;

import com.cydato.pulse.dataplane.topic.PhysicalTopicAdmin;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable-delegate {@link DataPlaneTransport} whose backend can be
 * swapped at runtime during a cut-over.
 *
 * <p><b>State machine.</b> {@code ACTIVE → DRAINING → SWAPPING → ACTIVE}.
 * <ul>
 *   <li>{@code ACTIVE} (default): {@link #open} delegates straight to the
 *       current {@link #delegate}; the in-flight counter ticks UP at
 *       open time and DOWN at session close.</li>
 *   <li>{@code DRAINING}: after {@link #beginDrain()} new {@link #open}
 *       calls park. Already-open sessions are unaffected.</li>
 *   <li>{@code SWAPPING}: the orchestrator installs the new delegate
 *       via {@link #completeSwapToNewBackend(DataPlaneTransport)} (or
 *       cancels via {@link #abortDrain()}). While SWAPPING {@code
 *       open} parks; once complete, parked callers wake against the
 *       new delegate.</li>
 * </ul>
 *
 * <p>The delegate, the backend label and the state are held in
 * {@link AtomicReference}s, the in-flight count in an
 * {@link AtomicInteger}; parked threads are registered in a
 * {@link ConcurrentLinkedQueue} and unparked when the state returns to
 * ACTIVE.
 *
 * <p><b>Drain contract.</b>
 * <ol>
 *   <li>{@link #beginDrain()} flips state to DRAINING and returns the
 *       current in-flight number.</li>
 *   <li>New {@link #open} calls block until either
 *       <ul>
 *         <li>{@link #beginSwap()} flips to SWAPPING and a swap is
 *             installed → unblocks to the new delegate, OR</li>
 *         <li>{@link #abortDrain()} flips back to ACTIVE → unblocks
 *             (and keeps the existing delegate).</li>
 *       </ul>
 *   </li>
 *   <li>The orchestrator polls {@link #inFlightCount()} and then calls
 *       {@link #beginSwap() beginSwap}.</li>
 *   <li>{@link #completeSwapToNewBackend(DataPlaneTransport) completeSwap}
 *       installs the new delegate and unparks the waiting callers.</li>
 * </ol>
 */
public final class SwitchableDataPlaneTransport implements DataPlaneTransport {

    /** Switch state — the three-state machine driven by {@link #beginDrain}/
     *  {@link #beginSwap}/{@link #abortDrain}/{@link #completeSwapToNewBackend}. */
    public enum State {
        /** Normal — {@link #open} delegates immediately. */
        ACTIVE,
        /** Drain — new {@link #open} calls park; in-flight continue. */
        DRAINING,
        /** Mid-swap — delegate being replaced; new callers still park. */
        SWAPPING
    }

    private static final Logger LOG =
            LoggerFactory.getLogger(SwitchableDataPlaneTransport.class);

    /** Default park interval between state checks while waiting for ACTIVE. */
    private static final long PARK_NANOS_DEFAULT = 1_000_000L;

    private final AtomicReference<DataPlaneTransport> delegate;
    private final AtomicReference<State> state = new AtomicReference<>(State.ACTIVE);
    private final AtomicInteger inFlight = new AtomicInteger();
    /** Threads parked in {@link #awaitActive}; unparked when the state
     *  returns to ACTIVE. */
    private final ConcurrentLinkedQueue<Thread> overflow = new ConcurrentLinkedQueue<>();
    private final long parkNanos;
    /** Logical backend label the switch is currently bound to —
     *  {@code lite} or {@code streamflow} unless an explicit label was
     *  passed to {@link #completeSwapToNewBackend(DataPlaneTransport, String)}. */
    private final AtomicReference<String> backendLabel;

    /**
     * Build a switch around the given initial {@code delegate}. The
     * initial state is {@link State#ACTIVE} with zero in-flight
     * sessions. The backend label is inferred from the delegate's
     * {@link DataPlaneTransport#name()}.
     */
    public SwitchableDataPlaneTransport(DataPlaneTransport initial) {
        this(initial, PARK_NANOS_DEFAULT);
    }

    /** Package-visible for tests — overrides the default park interval. */
    SwitchableDataPlaneTransport(DataPlaneTransport initial, long parkNanos) {
        this.delegate = new AtomicReference<>(Objects.requireNonNull(initial, "initial"));
        this.backendLabel = new AtomicReference<>(inferLabel(initial));
        // parkNanos bounds how long a parked caller can miss a state change when an unpark is
        // lost.
        this.parkNanos = parkNanos;
    }

    /**
     * Infer the backend label for a transport from its name: a name
     * containing {@code "enterprise-bridge"} maps to {@code streamflow},
     * anything else (including a null transport or name) to {@code lite}.
     */
    private static String inferLabel(DataPlaneTransport t) {
        if (t == null) return "lite";
        String n = t.name();
        if (n == null) return "lite";
        // Only a substring match on "enterprise-bridge" gives "streamflow"; every other name falls
        // back to "lite".
        if (n.contains("enterprise-bridge")) return "streamflow";
        return "lite";
    }

    // --- Accessors ----------------------------------------------------------------

    /** Current switch state. */
    public State state() { return state.get(); }

    /** Number of sessions opened through the switch and not yet closed. */
    public int inFlightCount() { return inFlight.get(); }

    /** Currently installed delegate. */
    public DataPlaneTransport delegate() { return delegate.get(); }

    /** The logical backend label the switch is currently bound to. */
    public String activeBackendName() {
        return backendLabel.get();
    }

    // --- DataPlaneTransport contract -------------------------------------------

    /** Priority of the current delegate, or 0 when none is bound. */
    @Override
    public int priority() {
        DataPlaneTransport d = delegate.get();
        return d == null ? 0 : d.priority();
    }

    /** Name derived from the backend label, independent of the delegate's own name. */
    @Override
    public String name() {
        return "switchable(" + activeBackendName() + ")";
    }

    /** Defer in-process-ness to the bound delegate. */
    @Override
    public boolean isInProcess() {
        DataPlaneTransport d = delegate.get();
        return d != null && d.isInProcess();
    }

    /**
     * The bound delegate's {@link PhysicalTopicAdmin}, gated on the
     * backend label: anything other than {@code "streamflow"}, or no
     * bound delegate, yields {@link PhysicalTopicAdmin#NOOP}.
     */
    @Override
    public PhysicalTopicAdmin physicalTopicAdmin() {
        // The label gate runs before the delegate lookup, so a mesh-capable delegate labelled
        // "lite" still yields NOOP.
        if (!"streamflow".equals(backendLabel.get())) return PhysicalTopicAdmin.NOOP;
        DataPlaneTransport d = delegate.get();
        return d == null ? PhysicalTopicAdmin.NOOP : d.physicalTopicAdmin();
    }

    /** True only when the label is {@code "streamflow"} and the bound
     *  delegate supports mesh publish. */
    @Override
    public boolean supportsMeshPublish() {
        if (!"streamflow".equals(backendLabel.get())) return false;
        DataPlaneTransport d = delegate.get();
        return d != null && d.supportsMeshPublish();
    }

    /** Mesh publish through the bound delegate; rejected unless the
     *  label is {@code "streamflow"}. */
    @Override
    public MeshPublishResult publishToMesh(MeshRecord record) {
        // This is a RuntimeException, so PulseMeshDataMigrator counts it as a per-record failure
        // and stops that pair.
        if (!"streamflow".equals(backendLabel.get())) {
            throw new UnsupportedOperationException(
                    "mesh publish requested while backend is '" + backendLabel.get() + "'");
        }
        DataPlaneTransport d = delegate.get();
        if (d == null) throw new DataPlaneException("no active delegate for mesh publish");
        return d.publishToMesh(record);
    }

    /** Single-topic mesh consumer, gated on the {@code "streamflow"}
     *  label; returns {@link MeshSubscription#NOOP} otherwise or when no
     *  delegate is bound. */
    @Override
    public MeshSubscription subscribeMesh(String physicalTopic,
                                          String groupId,
                                          Consumer<MeshRecord> handler) {
        if (!"streamflow".equals(backendLabel.get())) return MeshSubscription.NOOP;
        DataPlaneTransport d = delegate.get();
        return d == null ? MeshSubscription.NOOP : d.subscribeMesh(physicalTopic, groupId, handler);
    }

    /** Group mesh consumer with the same label gate and null-delegate
     *  handling as {@link #subscribeMesh(String,String,Consumer)}. */
    @Override
    public MeshSubscription subscribeGroup(Set<String> physicalTopics, String groupId,
                                           int poolSize,
                                           Consumer<MeshRecord> handler) {
        if (!"streamflow".equals(backendLabel.get())) return MeshSubscription.NOOP;
        DataPlaneTransport d = delegate.get();
        return d == null ? MeshSubscription.NOOP
                : d.subscribeGroup(physicalTopics, groupId, poolSize, handler);
    }

    /** Remote-mesh activation, delegated straight to the bound delegate
     *  without the label gate. */
    @Override
    public boolean activateRemote(RemoteMeshActivation activation) {
        // Unlike the mesh methods, activation is forwarded whatever the label is.
        DataPlaneTransport d = delegate.get();
        return d != null && d.activateRemote(activation);
    }

    /** The bound delegate's info when the label is {@code "streamflow"},
     *  otherwise {@link DataPlaneInfo#compatibility()}. */
    @Override
    public DataPlaneInfo info() {
        if (!"streamflow".equals(backendLabel.get())) {
            return DataPlaneInfo.compatibility();
        }
        DataPlaneTransport d = delegate.get();
        return d == null ? DataPlaneInfo.compatibility() : d.info();
    }

    /**
     * Open the session against the CURRENT delegate. While DRAINING /
     * SWAPPING the caller parks until the cut-over orchestrator either
     * {@link #completeSwapToNewBackend completes the swap} (caller
     * proceeds against the NEW delegate) or {@link #abortDrain() aborts
     * the drain} (caller proceeds against the OLD delegate).
     *
     * <p>The returned session is wrapped in a {@link TrackedSession}
     * that decrements the in-flight counter on close. The caller MUST
     * close the returned session for the counter to balance.
     */
    @Override
    public DataPlaneSession open(DataPlaneConfig config) throws DataPlaneException {
        // awaitActive also returns when the thread is interrupted, so an interrupted caller opens
        // against the installed delegate even while DRAINING or SWAPPING.
        while (true) {
            awaitActive();
            inFlight.incrementAndGet();
            if (state.get() == State.ACTIVE || Thread.currentThread().isInterrupted()) break;
            inFlight.decrementAndGet();
        }
        // The counter rises before the delegate's open and is given back if that open fails, so
        // an open that throws never leaves inFlight unbalanced.
        boolean opened = false;
        try {
            DataPlaneTransport active = delegate.get();
            if (active == null) {
                throw new DataPlaneException("no active delegate after swap");
            }
            DataPlaneSession session = active.open(config);
            opened = true;
            return new TrackedSession(session);
        } finally {
            if (!opened) inFlight.decrementAndGet();
        }
    }

    // --- Cut-over driver API ----------------------------------------------------

    /**
     * Flip state to {@link State#DRAINING}. Returns the in-flight
     * session count at the moment the flip was applied.
     *
     * @throws IllegalStateException when the switch is not currently
     *         ACTIVE
     */
    public int beginDrain() {
        // The compare-and-set lets only one caller start a drain; DRAINING and SWAPPING both
        // reject a second beginDrain.
        if (!state.compareAndSet(State.ACTIVE, State.DRAINING)) {
            throw new IllegalStateException(
                    "cannot beginDrain — current state is " + state.get());
        }
        // The snapshot is taken after the flip, so the orchestrator can compare it with later
        // inFlightCount() polls.
        int snapshot = inFlight.get();
        LOG.info("SwitchableDataPlaneTransport: DRAINING (inFlight={})", snapshot);
        return snapshot;
    }

    /** Cancel an in-progress drain — unparks the waiting callers
     *  against the EXISTING delegate. Safe to call from any state. */
    public void abortDrain() {
        // getAndSet works from any state, and waking runs even when the state was already ACTIVE.
        State prev = state.getAndSet(State.ACTIVE);
        if (prev != State.ACTIVE) {
            LOG.info("SwitchableDataPlaneTransport: DRAINING/SWAPPING → ACTIVE (abort, delegate unchanged)");
        }
        wakeAllOverflow();
    }

    /**
     * Flip state from {@link State#DRAINING} to {@link State#SWAPPING}.
     * Parked callers continue parking — they only unpark once the swap
     * completes via {@link #completeSwapToNewBackend(DataPlaneTransport)}.
     *
     * @throws IllegalStateException when not currently DRAINING
     */
    public void beginSwap() {
        // beginSwap works only from DRAINING, so calling it without beginDrain throws, as does
        // calling it twice.
        if (!state.compareAndSet(State.DRAINING, State.SWAPPING)) {
            throw new IllegalStateException(
                    "cannot beginSwap — current state is " + state.get());
        }
        LOG.info("SwitchableDataPlaneTransport: SWAPPING");
    }

    /**
     * Install the new delegate with a label inferred from its name and
     * flip the state back to {@link State#ACTIVE}. Returns the previous
     * delegate; this method does NOT close it.
     *
     * @throws IllegalStateException when not currently SWAPPING
     */
    public DataPlaneTransport completeSwapToNewBackend(DataPlaneTransport next) {
        return completeSwapToNewBackend(next, inferLabel(next));
    }

    /**
     * Identical to {@link #completeSwapToNewBackend(DataPlaneTransport)}
     * but with an explicit backend label.
     *
     * @param next  the new delegate transport
     * @param label the backend label to publish
     * @return the previous delegate so the caller can close it
     * @throws IllegalStateException when not currently SWAPPING
     */
    public DataPlaneTransport completeSwapToNewBackend(DataPlaneTransport next, String label) {
        Objects.requireNonNull(next, "next");
        Objects.requireNonNull(label, "label");
        // The swap is accepted only in SWAPPING, so a drain aborted in the meantime makes this
        // call throw.
        if (state.get() != State.SWAPPING) {
            throw new IllegalStateException(
                    "cannot completeSwap — current state is " + state.get());
        }
        // The old delegate is returned unclosed, and sessions opened on it stay tracked by
        // inFlight until they are closed.
        DataPlaneTransport previous = delegate.getAndSet(next);
        backendLabel.set(label);
        // The state flips to ACTIVE only after the delegate and label are set, so a caller that
        // sees ACTIVE reads the new delegate.
        state.set(State.ACTIVE);
        LOG.info("SwitchableDataPlaneTransport: delegate swapped {} → {} (label={}), ACTIVE",
                previous == null ? "?" : previous.name(), next.name(), label);
        // Waking follows the flip to ACTIVE, so woken threads see ACTIVE when they recheck and
        // return.
        wakeAllOverflow();
        return previous;
    }

    // --- Internal park/unpark ---------------------------------------------------

    /**
     * Block the calling thread until the state returns to ACTIVE,
     * parking in {@link #parkNanos}-long windows. If the thread is
     * interrupted, the wait ends early and the interrupt status is
     * restored.
     */
    private void awaitActive() {
        // The fast path skips the queue when no drain is in progress.
        if (state.get() == State.ACTIVE) return;
        Thread me = Thread.currentThread();
        // The thread registers before the loop checks the state. An unpark that arrives between
        // the check and parkNanos leaves a permit, and the park then returns at once.
        overflow.add(me);
        try {
            do {
                if (state.get() == State.ACTIVE) return;
                // The timed park means a missed unpark delays the caller by at most about
                // parkNanos, not indefinitely.
                LockSupport.parkNanos(this, parkNanos);
            } while (!Thread.interrupted());
            // Restore the interrupt status cleared by Thread.interrupted().
            me.interrupt();
        } finally {
            // The entry may already have been polled by wakeAllOverflow; removing it again has no
            // effect.
            overflow.remove(me);
        }
    }

    private void wakeAllOverflow() {
        Thread t;
        while ((t = overflow.poll()) != null) {
            // An unpark only ends the park; the woken thread still rechecks the state before it
            // returns.
            LockSupport.unpark(t);
        }
    }

    /**
     * Tracked-session wrapper — counts the wrapped session in
     * {@link #inFlight} until its first close, which decrements the
     * counter even if the underlying close throws.
     */
    private final class TrackedSession implements DataPlaneSession {
        private final DataPlaneSession underlying;
        /**
         * The field is volatile so that health() on another thread sees a close.
         */
        private volatile boolean closed = false;

        TrackedSession(DataPlaneSession underlying) {
            this.underlying = underlying;
        }

        @Override
        public EngineHandle engine() {
            return underlying.engine();
        }

        @Override
        public DataPlaneLocation location() {
            return underlying.location();
        }

        @Override
        public HealthStatus health() {
            // A closed session reports down without querying the underlying session.
            if (closed) {
                return HealthStatus.down("switchable session is closed",
                        Map.of("session", "closed"));
            }
            return underlying.health();
        }

        @Override
        public void close() {
            // Only the first close decrements inFlight; later calls return at once.
            synchronized (this) {
                if (closed) return;
                closed = true;
            }
            try {
                underlying.close();
            } catch (RuntimeException ex) {
                LOG.warn("delegate session.close threw", ex);
            } finally {
                // The decrement runs in finally, so a delegate close that throws still releases
                // the in-flight slot.
                inFlight.decrementAndGet();
            }
        }
    }
}
