package com.cydato.common.auth;

import com.cydato.common.tenant.ActivePlan;
import com.cydato.common.tenant.FeatureGate;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Multi-Factor Authentication manager implementing TOTP-based MFA.
 *
 * <p>Features:
 * <ul>
 *   <li>TOTP setup and verification</li>
 *   <li>QR code URI generation for authenticator apps</li>
 *   <li>Backup/recovery codes</li>
 *   <li>Per-user MFA enable/disable</li>
 *   <li>Optional mandatory MFA policy</li>
 * </ul>
 *
 * @see TotpAuthenticator
 */
/** MFA management for user accounts. */
public final class MfaManager {

    public record MfaSetup(String secret, String qrCodeUri, List<String> backupCodes) {
        public MfaSetup {
            Objects.requireNonNull(secret, "secret");
            Objects.requireNonNull(qrCodeUri, "qrCodeUri");
            backupCodes = List.copyOf(backupCodes);
        }
    }

    private static final String DEFAULT_ISSUER = "StreamFlow";
    private static final int BACKUP_CODE_COUNT = 10;
    private static final int BACKUP_CODE_LENGTH = 8;
    private static final String BACKUP_CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** Internal state for a user's MFA configuration. */
    record MfaState(String secret, boolean enabled, Set<String> backupCodes, Instant enabledAt) {
        MfaState {
            Objects.requireNonNull(secret, "secret");
            Objects.requireNonNull(backupCodes, "backupCodes");
        }

        MfaState withEnabled(Instant at) {
            return new MfaState(secret, true, backupCodes, at);
        }

        MfaState withDisabled() {
            return new MfaState(secret, false, backupCodes, enabledAt);
        }
    }

    private final ConcurrentHashMap<String, MfaState> mfaStore = new ConcurrentHashMap<>();
    private final TotpAuthenticator totp;
    private final String issuer;
    private final boolean mfaRequired;

    /**
     * Create an MfaManager with default settings.
     */
    public MfaManager() {
        this(new TotpAuthenticator(), DEFAULT_ISSUER, false);
    }

    /**
     * Create an MfaManager with custom settings.
     *
     * @param totp         the TOTP authenticator
     * @param issuer       the issuer name for QR codes
     * @param mfaRequired  whether MFA is mandatory for all users
     */
    public MfaManager(TotpAuthenticator totp, String issuer, boolean mfaRequired) {
        this.totp = Objects.requireNonNull(totp, "totp");
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        this.mfaRequired = mfaRequired;
    }

    /**
     * Enable MFA for a user. Generates a new TOTP secret and backup codes.
     * The user must still confirm with a valid TOTP code via {@link #confirmMfa(String, String)}.
     *
     * @param userId the user ID
     * @return the MFA setup information (secret, QR URI, backup codes)
     */
    public MfaSetup enableMfa(String userId) {
        ActivePlan.check(FeatureGate.Feature.AUTH_MFA);
        return enableMfa(userId, userId + "@users.example");
    }

    /**
     * Enable MFA for a user with a specific email address.
     *
     * @param userId the user ID
     * @param email  the user's email address (used in QR code URI)
     * @return the MFA setup information
     */
    public MfaSetup enableMfa(String userId, String email) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(email, "email");

        String secret = totp.generateSecret();
        String qrCodeUri = totp.generateQrCodeUri(secret, email, issuer);
        List<String> backupCodes = generateBackupCodes(BACKUP_CODE_COUNT);

        Set<String> backupCodeSet = ConcurrentHashMap.newKeySet();
        backupCodeSet.addAll(backupCodes);

        MfaState state = new MfaState(secret, false, backupCodeSet, null);
        mfaStore.compute(userId, (k, existing) -> {
            if (existing != null && existing.enabled()) {
                throw new IllegalStateException("MFA already enabled");
            }
            return state;
        });

        return new MfaSetup(secret, qrCodeUri, backupCodes);
    }

    /**
     * Confirm MFA setup by verifying a TOTP code.
     * After confirmation, MFA is fully enabled for the user.
     *
     * @param userId the user ID
     * @param code   a current TOTP code to verify the setup
     * @return true if confirmation succeeded
     */
    public boolean confirmMfa(String userId, String code) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(code, "code");

        MfaState state = mfaStore.get(userId);
        if (state == null) {
            return false;
        }

        if (state.enabled()) {
            return false; // already enabled
        }

        if (!totp.verifyCode(state.secret(), code)) {
            return false;
        }

        mfaStore.put(userId, state.withEnabled(Instant.now()));
        return true;
    }

    /**
     * Verify a TOTP code for a user.
     *
     * @param userId the user ID
     * @param code   the TOTP code to verify
     * @return true if the code is valid
     */
    public boolean verifyMfa(String userId, String code) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(code, "code");

        MfaState state = mfaStore.get(userId);
        if (state == null || !state.enabled()) {
            return false;
        }

        return totp.verifyCode(state.secret(), code);
    }

    /**
     * Disable MFA for a user. Requires a valid current TOTP code.
     *
     * @param userId the user ID
     * @param code   a current TOTP code for verification
     * @return true if MFA was disabled
     */
    public boolean disableMfa(String userId, String code) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(code, "code");

        MfaState state = mfaStore.get(userId);
        if (state == null || !state.enabled()) {
            return false;
        }

        if (!totp.verifyCode(state.secret(), code)) {
            return false;
        }

        mfaStore.remove(userId);
        return true;
    }

    /**
     * Use a backup/recovery code. Each backup code can only be used once.
     *
     * @param userId the user ID
     * @param code   a backup code
     * @return true if the backup code was valid and consumed
     */
    public boolean useBackupCode(String userId, String code) {
        Objects.requireNonNull(userId, "userId");
        Objects.requireNonNull(code, "code");

        MfaState state = mfaStore.get(userId);
        if (state == null || !state.enabled()) {
            return false;
        }

        String normalizedCode = code.toUpperCase(Locale.ROOT);
        return state.backupCodes().remove(normalizedCode);
    }

    /**
     * Generate a set of new backup codes.
     *
     * @param count the number of codes to generate
     * @return the list of backup codes
     */
    public List<String> generateBackupCodes(int count) {
        if (count <= 0) {
            return Collections.emptyList();
        }

        List<String> codes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            StringBuilder sb = new StringBuilder(BACKUP_CODE_LENGTH);
            for (int j = 0; j < BACKUP_CODE_LENGTH; j++) {
                int idx = SECURE_RANDOM.nextInt(BACKUP_CODE_CHARS.length());
                sb.append(BACKUP_CODE_CHARS.charAt(idx));
            }
            codes.add(sb.toString());
        }
        return Collections.unmodifiableList(codes);
    }

    /**
     * Check whether MFA is enabled for a user.
     *
     * @param userId the user ID
     * @return true if MFA is enabled
     */
    public boolean isMfaEnabled(String userId) {
        if (userId == null) {
            return false;
        }
        MfaState state = mfaStore.get(userId);
        return state != null && state.enabled();
    }

    /**
     * Check whether MFA is required by policy.
     *
     * @return true if MFA is mandatory
     */
    public boolean isMfaRequired() {
        return mfaRequired;
    }

    /**
     * Get the number of remaining backup codes for a user.
     *
     * @param userId the user ID
     * @return the number of unused backup codes
     */
    public int remainingBackupCodes(String userId) {
        if (userId == null) {
            return 0;
        }
        MfaState state = mfaStore.get(userId);
        if (state == null) {
            return 0;
        }
        return state.backupCodes().size();
    }
}
