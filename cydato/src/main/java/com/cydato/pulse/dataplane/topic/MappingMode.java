package com.cydato.pulse.dataplane.topic;

/**
 * Mode passed to {@link PulseTopicMapper#resolve} for a
 * {@code (orgId, logicalName)} lookup. The resolver records it in its
 * provisioning log line.
 */
public enum MappingMode {

    /**
     * Mapping provisioned with platform defaults.
     *
     * <p>The canonical {@link PulseTopicMapping} is written to the store as
     * a side-effect, so the next resolve hits the persistent record (not
     * the derived default).
     */
    COMPATIBILITY,

    /**
     * Mode for tenants who manage their topics explicitly.
     */
    POWER_USER
}
