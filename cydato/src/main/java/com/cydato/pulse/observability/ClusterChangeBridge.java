package com.cydato.pulse.observability;

import com.cydato.pulse.cluster.ClusterCoordinator;
import com.cydato.pulse.cluster.ClusterEvent;
import com.cydato.pulse.cluster.ClusterEventListener;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Translates {@link ClusterEvent}s into {@link com.cydato.pulse.observability.PlatformEvent}
 * records on the broadcast bus.
 *
 * <p>Adapter between the cluster vocabulary
 * ({@link ClusterEvent.MemberJoined}, {@link ClusterEvent.MemberLeft}, …) and
 * the platform observability vocabulary ({@link PlatformEventCategory#CLUSTER_CHANGE}).
 * The bridge is a passive listener — it does not take part in cluster
 * decisions and swallows any translation failure.
 *
 * <p>Lifecycle:
 * <ol>
 *   <li>{@link #start()} registers this instance as a {@link ClusterEventListener}
 *       on the source coordinator.</li>
 *   <li>Each notification fans out to one
 *       {@link PlatformEvent} via {@link PlatformEventPublisher}.</li>
 *   <li>{@link #close()} unregisters.</li>
 * </ol>
 */
public final class ClusterChangeBridge implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ClusterChangeBridge.class);

    private final ClusterCoordinator coordinator;
    private final PlatformEventPublisher publisher;
    private final ClusterEventListener listener;

    private volatile boolean attached;

    public ClusterChangeBridge(ClusterCoordinator coordinator, PlatformEventPublisher publisher) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
        this.publisher = Objects.requireNonNull(publisher, "publisher");
        // The method reference is created once and kept, so removeListener receives the same
        // instance addListener registered. A fresh this::handle would be a different object.
        this.listener = this::handle;
    }

    /** Attaches this bridge to the coordinator. Idempotent. */
    public synchronized void start() {
        if (attached) return;
        // attached is set only after addListener returns. If it throws, the bridge stays
        // unattached and start can be retried.
        coordinator.addListener(listener);
        attached = true;
        LOG.info("ClusterChangeBridge attached to coordinator {}", coordinator.name());
    }

    @Override
    public synchronized void close() {
        if (!attached) return;
        try {
            coordinator.removeListener(listener);
        } catch (RuntimeException ignored) {
            // ignored — detaching is best-effort
        }
        // Cleared even when removeListener threw, so a later start attaches again.
        attached = false;
    }

    /**
     * Never throws. Every RuntimeException is caught and logged at debug level, so a bad event
     * costs only its own CLUSTER_CHANGE record.
     */
    private void handle(ClusterEvent event) {
        if (event == null) return;
        try {
            PlatformEvent.DataBuilder data = PlatformEvent.dataBuilder();
            String source;
            // Known event types get detailed payloads; anything else is
            // reported by its simple class name from the "system" source.
            switch (event) {
                case ClusterEvent.MemberJoined joined -> {
                    source = joined.member().nodeId();
                    // A missing role is reported as FOLLOWER here, while RoleChanged below reports
                    // a missing role as null.
                    data.put("change", "MemberJoined")
                            .put("nodeId", joined.member().nodeId())
                            .put("address", joined.member().address())
                            .put("role", joined.member().role() == null
                                    ? "FOLLOWER" : joined.member().role().name())
                            .put("epoch", joined.member().epoch());
                }
                case ClusterEvent.MemberLeft left -> {
                    source = left.member().nodeId();
                    // MemberLeft carries only nodeId and epoch, with no address or role.
                    data.put("change", "MemberLeft")
                            .put("nodeId", left.member().nodeId())
                            .put("epoch", left.member().epoch());
                }
                case ClusterEvent.RoleChanged role -> {
                    source = role.member().nodeId();
                    data.put("change", "RoleChanged")
                            .put("nodeId", role.member().nodeId())
                            .put("previousRole", role.previous() == null
                                    ? null : role.previous().name())
                            .put("newRole", role.member().role() == null
                                    ? null : role.member().role().name())
                            .put("epoch", role.member().epoch());
                }
                case ClusterEvent.EpochAdvanced epoch -> {
                    source = epoch.member().nodeId();
                    data.put("change", "EpochAdvanced")
                            .put("nodeId", epoch.member().nodeId())
                            .put("previousEpoch", epoch.previousEpoch())
                            .put("epoch", epoch.member().epoch());
                }
                // Unrecognised events use the source "system" and carry only the simple class name
                // in "change".
                default -> {
                    source = "system";
                    data.put("change", event.getClass().getSimpleName());
                }
            }
            publisher.publish(PlatformEventCategory.CLUSTER_CHANGE, source, data.build());
        } catch (RuntimeException ex) {
            LOG.debug("ClusterChangeBridge: failed to translate event {}: {}",
                    event.getClass().getSimpleName(), ex.getMessage());
        }
    }
}
