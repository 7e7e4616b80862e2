package com.cydato.pulse.update;

import com.cydato.pulse.PulseVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a release-asset to a local staging directory. Applying the
 * downloaded artefact happens elsewhere; this service only makes sure
 * the new bytes are present (and, when a checksum is given, verified)
 * on this host.
 *
 * <ul>
 *   <li>Downloads only from allow-listed URL prefixes.</li>
 *   <li>Verifies checksum (when one is provided).</li>
 *   <li>Stores downloaded artefacts in the staging directory.</li>
 *   <li>Refuses unsafe filenames (no path traversal, no NUL bytes).</li>
 *   <li>Produces a structured result (size, sha256, path).</li>
 * </ul>
 */
public final class UpdateDownloadService {

    private static final Logger log = LoggerFactory.getLogger(UpdateDownloadService.class);

    /** Allowed asset filename: alphanumerics, dot, dash, underscore. */
    private static final Pattern SAFE_FILENAME = Pattern.compile("[A-Za-z0-9._-]{1,200}");

    /** Maximum download size, defends against disk-fills from a misbehaving upstream. */
    private static final long MAX_DOWNLOAD_BYTES = 500L * 1024 * 1024;

    /** Hard ceiling on the per-request timeout. */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(15);

    private final Path stagingDir;
    private final HttpClient httpClient;
    /** Allow-list of URL prefixes an asset may be downloaded from. */
    private final List<String> allowedUrlPrefixes;

    public UpdateDownloadService(Path stagingDir) {
        this(stagingDir, defaultHttpClient(), defaultAllowedPrefixes());
    }

    /** Test / tuning constructor. */
    UpdateDownloadService(Path stagingDir, HttpClient httpClient, List<String> allowedUrlPrefixes) {
        this.stagingDir = Objects.requireNonNull(stagingDir, "stagingDir").toAbsolutePath();
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
        this.allowedUrlPrefixes = List.copyOf(allowedUrlPrefixes);
    }

    private static HttpClient defaultHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /** Allow only GitHub release assets and their redirects. */
    private static List<String> defaultAllowedPrefixes() {
        return List.of(
                "https://github.com/",
                "https://objects.githubusercontent.com/");
    }

    /**
     * Result of a download or a staging-directory listing.
     *
     * <p>{@code sha256} is always the hash of the stored file;
     * {@code checksumVerified} is {@code true} only when the caller
     * supplied an expected hash and the file matched it.
     */
    public record DownloadResult(
            String filename,
            String path,
            long sizeBytes,
            String sha256,
            boolean checksumVerified,
            Instant downloadedAt) {
    }

    /**
     * Download the asset at {@code assetUrl} into the staging directory
     * as {@code filename}. If {@code expectedSha256} is provided
     * (hex, optionally prefixed with {@code sha256:}), the downloaded
     * bytes are hashed and the call fails with IOException if they
     * don't match.
     *
     * @throws IOException on filesystem/network errors, oversized
     *                     responses, checksum mismatch, unsafe
     *                     filenames or non-allowlisted URLs
     * @throws IllegalArgumentException for a malformed expected hash
     */
    public DownloadResult download(String assetUrl, String filename, String expectedSha256) throws IOException {
        Objects.requireNonNull(assetUrl, "assetUrl");
        Objects.requireNonNull(filename, "filename");
        assertUrlIsAllowed(assetUrl);
        assertFilenameIsSafe(filename);
        String normalisedExpected = normaliseHex(expectedSha256);

        Files.createDirectories(stagingDir);
        Path tempFile = Files.createTempFile(stagingDir, ".download-", ".part");
        long bytesWritten = 0L;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(assetUrl))
                    .timeout(DOWNLOAD_TIMEOUT)
                    .header("User-Agent", "streamflow-pulse/" + PulseVersion.current())
                    .GET()
                    .build();
            HttpResponse<InputStream> resp;
            try {
                resp = httpClient.send(req, HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new IOException("Download interrupted", ie);
            }
            if (resp.statusCode() / 100 != 2) {
                resp.body().close();
                throw new IOException("Download failed: HTTP " + resp.statusCode());
            }

            MessageDigest md;
            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException("SHA-256 unavailable", e);
            }
            byte[] buf = new byte[65536];
            try (InputStream in = resp.body();
                    OutputStream out = Files.newOutputStream(tempFile)) {
                int r;
                while ((r = in.read(buf)) > 0) {
                    bytesWritten += r;
                    if (bytesWritten > MAX_DOWNLOAD_BYTES) {
                        throw new IOException(
                                "Download exceeds " + MAX_DOWNLOAD_BYTES + " bytes cap");
                    }
                    md.update(buf, 0, r);
                    out.write(buf, 0, r);
                }
            }
            String actualHash = HexFormat.of().formatHex(md.digest());
            if (normalisedExpected != null && !normalisedExpected.equalsIgnoreCase(actualHash)) {
                throw new IOException(
                        "Checksum mismatch: expected " + normalisedExpected + " but got " + actualHash);
            }
            Path target = stagingDir.resolve(filename);
            Files.move(tempFile, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            log.info("Update artifact downloaded: {} ({} bytes, sha256={}, verified={})",
                    target, bytesWritten, actualHash, normalisedExpected != null);
            return new DownloadResult(filename, target.toAbsolutePath().toString(),
                    bytesWritten, actualHash, normalisedExpected != null, Instant.now());
        } catch (IOException | RuntimeException e) {
            // Best-effort cleanup of the temp file.
            try { Files.deleteIfExists(tempFile); } catch (IOException suppressed) { /* best-effort */ }
            throw e;
        }
    }

    /** List every staged artefact, newest first. */
    public List<DownloadResult> list() throws IOException {
        if (!Files.isDirectory(stagingDir)) {
            return List.of();
        }
        List<DownloadResult> out = new ArrayList<>();
        try (Stream<Path> stream = Files.list(stagingDir)) {
            for (Path p : stream
                    .filter(Files::isRegularFile)
                    .filter(candidate -> !candidate.getFileName().toString().startsWith(".download-"))
                    .sorted((a, b) -> {
                        try {
                            return Files.getLastModifiedTime(b)
                                    .compareTo(Files.getLastModifiedTime(a));
                        } catch (IOException e) {
                            return 0;
                        }
                    })
                    .toList()) {
                out.add(new DownloadResult(
                        p.getFileName().toString(),
                        p.toAbsolutePath().toString(),
                        Files.size(p),
                        sha256Of(p),
                        false,
                        Files.getLastModifiedTime(p).toInstant()));
            }
        }
        return out;
    }

    /**
     * Delete a staged artefact by filename. Returns {@code true} if
     * something was removed. Pure file-system op; safe to call any
     * time. Refuses paths outside the staging directory.
     */
    public boolean delete(String filename) throws IOException {
        assertFilenameIsSafe(filename);
        Path target = stagingDir.resolve(filename).normalize();
        if (!target.startsWith(stagingDir.normalize())) {
            throw new IOException("Refusing to delete outside staging dir: " + filename);
        }
        return Files.deleteIfExists(target);
    }

    /** Get the staging directory for the controller layer. */
    public Path stagingDir() {
        return stagingDir;
    }

    // ── helpers ──

    private void assertUrlIsAllowed(String url) throws IOException {
        for (String prefix : allowedUrlPrefixes) {
            if (url.startsWith(prefix)) return;
        }
        throw new IOException(
                "Refusing to download from disallowed host. Allowed prefixes: " + allowedUrlPrefixes);
    }

    private static void assertFilenameIsSafe(String filename) throws IOException {
        if (!SAFE_FILENAME.matcher(filename).matches()) {
            throw new IOException("Unsafe filename (allowed: [A-Za-z0-9._-]{1,200}): " + filename);
        }
        if (filename.startsWith(".")) {
            throw new IOException("Filename must not start with a dot");
        }
    }

    private static String normaliseHex(String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty()) return null;
        if (trimmed.startsWith("sha256:")) trimmed = trimmed.substring("sha256:".length());
        if (!trimmed.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "expectedSha256 must be a 64-char lowercase hex string, got: " + raw);
        }
        return trimmed;
    }

    private static String sha256Of(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) {
                md.update(buf, 0, r);
            }
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
