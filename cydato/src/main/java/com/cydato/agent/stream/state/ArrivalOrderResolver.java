package com.cydato.agent.stream.state;

/** Applies every remote record in the order it arrives. */
public final class ArrivalOrderResolver implements StateConflictResolver {

    public static final ArrivalOrderResolver INSTANCE = new ArrivalOrderResolver();

    private ArrivalOrderResolver() {}

    @Override public boolean shouldApply(StateReplicationRecord remote) { return remote != null; }

    @Override public String name() { return "arrival-order"; }
}
