package com.cydato.agent.stream.state;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Comparison of vector clocks (a missing node counts as 0). */
public final class VectorClockMath {

    /** How clock {@code a} relates to clock {@code b}. */
    public enum Ordering { BEFORE, AFTER, EQUAL, CONCURRENT }

    private VectorClockMath() {}

    public static Ordering compare(Map<String, Long> a, Map<String, Long> b) {
        boolean aAhead = false, bAhead = false;
        Set<String> nodes = new HashSet<>(a.keySet());
        nodes.addAll(b.keySet());
        for (String n : nodes) {
            long x = a.getOrDefault(n, 0L), y = b.getOrDefault(n, 0L);
            if (x > y) aAhead = true;
            if (y > x) bAhead = true;
        }
        if (aAhead && bAhead) return Ordering.CONCURRENT;
        if (aAhead) return Ordering.AFTER;
        if (bAhead) return Ordering.BEFORE;
        return Ordering.EQUAL;
    }
}
