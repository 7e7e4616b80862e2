package com.cydato.pulse.security.quota;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Plug point for resolving the "current count" of counter dimensions
 * during a quota check. Each counter dimension can have one
 * {@link LongSupplier} registered.
 *
 * <p>Unregistered dimensions resolve to 0.
 */
public final class CounterResolver {

    /** Dimension → supplier of its current count. */
    private final Map<QuotaDimension, LongSupplier> suppliers
        = new EnumMap<>(QuotaDimension.class);

    /** Register a counter supplier. Must only be called with counter dims. */
    public CounterResolver register(QuotaDimension dim, LongSupplier supplier) {
        Objects.requireNonNull(dim, "dim");
        Objects.requireNonNull(supplier, "supplier");
        // Bucket dimensions are counted per window, so only COUNTER dimensions may take a
        // running-count supplier.
        if (dim.kind() != QuotaDimension.Kind.COUNTER) {
            throw new IllegalArgumentException(
                "CounterResolver only accepts COUNTER dimensions; got "
                + dim + " (kind=" + dim.kind() + ")");
        }
        // Registering the same dimension again replaces the earlier supplier.
        suppliers.put(dim, supplier);
        return this;
    }

    public boolean isRegistered(QuotaDimension dim) {
        return suppliers.containsKey(dim);
    }

    /**
     * Resolve current count via the registered supplier; returns 0
     * for unregistered dimensions and when the supplier throws.
     * Negative supplier results are clamped to 0.
     */
    long currentCount(QuotaDimension dim) {
        LongSupplier s = suppliers.get(dim);
        if (s == null) return 0L;
        try {
            long v = s.getAsLong();
            // A negative result such as -3 resolves to 0, so a count never drops below zero.
            return Math.max(0L, v);
        } catch (RuntimeException e) {
            // A throwing supplier counts as zero usage, so the quota check goes on instead of
            // failing.
            return 0L;
        }
    }
}
