package com.cydato.pulse.pvcs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects and prevents circular dependencies between executor and guardian topology.
 * <p>
 * This detector uses directed graph traversal (DFS) to detect if adding a guardian
 * for an executor would create a cycle in the active execution graph.
 * <p>
 * Active cycles are represented as (executorId → guardianIds) directed edges.
 * When a new edge would create a cycle (executor → guardian → ... → executor),
 * the candidate guardian is excluded.
 */
public final class CircularDependencyDetector {

    private static final Logger log = LoggerFactory.getLogger(CircularDependencyDetector.class);

    /**
     * Represents directed edges in the active cycle graph.
     *
     * @param messageId   The message being processed
     * @param executorId  The agent being verified (executor)
     * @param guardianIds The agents doing the verification (guardians)
     */
    public record CycleEdge(String messageId, String executorId, Set<String> guardianIds) {}

    // Map of active cycle nodes: messageId → CycleEdge
    private final ConcurrentHashMap<String, CycleEdge> activeCycles = new ConcurrentHashMap<>();

    /**
     * Registers an active cycle edge: executor executing, guardians verifying.
     *
     * @param messageId   The message being processed
     * @param executorId  The agent being verified
     * @param guardianIds The agents doing verification
     */
    public void registerCycle(String messageId, String executorId, Set<String> guardianIds) {
        // Re-registering the same messageId replaces its edge. The guardian set is copied, so
        // later changes to the caller's set are not seen, and Set.copyOf rejects null elements.
        activeCycles.put(messageId, new CycleEdge(messageId, executorId, Set.copyOf(guardianIds)));
    }

    /**
     * Unregisters a cycle edge when execution completes.
     *
     * @param messageId The message that finished processing
     */
    public void unregisterCycle(String messageId) {
        activeCycles.remove(messageId);
    }

    /**
     * Checks if assigning a candidate as guardian for the executor would create a cycle,
     * i.e. whether following the execution graph from candidateId leads back to executorId.
     *
     * @param executorId  The agent we're assigning guardians for
     * @param candidateId The potential guardian
     * @return True if assigning candidateId would create a cycle
     */
    public boolean wouldCreateCycle(String executorId, String candidateId) {
        // Arguments are reversed on purpose. The new edge would run executor → candidate, so a
        // cycle closes only if the candidate already reaches the executor. A candidate equal to
        // executorId returns true at once.
        return hasDfsPath(candidateId, executorId);
    }

    /**
     * Removes candidates that would create cycles from a guardian candidate list.
     *
     * @param executorId The agent we're assigning guardians for
     * @param candidates The list of potential guardians
     * @return Filtered list excluding guardians that would create cycles
     */
    public List<String> removeCyclicDependencies(String executorId, List<String> candidates) {
        if (activeCycles.isEmpty()) {
            // This returns the caller's own list rather than a copy. Every other path returns a
            // new list.
            return candidates; // No active cycles, nothing to filter
        }
        List<String> safe = new ArrayList<>();
        for (String candidate : candidates) {
            if (!wouldCreateCycle(executorId, candidate)) {
                safe.add(candidate);
            } else {
                log.debug("Circular dependency detected: executor={} ← guardian={}, excluding", executorId, candidate);
            }
        }
        return safe;
    }

    /**
     * Returns the number of active cycle edges currently tracked.
     */
    public int activeCycleCount() {
        return activeCycles.size();
    }

    /**
     * Returns all currently active cycles.
     */
    public Collection<CycleEdge> getActiveCycles() {
        // This is a live read-only view, so it reflects cycles registered or removed after the
        // call.
        return Collections.unmodifiableCollection(activeCycles.values());
    }

    /**
     * Clears all active cycles.
     */
    public void clear() {
        activeCycles.clear();
    }

    /**
     * DFS from fromId, checking if we can reach toId by following
     * executorId → guardians edges.
     *
     * @param fromId Start node
     * @param toId   Target node
     * @return True if target is reachable from fromId
     */
    private boolean hasDfsPath(String fromId, String toId) {
        Set<String> visited = new HashSet<>();
        Deque<String> stack = new ArrayDeque<>();
        stack.push(fromId);

        while (!stack.isEmpty()) {
            String current = stack.pop();
            // The target is tested before the visited check, so a start node equal to the target
            // counts as reachable.
            if (current.equals(toId)) {
                return true; // Found target
            }
            // A node can be pushed more than once before it is popped, so duplicates are discarded
            // here rather than at push time.
            if (!visited.add(current)) {
                continue; // Already visited
            }

            // Find all edges where current is the executor
            for (CycleEdge edge : activeCycles.values()) {
                if (edge.executorId().equals(current)) {
                    // current → edge.guardianIds() (the agents doing the verification)
                    for (String guardianId : edge.guardianIds()) {
                        if (!visited.contains(guardianId)) {
                            stack.push(guardianId);
                        }
                    }
                }
            }
        }

        return false; // No path to target
    }
}
