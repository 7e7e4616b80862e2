package com.cydato.pulse.security;

import com.cydato.pulse.exception.PulseSecurityException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AES-256-GCM encryption for sensitive data at rest (MFA secrets, etc.).
 *
 * <p>The active key is resolved in order: an AES key derived from the
 * {@code PULSE_MASTER_KEY} env var; a base64 key read from the key file;
 * otherwise a freshly generated key, persisted to the key file when one is
 * given and ephemeral when not. An explicit {@link SecretKey} or base64 key
 * can also be passed to the public constructors.
 *
 * <h3>Key rotation</h3>
 * Every ciphertext produced by this service is prefixed with a 5-byte tag:
 * {@code [0x4B][keyId_0..keyId_3]} where {@code keyId} is the first four bytes
 * of {@code SHA-256(key.getEncoded())}. The tagged frame lets {@link #decrypt}
 * select the correct AES key without trying every key in turn.
 *
 * <p>Previous keys are read as a CSV from {@code PULSE_MASTER_KEY_PREVIOUS}
 * (or the {@code pulse.master-key.previous} system property). Decrypt for a
 * previous-key ciphertext works transparently; new ciphertexts are always
 * sealed with the active key. {@link #rewrap(String)} re-encrypts a
 * ciphertext under the active key.
 *
 * <p>Legacy frames (no magic byte) still decrypt as a fallback by trying
 * each known key in turn.
 *
 * <p>Thread safety: all state is immutable after construction.
 */
public class EncryptionService {

    private static final Logger log = LoggerFactory.getLogger(EncryptionService.class);

    /**
     * GCM with NoPadding: ciphertext length equals plaintext length plus the 16-byte tag.
     */
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    /**
     * 128 bits, so doFinal appends a 16-byte authentication tag. Example: 3 plaintext bytes give
     * 19 bytes, a 1+4+12+19 = 36 byte frame, and 48 base64 characters.
     */
    private static final int GCM_TAG_LENGTH = 128;
    private static final int IV_LENGTH = 12;
    private static final int KEY_ID_LENGTH = 4;
    /** First byte of every tagged frame — 'K' for kid. */
    private static final byte FRAME_MAGIC = 0x4B;

    /**
     * Shared by all threads; SecureRandom is safe for concurrent use.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** Active key — used for all encrypt() calls. */
    private final SecretKey currentKey;
    /** Kid of the active key — emitted as the frame tag. */
    private final byte[] currentKeyId;
    /** Previous-generation keys — decrypt-only, in declaration order. */
    private final List<SecretKey> previousKeys;
    /** Kid → key map built once at construction. Covers current + every previous key. */
    private final Map<String, SecretKey> keysById;

    /**
     * Initialise from the environment without a key file; if
     * {@code PULSE_MASTER_KEY} is not set the key is ephemeral.
     */
    public EncryptionService() {
        this((Path) null);
    }

    /**
     * Initialise from {@code PULSE_MASTER_KEY} or, failing that, from the key
     * stored at {@code keyFilePath}, generating and persisting one there if
     * the file is missing or unreadable.
     */
    public EncryptionService(Path keyFilePath) {
        SecretKey resolved = resolveKey(keyFilePath);
        this.currentKey = resolved;
        this.currentKeyId = keyIdOf(resolved);
        this.previousKeys = resolvePreviousKeys();
        Map<String, SecretKey> byId = new LinkedHashMap<>();
        // The current key goes in first, so it wins any kid collision. Iteration order is current
        // key, then previous keys in declaration order.
        byId.put(hex(currentKeyId), currentKey);
        for (SecretKey k : previousKeys) {
            // A previous key whose 4-byte kid is already present is left out of the map, but it
            // stays in previousKeys.
            byId.putIfAbsent(hex(keyIdOf(k)), k);
        }
        this.keysById = Collections.unmodifiableMap(byId);
        if (!previousKeys.isEmpty()) {
            log.info("EncryptionService initialised with {} previous decrypt-only key(s) for rotation", previousKeys.size());
        }
    }

    /**
     * Initialise from an explicit active key plus a list of previous keys
     * (for tests of the rotation path).
     */
    public EncryptionService(SecretKey current, List<SecretKey> previous) {
        // A null current key throws here. A null previous list is treated as empty and is never
        // retained as null.
        this.currentKey = Objects.requireNonNull(current, "current key");
        this.currentKeyId = keyIdOf(current);
        this.previousKeys = previous == null ? List.of() : List.copyOf(previous);
        Map<String, SecretKey> byId = new LinkedHashMap<>();
        byId.put(hex(currentKeyId), currentKey);
        for (SecretKey k : previousKeys) {
            byId.putIfAbsent(hex(keyIdOf(k)), k);
        }
        this.keysById = Collections.unmodifiableMap(byId);
    }

    /**
     * Initialise from a base64-encoded AES key string (for restore, tests, etc).
     */
    public EncryptionService(String base64Key) {
        // Throws on null or non-base64 input. Key length is not checked here; Cipher.init rejects
        // lengths other than 16, 24 or 32 bytes at first use.
        byte[] keyBytes = Base64.getDecoder().decode(base64Key);
        SecretKey key = new SecretKeySpec(keyBytes, "AES");
        this.currentKey = key;
        this.currentKeyId = keyIdOf(key);
        this.previousKeys = resolvePreviousKeys();
        Map<String, SecretKey> byId = new LinkedHashMap<>();
        byId.put(hex(currentKeyId), currentKey);
        for (SecretKey k : previousKeys) {
            byId.putIfAbsent(hex(keyIdOf(k)), k);
        }
        this.keysById = Collections.unmodifiableMap(byId);
    }

    // ── Key resolution ──────────────────────────────────────────────────────

    /**
     * Resolve the active key: master key env var first, then the key file,
     * then a newly generated key (persisted to the key file when given).
     */
    private static SecretKey resolveKey(Path keyFilePath) {
        // 1. PULSE_MASTER_KEY env — stable across restarts.
        String envKey = System.getenv("PULSE_MASTER_KEY");
        // A blank variable counts as unset.
        if (envKey != null && !envKey.isBlank()) {
            log.info("Encryption service initialized with key derived from PULSE_MASTER_KEY");
            // The derivation is deterministic, so the same master key gives the same AES key and
            // kid across restarts and hosts.
            return deriveAesKeyFromMasterKey(envKey);
        }

        // 2. Existing key file holding a base64 AES key.
        if (keyFilePath != null && Files.exists(keyFilePath)) {
            try {
                String base64 = Files.readString(keyFilePath).trim();
                // An empty file falls through to generation, and the file is then overwritten with
                // the new key.
                if (!base64.isEmpty()) {
                    byte[] decoded = Base64.getDecoder().decode(base64);
                    log.info("Encryption key loaded from {}", keyFilePath);
                    return new SecretKeySpec(decoded, "AES");
                }
            } catch (IOException e) {
                // The unreadable file is left as it is, so a later start can still load the key.
                log.error("Failed to read encryption key file {}; using an unsaved key for this run: {}", keyFilePath, e.getMessage());
                return generateKey();
            } catch (IllegalArgumentException e) {
                // Bad base64: a new key is generated and written over this file.
                log.warn("Failed to read encryption key file {}; regenerating: {}", keyFilePath, e.getMessage());
            }
        }

        // 3. Generate a new key and persist it if a key file was given.
        SecretKey generated = generateKey();
        if (keyFilePath != null) {
            try {
                if (keyFilePath.getParent() != null) {
                    Files.createDirectories(keyFilePath.getParent());
                }
                // Restricted before the key is written, so it never sits in a file others can read.
                if (!Files.exists(keyFilePath)) Files.createFile(keyFilePath);
                try {
                    Files.setPosixFilePermissions(keyFilePath,
                            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
                } catch (UnsupportedOperationException | IOException ignored) {
                    // Non-POSIX file systems keep their default permissions.
                }
                Files.writeString(keyFilePath, Base64.getEncoder().encodeToString(generated.getEncoded()));
                log.info("Encryption key generated and persisted to {}", keyFilePath);
            } catch (IOException e) {
                // The generated key is still returned and used for this process even though it was
                // not saved.
                log.warn("Failed to persist encryption key to {}; secrets will become unreadable after the next restart: {}",
                        keyFilePath, e.getMessage());
            }
        } else {
            log.warn("No PULSE_MASTER_KEY and no key file provided \u2014 encryption key is ephemeral and will CHANGE on restart. Any secret encrypted now will be unreadable after the next JVM bounce.");
        }
        return generated;
    }

    /**
     * Parse {@code PULSE_MASTER_KEY_PREVIOUS} / {@code pulse.master-key.previous}
     * as a CSV of master keys to derive into AES keys for decrypt fallback,
     * kept in declaration order.
     */
    private static List<SecretKey> resolvePreviousKeys() {
        // The env var takes precedence; a blank env value falls back to the system property.
        String raw = System.getenv("PULSE_MASTER_KEY_PREVIOUS");
        if (raw == null || raw.isBlank()) {
            raw = System.getProperty("pulse.master-key.previous", "");
        }
        if (raw == null || raw.isBlank()) {
            return List.of();
        }
        // Entries are trimmed and empty ones skipped. Example: "a, ,b" yields two keys, derived
        // from "a" and "b".
        String[] parts = raw.split(",");
        List<SecretKey> out = new ArrayList<>();
        for (String s : parts) {
            String trimmed = s.trim();
            if (trimmed.isEmpty()) continue;
            try {
                out.add(deriveAesKeyFromMasterKey(trimmed));
            } catch (RuntimeException e) {
                // Don't fail-fast on a malformed previous key — log and
                // continue so the active key + remaining previous keys
                // still serve traffic.
                log.warn("Ignoring malformed PULSE_MASTER_KEY_PREVIOUS entry: {}", e.getMessage());
            }
        }
        return List.copyOf(out);
    }

    /** Derive an AES-256 key from a master key string by using it as an HMAC seed. */
    private static SecretKey deriveAesKeyFromMasterKey(String masterKey) {
        try {
            // HMAC-SHA256 keyed by the master key over a fixed label gives 32 bytes, an AES-256
            // key. Changing the label or charset changes every derived key and kid.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] derived = mac.doFinal("encryption-key".getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(derived, "AES");
        } catch (Exception e) {
            throw new RuntimeException("Failed to derive AES key from PULSE_MASTER_KEY", e);
        }
    }

    // ── Encrypt / decrypt ───────────────────────────────────────────────────

    /**
     * Encrypt plaintext using AES-256-GCM with the active key.
     *
     * @return base64 tagged frame: {@code [0x4B][keyId(4)][iv(12)][ciphertext]}.
     */
    public String encrypt(String plaintext) {
        try {
            // A fresh random 12-byte IV per call. GCM must never reuse an IV under the same key.
            byte[] iv = new byte[IV_LENGTH];
            SECURE_RANDOM.nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, currentKey,
                    new GCMParameterSpec(GCM_TAG_LENGTH, iv));

            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));

            // Layout: byte 0 is the magic, bytes 1–4 the kid, bytes 5–16 the IV, byte 17 onward
            // the ciphertext plus tag.
            byte[] combined = new byte[1 + KEY_ID_LENGTH + iv.length + ciphertext.length];
            combined[0] = FRAME_MAGIC;
            System.arraycopy(currentKeyId, 0, combined, 1, KEY_ID_LENGTH);
            System.arraycopy(iv, 0, combined, 1 + KEY_ID_LENGTH, iv.length);
            System.arraycopy(ciphertext, 0, combined,
                    1 + KEY_ID_LENGTH + iv.length, ciphertext.length);
            return Base64.getEncoder().encodeToString(combined);
        } catch (Exception e) {
            // Also covers a null plaintext, which fails in getBytes inside this try.
            throw new RuntimeException("Encryption failed", e);
        }
    }

    /**
     * Decrypt a base64-encoded ciphertext produced by {@link #encrypt}.
     *
     * <p>Accepts two frame shapes:
     * <ol>
     *   <li>Tagged (magic byte + keyId) → decrypt with the key matching the keyId,
     *       or try every known key on the tagged layout if none matches.</li>
     *   <li>Untagged (legacy, no magic byte) → try every known key in turn. A frame that
     *       starts with the magic byte but that no key opens on the tagged layout is also
     *       tried as legacy, since a legacy IV can begin with that byte.</li>
     * </ol>
     *
     * @throws PulseSecurityException if the input is not base64 or too short.
     * @throws RuntimeException if no available key decrypts the ciphertext.
     */
    public String decrypt(String ciphertextBase64) {
        byte[] combined;
        try {
            combined = Base64.getDecoder().decode(ciphertextBase64);
        } catch (IllegalArgumentException iae) {
            throw new PulseSecurityException("Invalid ciphertext: not base64");
        }
        if (combined.length < IV_LENGTH) {
            throw new PulseSecurityException("Invalid ciphertext: too short");
        }

        // Tagged frame: must be longer than magic + kid + IV (17 bytes).
        if (combined.length > 1 + KEY_ID_LENGTH + IV_LENGTH
                && combined[0] == FRAME_MAGIC) {
            // A frame of exactly 17 bytes or fewer, or one without the magic byte, is parsed as a
            // legacy frame below.
            byte[] keyId = new byte[KEY_ID_LENGTH];
            System.arraycopy(combined, 1, keyId, 0, KEY_ID_LENGTH);
            // Looked up by hex string because byte arrays compare by identity as map keys.
            SecretKey key = keysById.get(hex(keyId));
            if (key != null) {
                byte[] iv = new byte[IV_LENGTH];
                byte[] ciphertext = new byte[combined.length - 1 - KEY_ID_LENGTH - IV_LENGTH];
                System.arraycopy(combined, 1 + KEY_ID_LENGTH, iv, 0, IV_LENGTH);
                System.arraycopy(combined, 1 + KEY_ID_LENGTH + IV_LENGTH, ciphertext, 0, ciphertext.length);
                try {
                    return decryptWith(key, iv, ciphertext);
                } catch (Exception ex) {
                    // The kid matched but decryption failed — surface that
                    // rather than retrying with other keys.
                    throw new RuntimeException("Decryption failed (tagged frame, key id matched): "
                            + ex.getMessage(), ex);
                }
            }
            // Tagged frame, unknown kid. Try every known key on the tagged layout.
            for (SecretKey k : keysById.values()) {
                // GCM tag verification rejects a wrong key, so the first key that succeeds is the
                // right one.
                byte[] iv = new byte[IV_LENGTH];
                byte[] ciphertext = new byte[combined.length - 1 - KEY_ID_LENGTH - IV_LENGTH];
                System.arraycopy(combined, 1 + KEY_ID_LENGTH, iv, 0, IV_LENGTH);
                System.arraycopy(combined, 1 + KEY_ID_LENGTH + IV_LENGTH, ciphertext, 0, ciphertext.length);
                try {
                    return decryptWith(k, iv, ciphertext);
                } catch (Exception ignored) {
                    // try next key
                }
            }
            // No key opened it as tagged. A legacy frame whose random IV begins with the magic byte
            // looks the same, so it falls through to the legacy layout below.
        }

        // Legacy frame, no magic byte (or none of the keys opened it as tagged). Try every key in
        // resolution order.
        byte[] iv = new byte[IV_LENGTH];
        // Legacy layout: [iv(12)][ciphertext+tag], with no magic byte and no kid.
        byte[] ciphertext = new byte[combined.length - IV_LENGTH];
        System.arraycopy(combined, 0, iv, 0, IV_LENGTH);
        System.arraycopy(combined, IV_LENGTH, ciphertext, 0, ciphertext.length);

        // Only the failure from the last key tried is reported. Checked exceptions such as a bad
        // GCM tag are wrapped, and runtime ones are rethrown as-is.
        RuntimeException lastFailure = null;
        for (SecretKey k : keysById.values()) {
            try {
                return decryptWith(k, iv, ciphertext);
            } catch (RuntimeException ex) {
                lastFailure = ex;
            } catch (Exception ex) {
                lastFailure = new RuntimeException("Decryption failed", ex);
            }
        }
        // The fallback message is unreachable as constructed, because keysById always holds at
        // least the current key.
        throw lastFailure != null ? lastFailure : new RuntimeException("Decryption failed: no keys available");
    }

    private static String decryptWith(SecretKey key, byte[] iv, byte[] ciphertext) throws Exception {
        // A new Cipher per call because Cipher instances are stateful and not shared across
        // threads.
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH, iv));
        // Throws AEADBadTagException when the key is wrong or the frame was altered.
        byte[] plaintext = cipher.doFinal(ciphertext);
        return new String(plaintext, StandardCharsets.UTF_8);
    }

    // ── Introspection / re-wrap ─────────────────────────────────────────────

    /** Hex fingerprint of the active key. */
    public String currentKeyId() {
        return hex(currentKeyId);
    }

    /** Fingerprints of every previous decrypt-only key, in declaration order. */
    public List<String> previousKeyIds() {
        // Lists every previous key, including ones dropped from keysById because their kid
        // duplicated another key's.
        List<String> out = new ArrayList<>();
        for (SecretKey k : previousKeys) {
            out.add(hex(keyIdOf(k)));
        }
        return List.copyOf(out);
    }

    /**
     * Read the frame tag off a tagged ciphertext. Returns {@code null} for
     * legacy (untagged) frames and for input that is not base64.
     */
    public String keyIdOf(String ciphertextBase64) {
        try {
            byte[] combined = Base64.getDecoder().decode(ciphertextBase64);
            // Uses the same greater-than-17-byte threshold and magic test as decrypt, so both
            // agree on which frames are tagged.
            if (combined.length <= 1 + KEY_ID_LENGTH + IV_LENGTH) return null;
            if (combined[0] != FRAME_MAGIC) return null;
            byte[] id = new byte[KEY_ID_LENGTH];
            System.arraycopy(combined, 1, id, 0, KEY_ID_LENGTH);
            return hex(id);
        } catch (IllegalArgumentException iae) {
            return null;
        }
    }

    /**
     * Re-wrap a ciphertext from any retained key into the active key.
     *
     * <p>Idempotent: a ciphertext already tagged with the active key returns
     * unchanged.
     */
    public String rewrap(String ciphertextBase64) {
        String tag = keyIdOf(ciphertextBase64);
        String current = currentKeyId();
        // A legacy frame yields a null tag and is always re-encrypted. A frame already tagged with
        // the current key comes back as the identical string.
        if (current.equals(tag)) return ciphertextBase64;
        String plain = decrypt(ciphertextBase64);
        // A fresh IV makes the output differ on every call, even for the same input.
        return encrypt(plain);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static byte[] keyIdOf(SecretKey key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The kid is the first 4 bytes of SHA-256 over the raw key bytes, 8 hex characters.
            // Two keys can share a kid, and then the first one in the map wins.
            byte[] digest = md.digest(key.getEncoded());
            byte[] id = new byte[KEY_ID_LENGTH];
            System.arraycopy(digest, 0, id, 0, KEY_ID_LENGTH);
            return id;
        } catch (Exception e) {
            throw new RuntimeException("Cannot compute key id", e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking to 0..255 yields exactly two hex digits per byte; for example, byte -1
            // becomes "ff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static SecretKey generateKey() {
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // 256-bit keys, 32 bytes, matching the length of the HMAC-derived keys.
            keyGen.init(256);
            return keyGen.generateKey();
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate AES key", e);
        }
    }
}
