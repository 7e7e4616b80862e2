package com.cydato.pulse.runtime;

import com.cydato.pulse.PulseVersion;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host-local "single-JVM-per-data-dir" guard.
 *
 * <p>Strategy: <b>OS file lock</b> via {@link FileChannel#tryLock()}
 * on a per-data-dir {@code .pulse.lock} file. The lock is held for
 * the JVM's lifetime and released by the OS when the process exits,
 * so a stale lock file from a crashed previous run can't get
 * permanently stuck.</p>
 *
 * <p>Reinforcement: write pid + boot-time + version into the lock file
 * for operator triage. Inspecting the file tells you which process holds
 * the lock.</p>
 *
 * <p>Scope: this catches the single-host case. Two JVMs pointed at the
 * same data dir via different mount points of the same underlying
 * storage would not be detected.</p>
 */
public final class InstanceLock implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(InstanceLock.class);
    private static final String LOCK_FILE = ".pulse.lock";

    private final Path lockPath;
    private final FileChannel channel;
    private final FileLock lock;

    private InstanceLock(Path lockPath, FileChannel channel, FileLock lock) {
        this.lockPath = lockPath;
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Acquire the per-data-dir lock.
     *
     * @param dataDir path to the data directory
     * @return a held lock — caller MUST close it on shutdown so the
     *         OS releases the file descriptor cleanly
     * @throws InstanceAlreadyRunningException when another live JVM
     *         holds the lock
     * @throws IOException for genuine I/O problems (disk full,
     *         permissions denied) — distinguished from "another
     *         instance is running" via typed exceptions
     */
    public static InstanceLock acquireOrFail(Path dataDir) throws IOException {
        Objects.requireNonNull(dataDir, "dataDir");
        // Creating the directory first lets a brand-new data dir work.
        Files.createDirectories(dataDir);
        Path lockPath = dataDir.resolve(LOCK_FILE);

        // CREATE | READ | WRITE so the file persists + we can stamp
        // pid info into it for diagnostics.
        FileChannel channel = FileChannel.open(lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE);
        FileLock fileLock;
        try {
            // Non-blocking: returns null when another process holds the lock, rather than waiting.
            fileLock = channel.tryLock();
        } catch (IOException e) {
            // The channel is closed before rethrowing so a failed attempt leaves no file
            // descriptor open.
            channel.close();
            throw e;
        } catch (java.nio.channels.OverlappingFileLockException overlap) {
            // Same-JVM double-acquire — defensive.
            String previousHolder = tryReadHolder(channel);
            channel.close();
            throw new InstanceAlreadyRunningException(lockPath, previousHolder);
        }

        if (fileLock == null) {
            // The holder is read before closing, since reading needs the open channel.
            String previousHolder = tryReadHolder(channel);
            channel.close();
            throw new InstanceAlreadyRunningException(lockPath, previousHolder);
        }

        // Stamp pid + boot ISO-8601 + version so an operator can identify
        // the holder by reading the lock file.
        long pid = ProcessHandle.current().pid();
        String stamp = "pid=" + pid + "\nboot=" + Instant.now()
                + "\nversion=" + PulseVersion.current() + "\n";
        // Truncating first stops a shorter stamp from leaving the tail of an older, longer one.
        try {
            channel.truncate(0);
            channel.write(ByteBuffer.wrap(stamp.getBytes(StandardCharsets.UTF_8)), 0);
            // Flushes the content to the device; the false flag skips forcing metadata.
            channel.force(false);
        } catch (IOException e) {
            // Closing the channel also releases the lock taken above.
            channel.close();
            throw e;
        }

        log.info("Acquired instance lock at {} (pid={})", lockPath, pid);
        return new InstanceLock(lockPath, channel, fileLock);
    }

    private static String tryReadHolder(FileChannel channel) {
        try {
            // Reads at most 1024 bytes; longer content is cut off.
            ByteBuffer buf = ByteBuffer.allocate(1024);
            channel.read(buf, 0);
            buf.flip();
            byte[] bytes = new byte[buf.remaining()];
            buf.get(bytes);
            // An empty lock file yields "".
            return new String(bytes, StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "(unavailable: " + e.getMessage() + ")";
        }
    }

    /** Path to the on-disk lock file. */
    public Path lockPath() {
        return lockPath;
    }

    @Override
    public void close() {
        try {
            // The lock is released before the channel is closed. Closing the channel would release
            // it as well.
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } catch (IOException e) {
            log.debug("Lock release failed: {}", e.getMessage());
        }
        try {
            if (channel != null && channel.isOpen()) {
                channel.close();
            }
        } catch (IOException e) {
            log.debug("Lock channel close failed: {}", e.getMessage());
        }
        // The file stays: another process may already have opened it and taken the lock, and a
        // delete would unlink it under that holder. The next acquire simply reuses it.
    }

    /**
     * Signals that another Pulse JVM is already holding the lock on
     * this data dir. Carries the previously-recorded holder info for
     * a helpful operator message.
     */
    public static final class InstanceAlreadyRunningException extends IOException {
        private final Path lockPath;
        private final String previousHolder;

        public InstanceAlreadyRunningException(Path lockPath, String previousHolder) {
            super("Pulse is already running — lock held at " + lockPath
                    + " (holder: " + previousHolder.replace('\n', ' ') + ")");
            this.lockPath = lockPath;
            this.previousHolder = previousHolder;
        }

        public Path lockPath() { return lockPath; }
        public String previousHolder() { return previousHolder; }
    }
}
