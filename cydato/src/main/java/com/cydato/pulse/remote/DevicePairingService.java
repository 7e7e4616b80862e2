package com.cydato.pulse.remote;

import io.nayuki.qrcodegen.QrCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the QR pairing handshake.
 *
 * <p>Flow:
 * <ol>
 *   <li>{@link #start} mints a random {@code roomId} and {@code pairingToken},
 *       keeps them in memory with a TTL, and renders the pairing URL into a QR PNG.</li>
 *   <li>{@link #redeem} validates a presented pairing token, tears down the
 *       matching session, and registers a long-lived {@link PairedDevice}.</li>
 * </ol>
 */
public final class DevicePairingService {

    private static final Logger log = LoggerFactory.getLogger(DevicePairingService.class);

    /** Default TTL for an unredeemed pairing session (2 minutes). */
    public static final long DEFAULT_SESSION_TTL_SECONDS = 120L;
    /** Nonce size in bytes for room ids / pairing tokens. */
    private static final int NONCE_BYTES = 32;
    /** HKDF `info` parameter constant. */
    private static final byte[] HKDF_INFO = "pulse-signal-v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Unpadded URL-safe Base64 lets nonces, the secret and the hostname go into the pairing URL
     * without escaping. 32 bytes encode to 43 characters.
     */
    private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final SecureRandom rng;
    private final com.cydato.pulse.persistence.stores.PairedDeviceStore store;
    private final String serverFingerprint;
    private final long sessionTtlSeconds;

    /** Live sessions, keyed by roomId. Swept lazily on each access. */
    private final ConcurrentHashMap<String, PairingSession> liveSessions = new ConcurrentHashMap<>();

    public DevicePairingService(com.cydato.pulse.persistence.stores.PairedDeviceStore store,
                                String serverFingerprint) {
        this(store, serverFingerprint, new SecureRandom(), DEFAULT_SESSION_TTL_SECONDS);
    }

    /** Package-private constructor allowing the RNG and TTL to be overridden. */
    DevicePairingService(com.cydato.pulse.persistence.stores.PairedDeviceStore store, String serverFingerprint,
                         SecureRandom rng, long sessionTtlSeconds) {
        this.store = Objects.requireNonNull(store, "store");
        this.serverFingerprint = Objects.requireNonNull(serverFingerprint, "serverFingerprint");
        this.rng = Objects.requireNonNull(rng, "rng");
        // The TTL is not range-checked. With zero, a session expires as soon as the clock passes
        // createdAt. With a negative value, it expires at the next sweep.
        this.sessionTtlSeconds = sessionTtlSeconds;
    }

    /**
     * Mint a fresh pairing session and return the QR payload + PNG bytes.
     *
     * @param requestedBy short identifier for the user who started pairing
     *                    (becomes {@link PairingSession#requestedBy})
     * @param pulseHostname hostname/IP the mobile client should reach back on
     */
    public PairingHandle start(String requestedBy, String pulseHostname) {
        // There is no background timer, so every public accessor sweeps first to keep expired
        // sessions out of the map.
        sweepExpired();

        String roomId = generateNonce();
        String pairingToken = generateNonce();
        String sharedSecret = deriveSecret(pairingToken);

        PairingSession session = new PairingSession(
                roomId, sharedSecret, pairingToken, Instant.now(), requestedBy);
        // The session is registered before the QR is rendered, so if rendering throws it stays
        // live until its TTL passes.
        liveSessions.put(roomId, session);

        log.info("pairing session started by user={} roomId={} ttlSeconds={}",
                requestedBy, roomId, sessionTtlSeconds);

        String pairingUrl = buildPairingUrl(roomId, pairingToken, pulseHostname);
        byte[] qrPng = renderQrPng(pairingUrl);

        return new PairingHandle(session, pairingUrl, qrPng, sessionTtlSeconds);
    }

    /** Look up a live session by room id. */
    public Optional<PairingSession> findByRoomId(String roomId) {
        // ConcurrentHashMap.get throws NullPointerException for a null roomId.
        sweepExpired();
        return Optional.ofNullable(liveSessions.get(roomId));
    }

    /**
     * Mobile client redeems its pairing token, earning a long-lived device.
     * This is the server-side validation point — exactly one valid redemption
     * per QR scan.
     */
    public PairedDevice redeem(String pairingToken, String deviceName,
                               String userAgent, String pubkeyFingerprint) {
        // A null token fails here, before the comparison, which would otherwise treat it as a
        // plain mismatch.
        Objects.requireNonNull(pairingToken, "pairingToken");
        sweepExpired();

        PairingSession claimed = null;
        for (Map.Entry<String, PairingSession> e : liveSessions.entrySet()) {
            // Iteration over the concurrent map is weakly consistent, so removing entries inside
            // the loop is allowed.
            if (constantTimeEquals(e.getValue().pairingToken(), pairingToken)) {
                // Tear down the session as part of accepting.
                // remove(key, value) is atomic — guards against double-redeem races.
                if (liveSessions.remove(e.getKey(), e.getValue())) {
                    claimed = e.getValue();
                }
                // Tokens are 256-bit random values, so at most one entry is expected to match. If
                // another thread wins the remove, claimed stays null and the call ends in the
                // exception below.
                break;
            }
        }
        if (claimed == null) {
            throw new NoSuchElementException("no live pairing session matches this token");
        }

        // The session is already removed here, so if persisting fails the token cannot be redeemed
        // again.
        return store.create(deviceName, userAgent, pubkeyFingerprint);
    }

    /** Snapshot of the in-memory pending sessions. */
    public List<PairingSession> liveSessions() {
        sweepExpired();
        // This is an immutable copy, so later starts or redemptions do not change the returned
        // list.
        return List.copyOf(liveSessions.values());
    }

    /** Identifier of the local Pulse server (the value embedded in the pairing URL). */
    public String serverFingerprint() {
        return serverFingerprint;
    }

    // -------- internals --------

    private String generateNonce() {
        byte[] buf = new byte[NONCE_BYTES];
        rng.nextBytes(buf);
        // This gives 256 random bits per room id and per token.
        return URL_ENCODER.encodeToString(buf);
    }

    /**
     * HKDF-SHA256 (RFC 5869) with an all-zero salt over the pairing token as IKM.
     *
     * <p>Produces a 256-bit secret bound to both this token and the
     * {@code info} constant, returned as unpadded URL-safe Base64.
     */
    private String deriveSecret(String pairingToken) {
        try {
            byte[] ikm = pairingToken.getBytes(StandardCharsets.UTF_8);
            byte[] salt = new byte[32]; // all-zero per RFC 5869 §3.1 (acceptable when IKM is high-entropy)

            // Extract: PRK = HMAC-Hash(salt, IKM)
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);

            // Expand: T(1) = HMAC-Hash(PRK, info || 0x01), one round → 32 bytes
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            mac.update(HKDF_INFO);
            mac.update((byte) 0x01);
            byte[] okm = mac.doFinal();
            // HMAC-SHA256 output is already 32 bytes, so this copy keeps the whole block.
            byte[] out = Arrays.copyOf(okm, 32);

            // 32 bytes encode to 43 characters.
            return URL_ENCODER.encodeToString(out);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // Both exceptions only arise if the provider lacks HmacSHA256 or rejects the key, so
            // they are rethrown unchecked.
            throw new IllegalStateException("HKDF unavailable", e);
        }
    }

    private String buildPairingUrl(String roomId, String pairingToken, String hostname) {
        // Shape: streamflowmesh://pair?r=<roomId>&t=<pairingToken>&f=<fingerprint>[&n=<base64url hostname>]
        StringBuilder sb = new StringBuilder("streamflowmesh://pair?");
        sb.append("r=").append(roomId);
        sb.append("&t=").append(pairingToken);
        // The fingerprint is appended as given, without encoding.
        sb.append("&f=").append(serverFingerprint);
        if (hostname != null && !hostname.isBlank()) {
            // Base64url stops characters such as ':', '&' or non-ASCII in the hostname from
            // altering the query string.
            sb.append("&n=").append(encodeHostname(hostname));
        }
        return sb.toString();
    }

    private static String encodeHostname(String s) {
        return URL_ENCODER.encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private void sweepExpired() {
        Instant now = Instant.now();
        liveSessions.entrySet().removeIf(e -> {
            // One shared instant gives every entry in a sweep the same cutoff.
            boolean expired = e.getValue().isExpired(now, sessionTtlSeconds);
            if (expired) log.debug("pairing session expired roomId={}", e.getKey());
            return expired;
        });
    }

    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        byte[] ba = a.getBytes(StandardCharsets.UTF_8);
        byte[] bb = b.getBytes(StandardCharsets.UTF_8);
        // Differing lengths return early. Tokens from generateNonce are 43 bytes on both sides, so
        // the loop runs in full.
        if (ba.length != bb.length) return false;
        int diff = 0;
        // OR-ing the XOR of every byte pair means the loop never stops at the first mismatch.
        for (int i = 0; i < ba.length; i++) diff |= ba[i] ^ bb[i];
        return diff == 0;
    }

    // -------- QR rendering --------

    /** Pixels per QR module. */
    private static final int MODULE_PX = 8;
    /** Quiet zone width in modules (spec requires ≥4). */
    private static final int QUIET_ZONE_MODULES = 4;

    private static byte[] renderQrPng(String payload) {
        QrCode qr = QrCode.encodeText(payload, QrCode.Ecc.MEDIUM);
        int size = qr.size;
        int border = QUIET_ZONE_MODULES;
        // For example, a 21-module code gives (21 + 2*4) * 8 = 232 pixels per side.
        int pxPerSide = (size + 2 * border) * MODULE_PX;

        // 8-bit grayscale image at the final resolution; modules are rasterised here.
        byte[] pixels = new byte[pxPerSide * pxPerSide];
        Arrays.fill(pixels, (byte) 0xFF); // white background

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                if (!qr.getModule(x, y)) continue;
                int originX = (x + border) * MODULE_PX;
                int originY = (y + border) * MODULE_PX;
                for (int dy = 0; dy < MODULE_PX; dy++) {
                    // The image uses one byte per pixel in row-major order, so pixel row (originY
                    // + dy) starts at that row times pxPerSide.
                    int rowStart = (originY + dy) * pxPerSide + originX;
                    // Dark modules are written as 0x00 (black). Light modules keep the 0xFF fill.
                    Arrays.fill(pixels, rowStart, rowStart + MODULE_PX, (byte) 0x00);
                }
            }
        }

        try {
            // Width and height are equal because both the code and its border are square.
            return encodeGrayscalePng(pixels, pxPerSide, pxPerSide);
        } catch (IOException e) {
            throw new IllegalStateException("failed to encode QR PNG", e);
        }
    }

    /**
     * Minimal grayscale PNG encoder. Output is 8-bit grayscale, no interlacing,
     * filter type None on every scanline.
     */
    private static byte[] encodeGrayscalePng(byte[] pixels, int w, int h) throws IOException {
        // This is only a starting capacity; the stream grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(pixels.length + 256);
        // PNG signature
        bos.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});

        // IHDR chunk
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // PNG integers are big-endian. IHDR is 13 bytes: width, height, then five single-byte
        // fields.
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(8);   // bit depth
        ihdr.write(0);   // color type 0 = grayscale
        ihdr.write(0);   // compression method 0 = deflate
        ihdr.write(0);   // filter method 0
        ihdr.write(0);   // interlace 0 = none
        writeChunk(bos, "IHDR", ihdr.toByteArray());

        // Raw scanlines, each prefixed with a filter byte (0 = None).
        ByteArrayOutputStream raw = new ByteArrayOutputStream(pixels.length + h);
        for (int y = 0; y < h; y++) {
            raw.write(0);
            // Raw data is h*(w+1) bytes; at 232 px that is 232*233 = 54056 bytes before
            // compression.
            raw.write(pixels, y * w, w);
        }
        byte[] compressed = deflate(raw.toByteArray());
        writeChunk(bos, "IDAT", compressed);

        // IEND has no data, only a zero length, the type and the CRC.
        writeChunk(bos, "IEND", new byte[0]);
        return bos.toByteArray();
    }

    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        // The CRC covers the type and data but not the length field, as PNG requires.
        crc.update(typeBytes);
        crc.update(data);
        // getValue holds the unsigned 32-bit CRC in a long; the int cast keeps those same 32 bits.
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Most significant byte first; for example, 232 is written as 00 00 00 E8.
        out.write((v >>> 24) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    private static byte[] deflate(byte[] input) throws IOException {
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        def.setInput(input);
        def.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length / 2);
        byte[] buf = new byte[8192];
        // deflate returns how many bytes it put in buf, possibly 0. The loop ends only once all
        // finished input is flushed.
        while (!def.finished()) {
            bos.write(buf, 0, def.deflate(buf));
        }
        // end() releases the native compressor state held by the Deflater.
        def.end();
        return bos.toByteArray();
    }

    /** Result of {@link #start(String, String)}. */
    public record PairingHandle(
            PairingSession session,
            String pairingUrl,
            byte[] qrPng,
            long ttlSeconds
    ) {}
}
