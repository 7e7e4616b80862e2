/*
 * Single-method callback that receives each ClusterEvent, so a lambda can serve as a listener.
 */
package com.cydato.pulse.cluster;

/**
 * Listener invoked when the cluster emits a {@link ClusterEvent}.
 */
@FunctionalInterface
public interface ClusterEventListener {
    void onEvent(ClusterEvent event);
}
