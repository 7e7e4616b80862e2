package com.cydato.pulse.deployment;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File-backed store for {@link DeploymentConfig}. Single JSON file under
 * {@code <dataDir>/deployment-config.json}, read lazily and cached in-memory.
 *
 * <p>Writes are atomic via temp + rename so a power-cut mid-write leaves
 * either the old file or the new file — never a partial one. Caching is a
 * simple {@link AtomicReference}: the file is the source of truth, the cache
 * is a convenience, and {@link #invalidate()} drops it on demand.</p>
 */
public final class DeploymentConfigStore {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentConfigStore.class);

    private final Path path;
    private final ObjectMapper mapper;
    /**
     * Null means "not loaded yet"; load() fills it and invalidate() empties it.
     */
    private final AtomicReference<DeploymentConfig> cached = new AtomicReference<>();

    public DeploymentConfigStore(Path directory) {
        this(directory, new ObjectMapper());
    }

    DeploymentConfigStore(Path directory, ObjectMapper mapper) {
        Objects.requireNonNull(directory, "directory");
        this.path = directory.resolve("deployment-config.json");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    /** Returns the current config; lazy-loads on first call. */
    public DeploymentConfig load() {
        DeploymentConfig hit = cached.get();
        if (hit != null) return hit;

        DeploymentConfig fresh;
        // A missing file yields defaults, but nothing is written; the file only appears on the
        // first save().
        if (!Files.exists(path)) {
            fresh = DeploymentConfig.defaults();
        } else {
            try {
                fresh = mapper.readValue(path.toFile(), DeploymentConfig.class);
            } catch (IOException ex) {
                LOG.warn(
                        "Failed to read deployment-config from {} — falling back to defaults",
                        path,
                        ex);
                fresh = DeploymentConfig.defaults();
            }
        }
        // Only the first loaded value is cached; concurrent callers all return it.
        cached.compareAndSet(null, fresh);
        // Returns whichever value won the race, or one a concurrent save() set, so callers never
        // see differing configs.
        return cached.get();
    }

    /** Overwrites the config atomically. Updates the in-memory cache on success. */
    public synchronized void save(DeploymentConfig config) throws IOException {
        Objects.requireNonNull(config, "config");
        // The data directory may not exist on first boot.
        Files.createDirectories(path.getParent());
        // The temp file sits beside the target so the rename stays in one directory. If the
        // filesystem can't move atomically, Files.move throws and the old file is kept.
        var tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try {
            mapper.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), config);
            Files.move(
                    tmp,
                    path,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // The cache changes only after the move succeeds. If writing or moving throws, both
            // file and cache keep the previous config.
            cached.set(config);
            LOG.info(
                    "Persisted deployment-config: mode={} haEnabled={} peers={}",
                    config.mode(),
                    config.haEnabled(),
                    config.peers());
        } finally {
            try {
                // After a successful move the temp file is gone; this only removes leftovers from
                // a failed write.
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // best-effort tmp cleanup
            }
        }
    }

    /** Drops the in-memory cache — next {@link #load()} re-reads the file. */
    public void invalidate() {
        cached.set(null);
    }

    /** Path to the backing JSON file. */
    public Path path() {
        return path;
    }
}
