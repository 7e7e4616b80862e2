/*
 * Checks that a later start still fails when another holder grabbed the lock file just as the
 * first instance released it.
 */
package com.cydato.pulse.runtime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class InstanceLockTest {

    @Test
    void aStartThatTookTheLockAtReleaseStillKeepsOutTheNext(@TempDir Path dataDir) throws Exception {
        InstanceLock first = InstanceLock.acquireOrFail(dataDir);
        // The second channel opens the lock file before first closes, then takes the lock once it
        // is released; acquireOrFail must throw, and close runs only if it wrongly returns.
        try (FileChannel second = FileChannel.open(first.lockPath(), StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            first.close();
            assertNotNull(second.tryLock());
            assertThrows(InstanceLock.InstanceAlreadyRunningException.class, () -> InstanceLock.acquireOrFail(dataDir).close());
        }
    }
}
