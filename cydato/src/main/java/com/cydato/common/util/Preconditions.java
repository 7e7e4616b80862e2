package com.cydato.common.util;

/**
 * Static precondition utilities for cleaner constructor validation.
 * Reduces boilerplate of repeated null-checks and range-checks.
 */
public final class Preconditions {

    private Preconditions() {}

    /**
     * Require that the value is not null.
     * @throws IllegalArgumentException if value is null
     */
    public static <T> T requireNonNull(T obj, String paramName) {
        // Throws IllegalArgumentException rather than the NullPointerException of
        // Objects.requireNonNull, so every argument check here fails with one exception type. The
        // value is returned so the check can sit inline in an assignment.
        if (obj == null) {
            throw new IllegalArgumentException(paramName + " must not be null");
        }
        return obj;
    }

    /**
     * Require that the string is not null or blank.
     * @throws IllegalArgumentException if value is null or blank
     */
    public static String requireNonBlank(String value, String paramName) {
        // Whitespace-only strings count as blank, so "  " is rejected along with "" and null.
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(paramName + " must not be null or blank");
        }
        return value;
    }

    /**
     * Require that the value is positive.
     * @throws IllegalArgumentException if value is not positive
     */
    public static int requirePositive(int value, String paramName) {
        // Zero is rejected; requireNonNegative is the variant that accepts it.
        if (value <= 0) {
            throw new IllegalArgumentException(paramName + " must be positive, got " + value);
        }
        return value;
    }

    /**
     * Require that the value is non-negative.
     * @throws IllegalArgumentException if value is negative
     */
    public static long requireNonNegative(long value, String paramName) {
        if (value < 0) {
            throw new IllegalArgumentException(paramName + " must not be negative, got " + value);
        }
        return value;
    }

    /**
     * Require that the value is within [min, max].
     * @throws IllegalArgumentException if value is outside the range
     */
    public static int requireInRange(int value, int min, int max, String paramName) {
        // Both bounds are inclusive; if min exceeds max, no value passes.
        if (value < min || value > max) {
            throw new IllegalArgumentException(
                "%s must be in range [%d, %d], got %d".formatted(paramName, min, max, value));
        }
        return value;
    }

    /**
     * Require that a state condition holds.
     * @throws IllegalStateException if condition is false
     */
    public static void requireState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
