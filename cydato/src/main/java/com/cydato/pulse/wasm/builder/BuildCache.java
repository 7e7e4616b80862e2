package com.cydato.pulse.wasm.builder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Content-addressed cache of WASM build artifacts.
 *
 * <p>The key is {@code sha256(source-tree digest + NUL + language + NUL + toolchain version)}; the value
 * is the {@code .wasm}. Because the language and toolchain version are part of the key, a toolchain
 * upgrade never serves a stale binary. Re-deploying an identical source tree is a hit.
 *
 * <p>Read and write failures are logged and treated as a miss, never an error. Writes go through a temp
 * file plus rename so a crash mid-write cannot leave a torn artifact.
 */
public final class BuildCache {

    private static final Logger log = LoggerFactory.getLogger(BuildCache.class);

    private final Path root;

    /**
     * @param root the on-disk cache directory; created if absent.
     */
    public BuildCache(Path root) {
        this.root = root;
        try {
            // Created eagerly, so an unusable cache dir fails construction with
            // IllegalStateException; get and put never throw after that.
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new IllegalStateException("cannot create build-cache dir " + root, e);
        }
    }

    /**
     * Computes the content-addressed cache key for a (source tree, language, toolchain version) triple.
     *
     * @param sourceDigest    digest of the source tree, from {@link #hashSourceTree}.
     * @param language        the language's canonical identifier.
     * @param toolchainVersion the toolchain version string.
     * @return the hex SHA-256 key.
     */
    public static String key(String sourceDigest, String language, String toolchainVersion) {
        // NUL separators keep the fields apart: ("ab", "c") and ("a", "bc") would join to the same
        // text without them. The result is 64 hex characters.
        return sha256((sourceDigest + "\0" + language + "\0" + toolchainVersion).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the cached {@code .wasm} for {@code key}, if present and readable.
     *
     * @param key the cache key from {@link #key}.
     * @return the artifact bytes, or empty on a miss.
     */
    public Optional<byte[]> get(String key) {
        Path f = fileFor(key);
        // An absent file is a silent miss; only a failed read of an existing file is logged.
        if (!Files.isRegularFile(f)) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readAllBytes(f));
        } catch (IOException e) {
            log.warn("build-cache read failed for {}: {}", key, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Stores a binary under {@code key}, atomically. Failures are logged, never thrown.
     *
     * @param key       the cache key from {@link #key}.
     * @param wasmBytes the binary to cache.
     */
    public void put(String key, byte[] wasmBytes) {
        Path f = fileFor(key);
        // The temp file sits in the cache root as <key>.tmp.wasm, so the rename stays inside one
        // directory.
        Path tmp = fileFor(key + ".tmp");
        try {
            Files.write(tmp, wasmBytes);
            // REPLACE_EXISTING lets a later put of the same key overwrite the earlier one. A file
            // system without ATOMIC_MOVE support throws here, and the entry is simply not cached.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.warn("build-cache write failed for {}: {}", key, e.getMessage());
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // best effort
            }
        }
    }

    private Path fileFor(String key) {
        // The key is used directly as the file name; a key from key() gives 64 hex characters plus
        // .wasm.
        return root.resolve(key + ".wasm");
    }

    /**
     * Hashes a build directory's full source tree deterministically: relative path plus contents, in sorted
     * path order. Any edit to a file changes the digest.
     *
     * @param dir the build directory.
     * @return the hex SHA-256 source-tree digest.
     * @throws IOException if the tree cannot be traversed or read.
     */
    public static String hashSourceTree(Path dir) throws IOException {
        MessageDigest md = newDigest();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Only regular files are hashed, so an empty directory does not change the digest.
            paths.filter(Files::isRegularFile)
                    .map(dir::relativize)
                    .sorted()
                    .forEach(rel -> {
                        try {
                            md.update(rel.toString().getBytes(StandardCharsets.UTF_8));
                            // A NUL after the path and after the contents separates one file's
                            // fields from the next file's.
                            md.update((byte) 0);
                            md.update(Files.readAllBytes(dir.resolve(rel)));
                            md.update((byte) 0);
                        } catch (IOException e) {
                            // Wrapped to get out of the lambda, then unwrapped below so callers
                            // see the original IOException.
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (UncheckedIOException e) {
            // This also catches traversal errors, which Files.walk reports as UncheckedIOException
            // during iteration.
            throw e.getCause();
        }
        return HexFormat.of().formatHex(md.digest());
    }

    private static String sha256(byte[] bytes) {
        // A new MessageDigest per call, since an instance keeps state between update and digest.
        MessageDigest md = newDigest();
        md.update(bytes);
        return HexFormat.of().formatHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            // SHA-256 is required on every Java platform, so this branch is not expected to run.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
