package com.cydato.pulse.wasm;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * On-disk store for uploaded WASM modules.
 *
 * <p>Each org gets its own directory; per-module artifacts are a
 * {@code .wasm} module body plus a sibling {@code .json} metadata file
 * carrying a SHA-256 digest and a monotonic version.</p>
 *
 * <p>Layout:</p>
 * <pre>
 *   &lt;root&gt;/
 *     &lt;orgId&gt;/
 *       &lt;name&gt;.wasm
 *       &lt;name&gt;.json
 * </pre>
 *
 * <p>This is intentionally a flat filesystem store, no DB.</p>
 */
public final class WasmModuleStore {

    /**
     * 1 to 128 characters. "." and ".." also match, so validateName rejects them separately.
     */
    private static final Pattern SAFE_NAME = Pattern.compile("[a-zA-Z0-9._-]{1,128}");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path root;

    public WasmModuleStore(Path root) {
        // Made absolute once, so a relative root is tied to the working directory at construction.
        this.root = Objects.requireNonNull(root, "root").toAbsolutePath();
        try {
            Files.createDirectories(this.root);
        } catch (IOException e) {
            throw new IllegalStateException(
                "Failed to create WASM module store root " + this.root, e);
        }
    }

    /** Persisted module metadata. */
    public record ModuleMetadata(
        String name,
        String sha256,
        long sizeBytes,
        long createdAt,
        int version,
        String description
    ) {}

    /**
     * Save {@code wasmBytes} under {@code orgId/name}. Overwrites any previous
     * version, bumping the version counter. Uses a write-then-rename to avoid
     * exposing partial files to concurrent readers.
     */
    public ModuleMetadata save(String orgId, String name, byte[] wasmBytes, String description) throws IOException {
        validateName("orgId", orgId);
        validateName("module name", name);
        Objects.requireNonNull(wasmBytes, "wasmBytes");
        if (wasmBytes.length == 0) {
            throw new IllegalArgumentException("module bytes are empty");
        }

        Path orgDir = root.resolve(orgId);
        Files.createDirectories(orgDir);

        Path moduleFile = orgDir.resolve(name + ".wasm");
        Path metaFile = orgDir.resolve(name + ".json");

        // A missing or unreadable .json restarts the version at 1.
        ModuleMetadata prev = readMeta(metaFile);
        int version = prev == null ? 1 : prev.version() + 1;

        // createdAt is the time of this save, not of the first upload.
        ModuleMetadata meta = new ModuleMetadata(
            name,
            sha256(wasmBytes),
            wasmBytes.length,
            System.currentTimeMillis(),
            version,
            description == null ? "" : description
        );

        // Atomic-ish write: temp → rename. Two files (module + meta) means a
        // crash between them leaves a dangling .wasm without metadata — list()
        // only reads .json files, so it is skipped.
        Path moduleTmp = orgDir.resolve(name + ".wasm.tmp");
        // Fixed temp names per module, placed in the same directory as the targets for the move.
        Files.write(moduleTmp, wasmBytes);
        // ATOMIC_MOVE throws AtomicMoveNotSupportedException where the filesystem cannot rename
        // atomically.
        Files.move(moduleTmp, moduleFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);

        // Metadata is written after the module body, so the digest change that makes the runner
        // reparse appears only once the new .wasm is in place.
        Path metaTmp = orgDir.resolve(name + ".json.tmp");
        Files.write(metaTmp, MAPPER.writeValueAsBytes(meta));
        Files.move(metaTmp, metaFile,
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);

        return meta;
    }

    /** List all stored modules for an org, sorted by name. */
    public List<ModuleMetadata> list(String orgId) {
        validateName("orgId", orgId);
        Path orgDir = root.resolve(orgId);
        List<ModuleMetadata> out = new ArrayList<>();
        if (!Files.isDirectory(orgDir)) return out;
        // The glob does not match "*.json.tmp", which ends in ".tmp", so half-written metadata is
        // never listed.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(orgDir, "*.json")) {
            for (Path p : stream) {
                ModuleMetadata m = readMeta(p);
                // Unreadable files are skipped, so one corrupt entry does not fail the whole
                // listing.
                if (m != null) out.add(m);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to list WASM modules for org " + orgId, e);
        }
        // Case-insensitive, so "Beta" sorts between "alpha" and "gamma".
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /** Look up metadata for a single module. Returns null if not found. */
    public ModuleMetadata get(String orgId, String name) {
        validateName("orgId", orgId);
        validateName("module name", name);
        // Null for both a missing and a corrupt .json.
        return readMeta(root.resolve(orgId).resolve(name + ".json"));
    }

    /** Resolve the raw bytes for a module. Throws IOException if not found. */
    public byte[] loadBytes(String orgId, String name) throws IOException {
        validateName("orgId", orgId);
        validateName("module name", name);
        Path moduleFile = root.resolve(orgId).resolve(name + ".wasm");
        // A directory named "x.wasm" is also reported as not found.
        if (!Files.isRegularFile(moduleFile)) {
            throw new IOException("WASM module not found: " + name);
        }
        return Files.readAllBytes(moduleFile);
    }

    /** Delete a module. Returns true if anything was removed. */
    public boolean delete(String orgId, String name) throws IOException {
        validateName("orgId", orgId);
        validateName("module name", name);
        Path orgDir = root.resolve(orgId);
        // Both files are tried even if the first is absent; true if either existed.
        boolean moduleDeleted = Files.deleteIfExists(orgDir.resolve(name + ".wasm"));
        boolean metaDeleted = Files.deleteIfExists(orgDir.resolve(name + ".json"));
        return moduleDeleted || metaDeleted;
    }

    // ── helpers ────────────────────────────────────────────────────────────

    private static ModuleMetadata readMeta(Path metaFile) {
        if (metaFile == null || !Files.isRegularFile(metaFile)) return null;
        try {
            return MAPPER.readValue(Files.readAllBytes(metaFile), ModuleMetadata.class);
        } catch (IOException e) {
            // Corrupt meta → treat as missing.
            return null;
        }
    }

    private static void validateName(String label, String value) {
        // "." and ".." match the pattern but would resolve outside the org directory.
        if (value == null || !SAFE_NAME.matcher(value).matches() || value.equals(".") || value.equals("..")) {
            throw new IllegalArgumentException(
                label + " must match " + SAFE_NAME.pattern() + " (got \"" + value + "\")");
        }
    }

    static String sha256(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lower-case hex digits per byte, 64 characters in all; byte 0x0A gives "0a"
                // and byte -1 gives "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                  .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
