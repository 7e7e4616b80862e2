package com.cydato.common.license;

import com.cydato.common.billing.StripeBillingService;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HMAC-SHA256 signed license key validator for StreamFlow tiered licensing.
 *
 * <p>License keys are self-contained, signed tokens that encode the tier,
 * organization, issue and expiry dates, trial/payment state and resource limits.
 * Validation is offline — the HMAC signature proves authenticity using a
 * shared secret embedded in the code.</p>
 *
 * <h3>License Key Format:</h3>
 * <pre>
 *   &lt;base64url-encoded-json-payload&gt;.&lt;hex-hmac-signature&gt;
 * </pre>
 *
 * <h3>Trial Behavior:</h3>
 * Unpaid keys with a positive trial duration are trials. Once the trial period
 * after the issue date has passed without payment, strict validation fails and
 * {@link #validate(String)} falls back to COMMUNITY.
 */
public final class LicenseValidator {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidator.class);

    /** HMAC signing key. */
    private static final String HMAC_KEY = "REPLACE_WITH_LICENSE_SIGNING_KEY";
    /**
     * The same algorithm name is used for both the Mac and its key spec.
     */
    private static final String HMAC_SHA256 = "HmacSHA256";

    /** Default community license (no key needed). */
    public static final LicenseInfo COMMUNITY = new LicenseInfo(
            LicenseType.COMMUNITY, "", LocalDate.of(2099, 12, 31),
            1, 100_000L, Set.of());

    /** Default trial duration in days for paid tiers. */
    public static final int DEFAULT_TRIAL_DAYS = 30;

    /**
     * License information extracted from a validated key.
     */
    public record LicenseInfo(
            LicenseType type,
            String org,
            LocalDate issuedAt,
            LocalDate expiresAt,
            int trialDays,
            boolean paid,
            int maxNodes,
            long maxEventsPerDay,
            Set<String> features
    ) {
        /** Convenience constructor — issuedAt is today, trialDays 0 (no trial), paid. */
        public LicenseInfo(LicenseType type, String org, LocalDate expiresAt,
                           int maxNodes, long maxEventsPerDay, Set<String> features) {
            // issuedAt is taken when the record is built. With trialDays 0 the result is never a
            // trial.
            this(type, org, LocalDate.now(ZoneOffset.UTC), expiresAt, 0, true, maxNodes, maxEventsPerDay, features);
        }

        public boolean isValid() {
            // An unpaid trial past its window is invalid even before expiresAt.
            if (!paid && isTrial() && isTrialExpired()) {
                return false;
            }
            // Expiry is inclusive, so a key that expires today is still valid.
            return !expiresAt.isBefore(LocalDate.now(ZoneOffset.UTC));
        }

        public boolean isTrial() {
            // Community never counts as a trial, whatever trialDays says.
            return !paid && trialDays > 0 && type != LicenseType.COMMUNITY;
        }

        public boolean isTrialExpired() {
            if (!isTrial()) return false;
            // The trial covers issuedAt plus trialDays inclusive. Issued on day D with 30 days, it
            // still runs on D+30 and has expired on D+31.
            LocalDate trialEnd = issuedAt.plusDays(trialDays);
            return LocalDate.now(ZoneOffset.UTC).isAfter(trialEnd);
        }

        public int trialDaysRemaining() {
            if (!isTrial()) return 0;
            LocalDate trialEnd = issuedAt.plusDays(trialDays);
            // Negative once the trial is over, so it is clamped to 0. On the last trial day this
            // is already 0 while isTrialExpired is still false.
            long remaining = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), trialEnd);
            return (int) Math.max(0, remaining);
        }

        public int daysRemaining() {
            if (!isValid()) return 0;
            // Returns 0 on the expiry day itself, even though the license is still valid that day.
            long remaining = ChronoUnit.DAYS.between(LocalDate.now(ZoneOffset.UTC), expiresAt);
            return (int) Math.max(0, remaining);
        }

        /** Marks this license as paid. */
        public LicenseInfo markPaid() {
            return new LicenseInfo(type, org, issuedAt, expiresAt, trialDays, true,
                    maxNodes, maxEventsPerDay, features);
        }

        public String description() {
            if (type == LicenseType.COMMUNITY) {
                return "Community (free, 1 node, 10K agents)";
            }
            String trialStr = isTrial()
                    ? " [TRIAL: %d days remaining]".formatted(trialDaysRemaining())
                    : "";
            // A maxNodes or maxEventsPerDay of 0 means unlimited, which is also the default when a
            // key omits them.
            return "%s license for %s (expires %s, %s nodes, %s events/day)%s"
                    .formatted(
                            type.name().toLowerCase(),
                            org.isEmpty() ? "unknown" : org,
                            expiresAt,
                            maxNodes == 0 ? "unlimited" : String.valueOf(maxNodes),
                            maxEventsPerDay == 0 ? "unlimited" : String.valueOf(maxEventsPerDay),
                            trialStr
                    );
        }
    }

    public enum LicenseType {
        COMMUNITY, STARTER, PROFESSIONAL, ENTERPRISE
    }

    /**
     * Validates a license key. Returns COMMUNITY if no key is provided or if invalid.
     *
     * @param licenseKey the license key string (null or empty for community)
     * @return the license info (never null — falls back to COMMUNITY)
     */
    public LicenseInfo validate(String licenseKey) {
        if (licenseKey == null || licenseKey.isBlank()) {
            LOG.info("No license key provided, using community license");
            return COMMUNITY;
        }

        try {
            // Only LicenseException triggers the fallback. A ClassCastException from a field of
            // the wrong type still propagates.
            return validateStrict(licenseKey);
        } catch (LicenseException e) {
            LOG.warn("License validation failed: {}. Falling back to community license.", e.getMessage());
            return COMMUNITY;
        }
    }

    /**
     * Strictly validates a license key, throwing on invalid keys.
     *
     * @param licenseKey the license key
     * @return the validated license info
     * @throws LicenseException if the key is invalid, tampered, or expired
     */
    public LicenseInfo validateStrict(String licenseKey) {
        // A null key raises NullPointerException here, not LicenseException.
        Objects.requireNonNull(licenseKey, "licenseKey must not be null");

        // Format: <base64-payload>.<hmac-hex-signature>
        int dotIdx = licenseKey.lastIndexOf('.');
        // The split is on the last dot. A dot at the very start or end leaves one part empty and
        // is rejected.
        if (dotIdx <= 0 || dotIdx >= licenseKey.length() - 1) {
            throw new LicenseException("Invalid license key format: missing signature separator");
        }

        String payloadB64 = licenseKey.substring(0, dotIdx);
        String signatureHex = licenseKey.substring(dotIdx + 1);

        // Decode payload
        String payloadJson;
        try {
            // The URL decoder accepts the unpadded output that generateKey produces.
            payloadJson = new String(Base64.getUrlDecoder().decode(payloadB64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new LicenseException("Invalid license key: base64 decoding failed");
        }

        // Verify HMAC signature
        String expectedSignature = computeHmac(payloadJson);
        // The signature covers the decoded JSON text, not the base64 string. HexFormat emits
        // lowercase, so an uppercase signature fails.
        if (!secureCompare(expectedSignature, signatureHex)) {
            throw new LicenseException("License signature verification failed");
        }

        // Parse payload
        return parseLicensePayload(payloadJson);
    }

    /**
     * Generates an unpaid trial license key with a {@link #DEFAULT_TRIAL_DAYS}-day trial
     * starting today.
     *
     * @param type             license type
     * @param org              organization name
     * @param expiresAt        expiry date
     * @param maxNodes         max cluster nodes
     * @param maxEventsPerDay  max events per day
     * @param features         enabled features
     * @return signed license key string
     */
    public String generateTrialKey(LicenseType type, String org, LocalDate expiresAt,
                                    int maxNodes, long maxEventsPerDay, Set<String> features) {
        return generateKey(type, org, LocalDate.now(ZoneOffset.UTC), expiresAt,
                DEFAULT_TRIAL_DAYS, false, maxNodes, maxEventsPerDay, features);
    }

    /**
     * Generates a new signed, paid license key without trial.
     *
     * @param type             license type
     * @param org              organization name
     * @param expiresAt        expiry date
     * @param maxNodes         max cluster nodes
     * @param maxEventsPerDay  max events per day
     * @param features         enabled features
     * @return signed license key string
     */
    public String generateKey(LicenseType type, String org, LocalDate expiresAt,
                               int maxNodes, long maxEventsPerDay, Set<String> features) {
        return generateKey(type, org, LocalDate.now(ZoneOffset.UTC), expiresAt, 0, true,
                maxNodes, maxEventsPerDay, features);
    }

    /**
     * Full generator with all parameters.
     */
    public String generateKey(LicenseType type, String org, LocalDate issuedAt, LocalDate expiresAt,
                               int trialDays, boolean paid, int maxNodes, long maxEventsPerDay,
                               Set<String> features) {
        StringBuilder payload = new StringBuilder();
        payload.append("{");
        // The type is written in lowercase, and parsing upper-cases it before valueOf.
        payload.append("\"type\":\"").append(type.name().toLowerCase()).append("\",");
        payload.append("\"org\":\"").append(escapeJson(org)).append("\",");
        payload.append("\"issuedAt\":\"").append(issuedAt.format(DateTimeFormatter.ISO_LOCAL_DATE)).append("\",");
        payload.append("\"expiresAt\":\"").append(expiresAt.format(DateTimeFormatter.ISO_LOCAL_DATE)).append("\",");
        payload.append("\"trialDays\":").append(trialDays).append(",");
        payload.append("\"paid\":").append(paid).append(",");
        payload.append("\"maxNodes\":").append(maxNodes).append(",");
        payload.append("\"maxEventsPerDay\":").append(maxEventsPerDay).append(",");
        payload.append("\"features\":[");
        boolean first = true;
        // Features are written in the set's iteration order. Validation recomputes the signature
        // over the exact text received, so the order does not matter.
        for (String f : features) {
            if (!first) payload.append(",");
            payload.append("\"").append(escapeJson(f)).append("\"");
            first = false;
        }
        payload.append("]}");

        String json = payload.toString();
        // Padding is dropped so the key contains no '=' characters.
        String b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(
                json.getBytes(StandardCharsets.UTF_8));
        String signature = computeHmac(json);

        return b64 + "." + signature;
    }

    /**
     * Checks if a specific feature is enabled for the given license.
     */
    public boolean isFeatureEnabled(LicenseInfo license, String feature) {
        Objects.requireNonNull(license, "license must not be null");
        Objects.requireNonNull(feature, "feature must not be null");
        // Enterprise has every feature, regardless of its feature list.
        if (license.type() == LicenseType.ENTERPRISE) return true;
        return license.features().contains(feature);
    }

    // ─── Internal ───

    private LicenseInfo parseLicensePayload(String json) {
        Map<String, Object> map = parseMinimalJson(json);

        String typeStr = (String) map.get("type");
        if (typeStr == null) {
            throw new LicenseException("Missing 'type' in license payload");
        }
        LicenseType type;
        try {
            type = LicenseType.valueOf(typeStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new LicenseException("Invalid license type: " + typeStr);
        }

        String org = (String) map.getOrDefault("org", "");
        String expiresAtStr = (String) map.get("expiresAt");
        if (expiresAtStr == null) {
            throw new LicenseException("Missing 'expiresAt' in license payload");
        }

        LocalDate expiresAt;
        try {
            expiresAt = LocalDate.parse(expiresAtStr, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (Exception e) {
            throw new LicenseException("Invalid expiresAt date: " + expiresAtStr);
        }

        // Expiry is checked before the trial fields are read. An expired key fails with this
        // message even if its trial also lapsed.
        if (expiresAt.isBefore(LocalDate.now(ZoneOffset.UTC))) {
            throw new LicenseException("License expired on " + expiresAt);
        }

        // Parse trial/payment fields (defaults for keys without them)
        String issuedAtStr = (String) map.get("issuedAt");
        LocalDate issuedAt;
        if (issuedAtStr != null) {
            try {
                issuedAt = LocalDate.parse(issuedAtStr, DateTimeFormatter.ISO_LOCAL_DATE);
            } catch (Exception e) {
                // An unparseable issuedAt becomes today, which starts any trial from today instead
                // of failing.
                issuedAt = LocalDate.now(ZoneOffset.UTC);
            }
        } else {
            issuedAt = LocalDate.now(ZoneOffset.UTC); // keys without issuedAt treated as issued today
        }

        // intValue truncates numbers outside the int range. A non-numeric value throws
        // ClassCastException.
        int trialDays = map.containsKey("trialDays") ? ((Number) map.get("trialDays")).intValue() : 0;
        // Compared as text, so any value other than a case-insensitive "true" counts as unpaid.
        boolean paid = map.containsKey("paid") ? Boolean.parseBoolean(String.valueOf(map.get("paid"))) : true; // keys without "paid" assumed paid

        // 0 means unlimited, as shown in description().
        int maxNodes = map.containsKey("maxNodes") ? ((Number) map.get("maxNodes")).intValue() : 0;
        long maxEventsPerDay = map.containsKey("maxEventsPerDay") ? ((Number) map.get("maxEventsPerDay")).longValue() : 0;

        Set<String> features;
        // List items that are not strings are dropped silently.
        if (map.containsKey("features") && map.get("features") instanceof List<?> list) {
            Set<String> featureSet = new HashSet<>();
            for (Object item : list) {
                if (item instanceof String s) featureSet.add(s);
            }
            features = Collections.unmodifiableSet(featureSet);
        } else {
            features = Set.of();
        }

        LicenseInfo license = new LicenseInfo(type, org, issuedAt, expiresAt, trialDays, paid,
                maxNodes, maxEventsPerDay, features);

        // Check trial expiry for unpaid licenses
        if (license.isTrial() && license.isTrialExpired()) {
            // The throw makes validate() fall back to COMMUNITY, while callers of validateStrict
            // receive the exception.
            LOG.warn("Trial license for '{}' ({}) expired on {}. Downgrading to COMMUNITY.",
                    org, type, issuedAt.plusDays(trialDays));
            throw new LicenseException("Trial expired after " + trialDays
                    + " days without payment. Please purchase a license or contact sales@vendor.example");
        }

        return license;
    }

    private static String computeHmac(String data) {
        try {
            // Mac instances are not thread-safe, so each call creates a fresh one. This lets one
            // validator serve several threads.
            Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // SHA-256 gives 32 bytes, which is 64 lowercase hex characters.
            return HexFormat.of().formatHex(hash);
        } catch (Exception e) {
            throw new LicenseException("HMAC computation failed", e);
        }
    }

    /** Timing-safe comparison to prevent timing attacks. */
    private static boolean secureCompare(String a, String b) {
        if (a == null || b == null) return false;
        // Signatures from computeHmac are always 64 characters long.
        if (a.length() != b.length()) return false;
        int result = 0;
        for (int i = 0; i < a.length(); i++) {
            // There is no early exit, so the run time does not depend on the position of the first
            // mismatch.
            result |= a.charAt(i) ^ b.charAt(i);
        }
        return result == 0;
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        // Backslashes are replaced first, so the backslashes added before quotes and newlines are
        // not doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    // Delegates to the minimal JSON parser of StripeBillingService
    private static Map<String, Object> parseMinimalJson(String json) {
        // parseLicensePayload casts values to String, Number and List, so the parser must return
        // those types.
        return StripeBillingService.parseJson(json);
    }

    /**
     * Unchecked, so callers need not declare it.
     */
    public static class LicenseException extends RuntimeException {
        public LicenseException(String message) { super(message); }
        public LicenseException(String message, Throwable cause) { super(message, cause); }
    }
}
