/*
 * Turns a compact three-segment token into a LicenseToken. verify splits it, base64url-decodes
 * each segment and parses header and payload as JSON. It then requires an Ed25519 or EdDSA alg and
 * a kid present in the trusted map, and checks the Ed25519 signature before toLicenseToken reads
 * any payload field. The trusted map is fixed per instance, built either from the classpath
 * resource by fromClasspath or from a caller map, and is never modified afterwards. sign produces
 * the same format, so its output verifies when the matching public key is trusted under the
 * header's kid.
 */
package com.cydato.pulse.license;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies a signed JWS-style token against the public keys shipped at
 * {@code classpath:license/trusted-keys.json}. The header's {@code kid}
 * selects the public key, and the Ed25519 signature is checked over
 * {@code base64url(header) + "." + base64url(payload)}. The decoded payload
 * populates a {@link LicenseToken}.
 *
 * <h2>Failure modes</h2>
 * <ul>
 *   <li>No {@code trusted-keys.json} on the classpath → no keys are trusted,
 *       so every token is refused.</li>
 *   <li>Header's {@code kid} missing or not in the trusted set → verification fails.</li>
 *   <li>Signature mismatch → verification fails.</li>
 *   <li>Missing {@code licenseId} in the payload → verification fails.</li>
 * </ul>
 */
public final class LicenseVerifier {

    private static final Logger log = LoggerFactory.getLogger(LicenseVerifier.class);

    private static final String TRUSTED_KEYS_RESOURCE = "license/trusted-keys.json";
    /**
     * One shared mapper, used here only for readTree on headers, payloads and the key resource.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Base64.Decoder B64URL = Base64.getUrlDecoder();
    /**
     * Padding is omitted on output; the URL decoder above accepts segments with or without
     * padding, so tokens from sign decode in verify.
     */
    private static final Base64.Encoder B64URL_ENC = Base64.getUrlEncoder().withoutPadding();

    private final Map<String, PublicKey> keysByKid;

    /** Loads the trusted-key set from the classpath resource; read errors leave the set empty. */
    public static LicenseVerifier fromClasspath() {
        return new LicenseVerifier(loadTrustedKeysFromClasspath());
    }

    /** Build with an explicit key map. */
    public LicenseVerifier(Map<String, PublicKey> keysByKid) {
        // Map.copyOf takes an immutable snapshot, so later changes to the caller's map have no
        // effect, and null kids or keys fail here with NullPointerException.
        this.keysByKid = Map.copyOf(Objects.requireNonNull(keysByKid, "keysByKid"));
    }

    /**
     * Verify a signed token. Returns the decoded {@link LicenseToken} on
     * success, or throws {@link InvalidLicenseException} describing the
     * failure (format, algorithm, kid, signature or schema).
     */
    public LicenseToken verify(String rawToken) throws InvalidLicenseException {
        Objects.requireNonNull(rawToken, "rawToken");
        // Surrounding whitespace, such as a trailing newline from a pasted token, is dropped
        // before splitting; the signature input is rebuilt from these trimmed segments.
        String trimmed = rawToken.trim();
        if (trimmed.isEmpty()) throw new InvalidLicenseException("Empty token");

        // String.split drops trailing empty strings, so "a.b." yields 2 parts and "a.b.c.d" yields
        // 4; both are rejected below.
        String[] parts = trimmed.split("\\.");
        if (parts.length != 3) {
            throw new InvalidLicenseException("Token must have 3 dot-separated segments, got " + parts.length);
        }

        byte[] headerBytes, payloadBytes, signatureBytes;
        try {
            // The URL decoder throws IllegalArgumentException on characters outside the URL-safe
            // alphabet, which is reported as a format error.
            headerBytes = B64URL.decode(parts[0]);
            payloadBytes = B64URL.decode(parts[1]);
            signatureBytes = B64URL.decode(parts[2]);
        } catch (IllegalArgumentException e) {
            throw new InvalidLicenseException("Bad base64url: " + e.getMessage());
        }

        JsonNode header, payload;
        try {
            header = JSON.readTree(headerBytes);
            payload = JSON.readTree(payloadBytes);
        } catch (IOException e) {
            throw new InvalidLicenseException("Bad JSON: " + e.getMessage());
        }

        // path returns a missing node for absent fields and asText gives "" for it, so a header
        // without alg fails the alg check and one without kid fails the blank check.
        String alg = header.path("alg").asText();
        String kid = header.path("kid").asText();
        if (!"Ed25519".equalsIgnoreCase(alg) && !"EdDSA".equalsIgnoreCase(alg)) {
            throw new InvalidLicenseException("Unsupported alg: " + alg);
        }
        if (kid == null || kid.isBlank()) {
            throw new InvalidLicenseException("Missing kid");
        }
        // The key is chosen only from the trusted map, so a token cannot bring its own key; an
        // unknown kid stops verification before any signature work.
        PublicKey pub = keysByKid.get(kid);
        if (pub == null) {
            throw new InvalidLicenseException(
                "Unknown kid '" + kid + "' — this token was not signed by any key Pulse trusts. "
                    + "Possible causes: a newer Pulse release has a different keyset, or the token is forged.");
        }

        // verify
        byte[] signingInput = (parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII);
        // The signature covers the encoded segment text exactly as received, not re-encoded JSON,
        // so any change to the header or payload text makes the check fail. Ed25519 is used
        // whether the header said Ed25519 or EdDSA.
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(pub);
            verifier.update(signingInput);
            // This InvalidLicenseException is not caught by the clauses below, which catch only
            // JCA exception types, so it reaches the caller unchanged.
            if (!verifier.verify(signatureBytes)) {
                throw new InvalidLicenseException("Ed25519 signature check failed — token has been tampered with or was signed with a different private key.");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidLicenseException("Ed25519 not available in this JDK: " + e.getMessage());
        } catch (InvalidKeyException | SignatureException e) {
            throw new InvalidLicenseException("Signature verification error: " + e.getMessage());
        }

        // The payload is interpreted only after the signature has passed.
        return toLicenseToken(payload, kid);
    }

    /**
     * licenseId is the only field whose absence rejects the token; missing plan text is passed to
     * LicensePlan.parseOrFree as null, and the kid comes from the verified header rather than the
     * payload.
     */
    private static LicenseToken toLicenseToken(JsonNode payload, String kid) throws InvalidLicenseException {
        String licenseId = nonEmpty(payload, "licenseId");
        String email = payload.path("email").asText(null);
        LicensePlan plan = LicensePlan.parseOrFree(payload.path("plan").asText(null));
        Instant planExpiresAt = parseInstantOrNull(payload.path("planExpiresAt").asText(null));
        Instant issuedAt = parseInstantOrNull(payload.path("issuedAt").asText(null));
        Set<String> ownedTemplates = stringSet(payload.path("ownedTemplates"));
        Set<String> ownedPlugins = stringSet(payload.path("ownedPluginsCommercial"));
        return new LicenseToken(
                licenseId, email, plan, planExpiresAt,
                ownedTemplates, ownedPlugins, issuedAt, kid);
    }

    /**
     * asText(null) yields null for an absent or JSON-null field; blank text counts as missing too.
     */
    private static String nonEmpty(JsonNode n, String field) throws InvalidLicenseException {
        String v = n.path(field).asText(null);
        if (v == null || v.isBlank()) {
            throw new InvalidLicenseException("Missing required field: " + field);
        }
        return v;
    }

    /**
     * Expects ISO-8601 instant text with an offset such as Z; absent, blank or unparseable text
     * all give null instead of rejecting the token.
     */
    private static Instant parseInstantOrNull(String iso) {
        if (iso == null || iso.isBlank()) return null;
        try {
            return Instant.parse(iso);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A TreeSet sorts and drops duplicates, and null or blank entries are skipped, so
     * ["b","a","a",""] becomes {a, b}; a non-array field gives an empty set.
     */
    private static Set<String> stringSet(JsonNode n) {
        if (n == null || !n.isArray()) return Set.of();
        Set<String> out = new TreeSet<>();
        Iterator<JsonNode> it = n.elements();
        while (it.hasNext()) {
            String v = it.next().asText(null);
            if (v != null && !v.isBlank()) out.add(v);
        }
        return out;
    }

    /**
     * Read errors only log. The method returns whatever keys were collected, which may be none,
     * and then every verify fails with an unknown kid.
     */
    private static Map<String, PublicKey> loadTrustedKeysFromClasspath() {
        Map<String, PublicKey> out = new LinkedHashMap<>();
        try (InputStream is = LicenseVerifier.class.getClassLoader().getResourceAsStream(TRUSTED_KEYS_RESOURCE)) {
            if (is == null) {
                log.warn("No {} on classpath — all signed tokens will be refused.", TRUSTED_KEYS_RESOURCE);
                return out;
            }
            JsonNode root = JSON.readTree(is);
            JsonNode keys = root.path("keys");
            if (!keys.isArray()) {
                log.warn("{} has no 'keys' array — all signed tokens will be refused.", TRUSTED_KEYS_RESOURCE);
                return out;
            }
            for (JsonNode k : keys) {
                // A key marked retired is never trusted, so tokens signed with it are refused as
                // unknown kid.
                if (k.path("retired").asBoolean(false)) continue;
                String kid = k.path("kid").asText("");
                String b64 = k.path("publicKeyPkcs8Base64").asText("");
                // Entries missing either field are skipped silently. When two entries share a kid,
                // the later one replaces the earlier.
                if (kid.isBlank() || b64.isBlank()) continue;
                try {
                    PublicKey pub = decodePublicKey(b64);
                    out.put(kid, pub);
                    log.debug("Trusted license key loaded: kid={}", kid);
                } catch (Exception e) {
                    log.warn("Failed to load trusted key {} — skipping: {}", kid, e.getMessage());
                }
            }
        } catch (IOException e) {
            log.warn("Failed to read {}: {}", TRUSTED_KEYS_RESOURCE, e.getMessage());
        }
        return out;
    }

    /**
     * The text is decoded with the standard Base64 alphabet, not base64url, and read as
     * X.509-encoded Ed25519 public key bytes.
     */
    static PublicKey decodePublicKey(String base64Std) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] der = Base64.getDecoder().decode(base64Std);
        KeyFactory kf = KeyFactory.getInstance("Ed25519");
        return kf.generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Build a signed JWS using the supplied Ed25519 private key.
     *
     * @param header already-canonicalised header bytes (alg + kid)
     * @param payload already-canonicalised payload bytes
     * @param priv the private signing key
     * @return base64url-encoded compact JWS — {@code header.payload.signature}
     */
    public static String sign(byte[] header, byte[] payload, PrivateKey priv)
            throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
        // The caller's header bytes are signed as given; to verify later they must carry an
        // Ed25519 or EdDSA alg and a kid that the verifier trusts.
        String h = B64URL_ENC.encodeToString(header);
        String p = B64URL_ENC.encodeToString(payload);
        Signature sig = Signature.getInstance("Ed25519");
        sig.initSign(priv);
        // Signs the same ASCII "header.payload" text that verify rebuilds from the segments, which
        // makes the round trip match.
        sig.update((h + "." + p).getBytes(StandardCharsets.US_ASCII));
        String s = B64URL_ENC.encodeToString(sig.sign());
        return h + "." + p + "." + s;
    }

    /** The kids currently trusted by this verifier (for ops diagnostics). */
    public Set<String> trustedKids() {
        // Returns the key set of the immutable map, so it cannot be modified; its iteration order
        // is unspecified.
        return keysByKid.keySet();
    }

    /** Thrown when a token doesn't verify. */
    public static final class InvalidLicenseException extends Exception {
        /**
         * A checked exception, so callers of verify must handle rejection explicitly; the message
         * carries the reason.
         */
        public InvalidLicenseException(String message) { super(message); }
    }
}
