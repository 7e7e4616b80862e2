package com.cydato.pulse.ml;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Store for organization-owned ML model artifacts.
 *
 * <p>Models are addressed by a (validated) name and an orgId. The store keeps two
 * files per model:
 * <pre>
 *   {root}/{orgId}/{name}.onnx   — the OPAQUE model bytes
 *   {root}/{orgId}/{name}.json   — ModelMetadata (see below)
 * </pre>
 *
 * <p>The model bytes are stored AS-IS and never deserialized, inspected, or
 * executed here.
 */
public final class MlModelStore {

    /** Only safe, path-traversal-free tokens are allowed for both org scope and model name. */
    private static final Pattern SAFE_NAME = Pattern.compile("[a-zA-Z0-9._-]{1,128}");

    /**
     * One shared mapper serves all instances. Jackson's ObjectMapper can be shared across threads
     * once it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path root;

    public MlModelStore(Path root) {
        // The root is made absolute once, so later resolves do not depend on the working
        // directory.
        this.root = Objects.requireNonNull(root, "root").toAbsolutePath();
        try {
            Files.createDirectories(this.root);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create ML model store root " + this.root, e);
        }
    }

    // ── Metadata ──────────────────────────────────────────────────────────────

    /**
     * Metadata for one stored model, persisted next to the model bytes.
     *
     * @param inputSchema  hint of the model's expected input feature names;
     *                      empty when none was given
     * @param outputSchema expected output tensor names; empty when none was given
     * @param sha256       lowercase hex digest of the stored bytes
     */
    public record ModelMetadata(
            String name,
            String runtime,
            Map<String, String> inputSchema,
            Map<String, String> outputSchema,
            String sha256,
            long sizeBytes,
            long createdAt,
            int version
    ) {
        public ModelMetadata {
            inputSchema = inputSchema == null ? Map.of() : new LinkedHashMap<>(inputSchema);
            outputSchema = outputSchema == null ? Map.of() : new LinkedHashMap<>(outputSchema);
        }
    }

    // ── Operations ────────────────────────────────────────────────────────────

    /**
     * Save (or replace) a model. If a model with the same name already exists for
     * this org, the version bumps and the previous bytes are overwritten.
     *
     * @param orgId       tenant scope (validated)
     * @param name        model name (validated)
     * @param runtime     optional runtime selector; defaults to {@code "onnx"}
     * @param modelBytes  raw model bytes, stored AS-IS (never parsed)
     * @param inputSchema optional metadata — expected input feature names
     * @param outputSchema optional metadata — expected output tensor names
     */
    public ModelMetadata save(String orgId, String name, String runtime, byte[] modelBytes,
                              Map<String, String> inputSchema, Map<String, String> outputSchema)
            throws IOException {
        validateName("orgId", orgId);
        validateName("model name", name);
        Objects.requireNonNull(modelBytes, "modelBytes");
        if (modelBytes.length == 0) {
            throw new IllegalArgumentException("model bytes are empty");
        }

        // A blank runtime becomes "onnx", and others are trimmed and lowercased, so " ONNX " is
        // stored as "onnx".
        String rt = (runtime == null || runtime.isBlank()) ? "onnx" : runtime.trim().toLowerCase(java.util.Locale.ROOT);
        Path orgDir = root.resolve(orgId);
        Files.createDirectories(orgDir);
        // The bytes always go to a ".onnx" file, whatever runtime is recorded.
        Path modelFile = orgDir.resolve(name + ".onnx");
        Path metaFile = orgDir.resolve(name + ".json");

        // A missing or unreadable metadata file restarts numbering at 1 even if old bytes exist.
        ModelMetadata prev = readMeta(metaFile);
        int version = prev == null ? 1 : prev.version() + 1;

        ModelMetadata meta = new ModelMetadata(name, rt, inputSchema, outputSchema,
                sha256(modelBytes), modelBytes.length, System.currentTimeMillis(), version);

        // Model bytes first, metadata second. Both files are written via
        // temp + ATOMIC_MOVE so a reader never observes a half-written file.
        Path modelTmp = orgDir.resolve(name + ".onnx.tmp");
        // The temp names end in ".tmp", so list's "*.json" glob never picks up a half-written
        // metadata file.
        Files.write(modelTmp, modelBytes);
        Files.move(modelTmp, modelFile,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Path metaTmp = orgDir.resolve(name + ".json.tmp");
        Files.write(metaTmp, MAPPER.writeValueAsBytes(meta));
        Files.move(metaTmp, metaFile,
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return meta;
    }

    /** List the metadata of every model in the org's scope. Never null. */
    public List<ModelMetadata> list(String orgId) {
        validateName("orgId", orgId);
        Path orgDir = root.resolve(orgId);
        List<ModelMetadata> out = new ArrayList<>();
        if (!Files.isDirectory(orgDir)) {
            return out;
        }
        // Each entry is read independently. Unreadable files are skipped rather than failing the
        // whole listing.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(orgDir, "*.json")) {
            for (Path p : stream) {
                ModelMetadata m = readMeta(p);
                if (m != null) {
                    out.add(m);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to list models for org " + orgId, e);
        }
        // Case-insensitive order, so "Beta" sorts between "alpha" and "gamma".
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /** Returns the metadata for one model, or {@code null} if absent. */
    public ModelMetadata get(String orgId, String name) {
        validateName("orgId", orgId);
        validateName("model name", name);
        return readMeta(root.resolve(orgId).resolve(name + ".json"));
    }

    /** Load the raw model bytes for an org's model. Throws if absent. */
    public byte[] loadBytes(String orgId, String name) throws IOException {
        validateName("orgId", orgId);
        validateName("model name", name);
        Path modelFile = root.resolve(orgId).resolve(name + ".onnx");
        // A directory or missing file at that path gets the IOException rather than a read
        // attempt.
        if (!Files.isRegularFile(modelFile)) {
            throw new IOException("model file not found: " + name);
        }
        return Files.readAllBytes(modelFile);
    }

    /** Delete a model's bytes and metadata. Returns {@code true} if anything was removed. */
    public boolean delete(String orgId, String name) throws IOException {
        validateName("orgId", orgId);
        validateName("model name", name);
        Path orgDir = root.resolve(orgId);
        // Both deletes always run, so a model whose bytes or metadata were already gone is still
        // cleaned up.
        boolean removed = Files.deleteIfExists(orgDir.resolve(name + ".onnx"));
        boolean metaRemoved = Files.deleteIfExists(orgDir.resolve(name + ".json"));
        return removed || metaRemoved;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Reads a metadata file; null when it is missing or unreadable. */
    private static ModelMetadata readMeta(Path metaFile) {
        if (metaFile == null || !Files.isRegularFile(metaFile)) {
            return null;
        }
        try {
            return MAPPER.readValue(Files.readAllBytes(metaFile), ModelMetadata.class);
        } catch (IOException e) {
            return null;
        }
    }

    private static void validateName(String label, String value) {
        // "." and ".." match the pattern, since dots are allowed. They are rejected so a name
        // cannot resolve to the org directory or the root itself.
        if (value == null || !SAFE_NAME.matcher(value).matches()
                || value.equals(".") || value.equals("..")) {
            throw new IllegalArgumentException(
                    label + " must match " + SAFE_NAME.pattern() + " (got \"" + value + "\")");
        }
    }

    /** Lowercase hex SHA-256 of the given bytes. */
    static String sha256(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking is needed because Java bytes are signed. For b = -1 (0xFF), b >> 4 is
                // -1, and & 0xF yields 15, giving "ff".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                        .append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
