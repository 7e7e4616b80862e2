package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects network partition (split-brain) from the number of visible hash slots.
 * 
 * When the visible slot count drops below the total:
 *   - above the minimum slot ratio = MAJORITY → PVSC active (remaining partition has quorum)
 *   - exactly 50% visible = SYMMETRIC → PVSC suspended (both partitions halt)
 *   - below the minimum slot ratio = MINORITY → PVSC suspended
 *   - otherwise = UNKNOWN → PVSC read-only
 * 
 * Status changes are recorded and published on the "pvsc.partition" topic.
 */
public final class SplitBrainDetector {

    private static final Logger log = LoggerFactory.getLogger(SplitBrainDetector.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static final int TOTAL_SLOTS = 16384;

    public enum PartitionStatus { HEALTHY, MAJORITY, MINORITY, SYMMETRIC, UNKNOWN }
    public enum PvscMode { ACTIVE, SUSPENDED, READ_ONLY }

    private final LiteEventLog broker;
    private final double minSlotRatio;
    private final AtomicReference<PartitionStatus> currentStatus = new AtomicReference<>(PartitionStatus.HEALTHY);
    private final AtomicReference<PvscMode> currentPvscMode = new AtomicReference<>(PvscMode.ACTIVE);
    private final List<PartitionEvent> partitionHistory = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong totalPartitionEvents = new AtomicLong();
    /**
     * This starts at full visibility to match the initial HEALTHY/ACTIVE state.
     */
    private volatile int lastVisibleSlots = TOTAL_SLOTS;

    public SplitBrainDetector(LiteEventLog broker, PvscConfig config) {
        this.broker = broker;
        this.minSlotRatio = config.splitBrainMinSlotRatio();
    }

    /**
     * Evaluates the partition state for the given number of visible slots.
     * 
     * @param visibleSlots number of hash slots this node can reach
     * @return the partition event after evaluation
     */
    public PartitionEvent evaluate(int visibleSlots) {
        this.lastVisibleSlots = visibleSlots;
        double ratio = (double) visibleSlots / TOTAL_SLOTS;

        PartitionStatus newStatus;
        PvscMode newMode;

        // Branch order matters: a ratio above minSlotRatio becomes MAJORITY before the 50% test
        // runs. So SYMMETRIC is reached only when minSlotRatio is at least 0.5. With 0.5:
        // 8192/16384 = 0.5 is SYMMETRIC, 8193 is MAJORITY and 8191 is MINORITY. Counts above
        // TOTAL_SLOTS also count as HEALTHY.
        if (ratio >= 1.0) {
            newStatus = PartitionStatus.HEALTHY;
            newMode = PvscMode.ACTIVE;
        } else if (ratio > minSlotRatio) {
            // Above the minimum ratio → majority partition → allow PVSC
            newStatus = PartitionStatus.MAJORITY;
            newMode = PvscMode.ACTIVE;
        } else if (ratio == 0.5) {
            // Exactly 50% → symmetric partition → suspend
            newStatus = PartitionStatus.SYMMETRIC;
            newMode = PvscMode.SUSPENDED;
        } else if (ratio < minSlotRatio) {
            // Below the minimum ratio → minority partition → suspend
            newStatus = PartitionStatus.MINORITY;
            newMode = PvscMode.SUSPENDED;
        } else {
            // Reached only when the ratio equals minSlotRatio exactly and is not 0.5.
            newStatus = PartitionStatus.UNKNOWN;
            newMode = PvscMode.READ_ONLY;
        }

        // The old status decides whether this call is a transition. The mode is set separately, so
        // status and mode are not swapped as one atomic pair.
        PartitionStatus oldStatus = currentStatus.getAndSet(newStatus);
        currentPvscMode.set(newMode);

        // Only a change of status is counted, stored in history and published. A repeated status
        // produces no record.
        if (oldStatus != newStatus) {
            totalPartitionEvents.incrementAndGet();
            PartitionEvent event = new PartitionEvent(
                    newStatus, newMode, visibleSlots, TOTAL_SLOTS, ratio, System.currentTimeMillis());
            partitionHistory.add(event);

            publishPartitionEvent(event, oldStatus);

            if (newMode == PvscMode.SUSPENDED) {
                log.warn("SPLIT BRAIN DETECTED: {} ({}/{} slots = {}%) — PVSC SUSPENDED",
                        newStatus, visibleSlots, TOTAL_SLOTS, String.format("%.1f", ratio * 100));
            } else if (oldStatus == PartitionStatus.MINORITY || oldStatus == PartitionStatus.SYMMETRIC) {
                log.info("PARTITION HEALED: {} → {} ({}/{} slots = {}%)",
                        oldStatus, newStatus, visibleSlots, TOTAL_SLOTS, String.format("%.1f", ratio * 100));
            }

            return event;
        }

        // This event is not added to history and not published.
        return new PartitionEvent(newStatus, newMode, visibleSlots, TOTAL_SLOTS, ratio, System.currentTimeMillis());
    }

    /**
     * Checks if PVSC should accept new verification requests.
     */
    public boolean isPvscAllowed() {
        // READ_ONLY rejects new requests just as SUSPENDED does.
        return currentPvscMode.get() == PvscMode.ACTIVE;
    }

    /**
     * Returns the reconciliation steps after partition heals.
     */
    public List<String> getReconciliationSteps() {
        return List.of(
                "Step 1: Elect WAL master (partition with quorum = source of truth)",
                "Step 2: Replay buffered events from minority partition in causal order",
                "Step 3: Re-process blocked decisions with full quorum",
                "Step 4: Sentinel Witness verifies merged WAL integrity"
        );
    }

    // ── Accessors ──

    public PartitionStatus getCurrentStatus() { return currentStatus.get(); }
    public PvscMode getCurrentPvscMode() { return currentPvscMode.get(); }
    public int getLastVisibleSlots() { return lastVisibleSlots; }
    /**
     * This reflects the last evaluate call, or 1.0 before any call.
     */
    public double getCurrentSlotRatio() { return (double) lastVisibleSlots / TOTAL_SLOTS; }
    /**
     * This returns an immutable snapshot, so callers never hold the live synchronized list.
     */
    public List<PartitionEvent> getPartitionHistory() { return List.copyOf(partitionHistory); }
    public long getTotalPartitionEvents() { return totalPartitionEvents.get(); }

    // ── Records ──

    public record PartitionEvent(
            PartitionStatus status,
            PvscMode pvscMode,
            int visibleSlots,
            int totalSlots,
            double slotRatio,
            long timestamp) {}

    // ── Internal ──

    private void publishPartitionEvent(PartitionEvent event, PartitionStatus oldStatus) {
        try {
            broker.publish("pvsc.partition", MAPPER.writeValueAsBytes(Map.of(
                    "previous", oldStatus.name(),
                    "current", event.status().name(),
                    "pvscMode", event.pvscMode().name(),
                    "visibleSlots", event.visibleSlots(),
                    "totalSlots", event.totalSlots(),
                    "slotRatio", event.slotRatio(),
                    "timestamp", event.timestamp()
            )));
        } catch (Exception e) {
            // A publish failure is swallowed, so state and history stay updated even when the
            // broker is unavailable.
            log.debug("Failed to publish partition event: {}", e.getMessage());
        }
    }
}
