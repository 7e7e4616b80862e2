package com.cydato.connect.cdc;

/**
 * Position of a polling CDC engine in one table: the last incrementing value and
 * timestamp read, the highest id seen (to tell inserts from updates), and whether
 * the cursor was placed and the initial snapshot finished.
 */
public record CdcCursor(Object lastId, String lastTimestamp, Object highestId,
                        boolean initialised, boolean snapshotDone) {

    /** A table not read yet. */
    public static final CdcCursor INITIAL = new CdcCursor(null, null, null, false, false);
}
