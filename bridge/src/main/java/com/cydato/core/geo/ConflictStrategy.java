package com.cydato.core.geo;

/** How concurrent writes from two regions are reconciled. */
public enum ConflictStrategy {
    LAST_WRITER_WINS,
    VECTOR_CLOCK
}
