package com.cydato.pulse.cli;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local secrets store — a single JSON map of {@code name -> value} that resolves the
 * {@code ${secret:NAME}} placeholders in a pipeline YAML, so the pipeline file can be shared
 * without carrying the credentials themselves.
 *
 * <p>It lives alongside the other CLI-local files in {@code ~/.pulse/} (or {@code $PULSE_CLI_HOME}),
 * restricted to owner read/write where POSIX permissions are supported.
 *
 * <p>Read/write is method-based and the file is written with pretty printing, so secrets can be
 * added, listed, and removed one at a time as well as in bulk by editing the JSON directly.
 */
public final class CliSecrets {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path storePath;
    private final Map<String, String> secrets;

    private CliSecrets(Path storePath, Map<String, String> secrets) {
        this.storePath = storePath;
        this.secrets = secrets;
    }

    public static CliSecrets load() { return load(defaultPath()); }

    static CliSecrets load(Path path) {
        // A missing file is an empty store rather than an error; save() later creates the file and
        // its parent directories.
        if (!Files.exists(path)) return new CliSecrets(path, new LinkedHashMap<>());
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> raw = MAPPER.readValue(path.toFile(), Map.class);
            Object s = raw.get("secrets");
            Map<String, String> out = new LinkedHashMap<>();
            // An absent or non-object "secrets" value gives an empty store, and save() writes back
            // only the "secrets" key, so any other top-level keys are dropped on the next save.
            if (s instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    // Null values are skipped; non-string values keep their JSON text form, e.g.
                    // 5432 is stored as "5432".
                    if (e.getValue() != null) out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            return new CliSecrets(path, out);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read secrets at " + path + ": " + e.getMessage()
                    + " — delete the file to start fresh");
        }
    }

    public String get(String name) { return name == null ? null : secrets.get(name); }

    public boolean has(String name) { return name != null && secrets.containsKey(name); }

    public void put(String name, String value) { secrets.put(name, value); }

    /** Removes a secret; returns whether it was present. */
    public boolean remove(String name) { return secrets.remove(name) != null; }

    /**
     * Sorted copy for listing; the map itself keeps file order, which save() preserves.
     */
    public List<String> names() { return secrets.keySet().stream().sorted().toList(); }

    public int size() { return secrets.size(); }

    public Path path() { return storePath; }

    public void save() {
        try {
            if (storePath.getParent() != null) Files.createDirectories(storePath.getParent());
            Map<String, Object> doc = new LinkedHashMap<>();
            // Copied so the written document is a snapshot, in insertion order, of the current
            // entries.
            doc.put("secrets", new LinkedHashMap<>(secrets));
            Set<PosixFilePermission> ownerOnly = Set.of(PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE);
            try {
                // Applied before the write: a new file is created owner-only and an existing one is
                // restricted; file systems without POSIX attributes throw
                // UnsupportedOperationException and keep their default permissions.
                if (!Files.exists(storePath)) {
                    Files.createFile(storePath, PosixFilePermissions.asFileAttribute(ownerOnly));
                }
                Files.setPosixFilePermissions(storePath, ownerOnly);
            } catch (UnsupportedOperationException ignored) {}
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(storePath.toFile(), doc);
        } catch (IOException e) {
            throw new RuntimeException("Failed to write secrets to " + storePath + ": " + e.getMessage());
        }
    }

    /** Resolves the store path: {@code $PULSE_CLI_HOME/secrets.json} or {@code ~/.pulse/secrets.json}. */
    public static Path defaultPath() {
        String envHome = System.getenv("PULSE_CLI_HOME");
        // A blank PULSE_CLI_HOME is treated as unset.
        if (envHome != null && !envHome.isBlank()) return Paths.get(envHome, "secrets.json");
        return Paths.get(System.getProperty("user.home"), ".pulse", "secrets.json");
    }
}
