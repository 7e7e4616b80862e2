package com.cydato.pulse.deployment.ha;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable JSON store for {@link HaActivationState}.
 *
 * <p>Writes go to a tempfile that is then moved into place
 * with {@code ATOMIC_MOVE}.
 *
 * <p>Path is fixed under the given directory:
 * {@code <directory>/ha-activation-state.json}.
 */
public final class HaActivationStateStore {

    private static final Logger LOG = LoggerFactory.getLogger(HaActivationStateStore.class);

    private final Path path;
    private final ObjectMapper mapper;
    /**
     * Holds the last saved state or the first one loaded; null means nothing loaded yet or the
     * state was cleared.
     */
    private final AtomicReference<HaActivationState> cached = new AtomicReference<>();

    public HaActivationStateStore(Path directory) {
        this(directory, defaultMapper());
    }

    /** Constructor with an explicit mapper. */
    HaActivationStateStore(Path directory, ObjectMapper mapper) {
        Objects.requireNonNull(directory, "directory");
        // The directory need not exist yet; save() creates it on first write.
        this.path = directory.resolve("ha-activation-state.json");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    private static ObjectMapper defaultMapper() {
        ObjectMapper m = new ObjectMapper();
        // Registers java.time support and writes any java.time values as ISO-8601 strings, not
        // numeric timestamps.
        m.registerModule(new JavaTimeModule());
        m.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        return m;
    }

    /**
     * Read the persisted state, returning {@link Optional#empty}
     * when no state file exists or it can't be read.
     * Memoises after first successful read.
     */
    public synchronized Optional<HaActivationState> load() {
        HaActivationState hit = cached.get();
        if (hit != null) return Optional.of(hit);
        // A missing file is not cached, so a file that appears later is still picked up.
        if (!Files.exists(path)) return Optional.empty();
        try {
            HaActivationState parsed = mapper.readValue(path.toFile(), HaActivationState.class);
            // compareAndSet keeps any value that is already cached. The caller then gets
            // whatever is cached.
            cached.compareAndSet(null, parsed);
            return Optional.ofNullable(cached.get());
        } catch (IOException ex) {
            LOG.warn("Failed to read ha-activation-state from {} — discarding", path, ex);
            // Parse failures are not cached, so every call re-reads the file.
            return Optional.empty();
        }
    }

    /**
     * Persist the given state. Atomic via tmp + rename.
     */
    public synchronized void save(HaActivationState state) throws IOException {
        Objects.requireNonNull(state, "state");
        Files.createDirectories(path.getParent());
        // The temp file sits next to the target so the move stays on one file system, which
        // ATOMIC_MOVE needs.
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), state);
            Files.move(tmp, path, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            // The cache changes only after the move succeeds, so a failed write keeps the previous
            // cached value.
            cached.set(state);
        } finally {
            // After a successful move the temp file is already gone. Cleanup errors are swallowed
            // so they can't hide the exception from the write or move.
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
        }
    }

    /** Delete the persisted state. Idempotent. */
    public synchronized void clear() throws IOException {
        // The cache is reset before the delete, so load() never returns the old state even if the
        // delete throws.
        cached.set(null);
        Files.deleteIfExists(path);
    }

    public Path path() { return path; }
}
