package com.cydato.pulse.pvcs;

/**
 * A rejected event stored in the Firewall DLQ.
 *
 * <p>Status lifecycle:
 * <ul>
 *   <li>PENDING — awaiting action</li>
 *   <li>REINJECTED — re-injected</li>
 *   <li>DISCARDED — intentionally dropped</li>
 * </ul>
 *
 * @param eventId unique event identifier (PRIMARY KEY)
 * @param topic original topic
 * @param payload raw event bytes (nullable)
 * @param rejectedBy who rejected the event
 * @param reason human-readable rejection reason
 * @param source origin of the event
 * @param timestamp ms when rejected
 * @param status PENDING, REINJECTED, or DISCARDED
 */
public record FirewallDlqEntry(
    String eventId,
    String topic,
    byte[] payload,
    String rejectedBy,
    String reason,
    String source,
    long timestamp,
    String status
) {
    /**
     * These strings must match the status column values that FirewallDlq writes and filters on.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_REINJECTED = "REINJECTED";
    public static final String STATUS_DISCARDED = "DISCARDED";

    /** Factory: create a new PENDING entry. */
    public static FirewallDlqEntry pending(
            String eventId, String topic, byte[] payload,
            String rejectedBy, String reason, String source) {
        // The timestamp is taken at creation, and purgeOlderThan measures retention from it.
        return new FirewallDlqEntry(
            eventId, topic, payload, rejectedBy, reason,
            source != null ? source : "unknown",
            System.currentTimeMillis(), STATUS_PENDING);
    }

    /** Factory: copy with new status. */
    public FirewallDlqEntry withStatus(String newStatus) {
        // The copy shares the same payload array. As a record with a byte[] component, equals
        // compares payloads by reference.
        return new FirewallDlqEntry(eventId, topic, payload, rejectedBy, reason, source, timestamp, newStatus);
    }
}
