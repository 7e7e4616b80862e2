package com.cydato.pulse.api;

/**
 * Seam between the automation engine and a step's <em>effect</em> on a
 * channel.
 *
 * <p>{@link #apply} returns a short human-readable status describing what
 * was done.
 */
@FunctionalInterface
public interface ChannelActuator {

    /**
     * Apply one step's effect.
     *
     * @param orgId     tenant the automation belongs to
     * @param channelId the target channel
     * @param action    the action to apply
     * @param type      channel type
     * @param gain      resolved gain
     * @return a one-line status describing what was done
     */
    String apply(String orgId, String channelId, String action, String type, double gain);
}
