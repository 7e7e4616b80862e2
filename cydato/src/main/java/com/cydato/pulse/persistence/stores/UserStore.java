package com.cydato.pulse.persistence.stores;

import com.cydato.pulse.security.PulseUser;

import java.util.List;
import java.util.Optional;

/**
 * Persistent user store.
 */
public interface UserStore {
    void save(PulseUser user);
    /**
     * An unknown username yields an empty Optional, not null.
     */
    Optional<PulseUser> findByUsername(String username);
    Optional<PulseUser> findById(String id);
    List<PulseUser> listAll();
    void delete(String id);

    /** Enable TOTP 2FA for a user. */
    void enableTotp(String userId, String secret);

    /** Disable TOTP 2FA for a user. */
    void disableTotp(String userId);

    /** Get the TOTP secret for a user, if enabled. */
    Optional<String> getTotpSecret(String userId);

    /** Check if TOTP is enabled for a user. */
    boolean isTotpEnabled(String userId);

    /**
     * True only when the store holds no users at all.
     */
    boolean isEmpty();
}
