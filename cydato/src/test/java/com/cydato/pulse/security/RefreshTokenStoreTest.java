/*
 * Records one refresh token and redeems it twice: the first redeem returns OK and the second
 * REUSED, while an id never recorded returns UNKNOWN. The no-op lambda fills the callback
 * parameter that attemptRedeem takes.
 */
package com.cydato.pulse.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RefreshTokenStoreTest {

    @TempDir
    Path dir;

    @Test
    void secondRedeemOfARefreshTokenIsDetectedAsReuse() {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            RefreshTokenStore tokens = new RefreshTokenStore(store.authDataSource());
            long now = System.currentTimeMillis();
            // Records the token id, user, family, issue time and an expiry 60_000 ms (one minute)
            // later.
            tokens.record("jti-1", "u1", "fam-1", now, now + 60_000);
            assertEquals(RefreshTokenStore.RedeemResult.OK, tokens.attemptRedeem("jti-1", s -> { }));
            assertEquals(RefreshTokenStore.RedeemResult.REUSED, tokens.attemptRedeem("jti-1", s -> { }));
            assertEquals(RefreshTokenStore.RedeemResult.UNKNOWN, tokens.attemptRedeem("nope", s -> { }));
        }
    }
}
