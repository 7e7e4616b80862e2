package com.cydato.pulse.backup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies a signed backup.
 *
 * The signed manifest is the trust anchor: the SHA-256 of every artefact
 * lives in the manifest and that manifest is signed with an Ed25519 private key.
 *
 * <p>Verification gate (must all pass before any restore action):
 * <ol>
 *   <li>Read the manifest and its signature as raw bytes.</li>
 *   <li>Verify the signature with the given Ed25519 public key.</li>
 *   <li>For every entry in the manifest's artefacts map, recompute
 *       the SHA-256 of the on-disk file and compare.</li>
 *   <li>Reject the entire backup if any single file is missing or any
 *       single hash mismatches.</li>
 * </ol>
 *
 * <p>If any step throws a {@link BackupVerificationException}, callers
 * MUST treat the backup as untrustworthy and refuse to restore.
 */
public final class BackupManifestVerifier {

    /**
     * Every failure path in this class ends in this unchecked type, so callers can catch one
     * exception to refuse a restore.
     */
    public static final class BackupVerificationException extends RuntimeException {
        public BackupVerificationException(String message) { super(message); }
        public BackupVerificationException(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * DOTALL lets the body span lines. The reluctant group stops at the first END marker, so only
     * the first PEM block is read and its label is never checked.
     */
    private static final Pattern PEM_BODY = Pattern.compile(
            "-----BEGIN [^-]+-----(.*?)-----END [^-]+-----",
            Pattern.DOTALL);

    private BackupManifestVerifier() {}

    /**
     * Verify a backup end-to-end.
     *
     * @param manifestPath     path to the manifest on disk.
     * @param signaturePath    path to the manifest signature on disk.
     * @param publicKeyPemPath public key file (X.509 SubjectPublicKeyInfo, PEM-encoded).
     * @param artefactsDir     root against which the manifest's artefact paths are resolved.
     * @return the parsed manifest, if verification passed.
     * @throws BackupVerificationException on any signature, hash, or format failure.
     */
    public static BackupManifest verify(Path manifestPath, Path signaturePath, Path publicKeyPemPath, Path artefactsDir) {
        // All three inputs are read before any check, so an unreadable file fails before anything
        // is parsed.
        byte[] manifestBytes = readBytes(manifestPath, "manifest");
        byte[] sigBytes = readBytes(signaturePath, "signature");
        PublicKey pubKey = loadEd25519PublicKey(publicKeyPemPath);

        // The signature covers the raw manifest bytes, so it is checked before parsing. Only
        // authenticated bytes ever reach the parser.
        verifySignature(manifestBytes, sigBytes, pubKey);

        BackupManifest manifest = BackupManifest.parse(new String(manifestBytes));
        verifyArtefacts(manifest, artefactsDir);
        return manifest;
    }

    /**
     * A false verify result and a GeneralSecurityException (bad key or malformed signature) both
     * end as BackupVerificationException.
     */
    static void verifySignature(byte[] manifest, byte[] signature, PublicKey pubKey) {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(pubKey);
            sig.update(manifest);
            if (!sig.verify(signature)) {
                throw new BackupVerificationException(
                        "manifest signature verification FAILED — manifest may have been tampered with");
            }
        } catch (GeneralSecurityException e) {
            throw new BackupVerificationException("signature verification error: " + e.getMessage(), e);
        }
    }

    /**
     * Collects every failure instead of stopping at the first, so one exception lists all missing
     * and mismatching files. An empty artefacts map passes.
     */
    static void verifyArtefacts(BackupManifest manifest, Path artefactsDir) {
        List<String> failures = new ArrayList<>();
        for (Map.Entry<String, String> entry : manifest.artefacts().entrySet()) {
            String relPath = entry.getKey();
            String expectedHex = entry.getValue();
            Path file = artefactsDir.resolve(relPath);
            // A directory or absent path counts as MISSING and is not hashed.
            if (!Files.isRegularFile(file)) {
                failures.add("MISSING: " + relPath);
                continue;
            }
            String actualHex = sha256Hex(file);
            // Case-insensitive because toHex emits lowercase, while manifest hashes may be
            // uppercase.
            if (!expectedHex.equalsIgnoreCase(actualHex)) {
                failures.add("TAMPER: " + relPath + " (expected " + expectedHex + ", got " + actualHex + ")");
            }
        }
        if (!failures.isEmpty()) {
            throw new BackupVerificationException("artefact integrity check failed: " + String.join("; ", failures));
        }
    }

    /**
     * Reads in 64 KiB chunks so large artefacts are never held in memory whole.
     */
    static String sha256Hex(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException | GeneralSecurityException e) {
            throw new BackupVerificationException("could not hash " + file + ": " + e.getMessage(), e);
        }
    }

    static PublicKey loadEd25519PublicKey(Path pemPath) {
        try {
            String pem = Files.readString(pemPath);
            Matcher m = PEM_BODY.matcher(pem);
            if (!m.find()) {
                throw new BackupVerificationException("public key file is not PEM: " + pemPath);
            }
            // The MIME decoder ignores the line breaks inside a PEM body. The key must be X.509
            // SubjectPublicKeyInfo, or generatePublic throws.
            byte[] der = Base64.getMimeDecoder().decode(m.group(1).trim());
            X509EncodedKeySpec spec = new X509EncodedKeySpec(der);
            return KeyFactory.getInstance("Ed25519").generatePublic(spec);
        } catch (IOException | GeneralSecurityException e) {
            throw new BackupVerificationException("could not load public key " + pemPath + ": " + e.getMessage(), e);
        }
    }

    private static byte[] readBytes(Path path, String label) {
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            throw new BackupVerificationException("could not read " + label + " " + path + ": " + e.getMessage(), e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask gives 0–255, so each byte is exactly two lowercase digits, e.g. 0x0A →
            // "0a". A 32-byte SHA-256 digest becomes 64 characters.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
