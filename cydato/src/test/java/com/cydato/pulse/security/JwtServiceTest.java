/*
 * Round-trips an access token through JwtService, with the secret file kept in a temp dir. It
 * checks that the user, org and role claims survive, and that a token with altered trailing
 * characters or a refresh token is refused by access-token validation.
 */
package com.cydato.pulse.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtServiceTest {

    @TempDir
    Path dir;

    @Test
    void accessTokenRoundTripsAndTamperedTokenIsRefused() {
        JwtService jwt = new JwtService(dir.resolve("jwt.secret"), 15, 7);
        PulseUser user = new PulseUser("u1", "alice", "h", EnumSet.of(PulseUser.PulseRole.ADMIN), "now", true);
        String token = jwt.generateAccessToken(user, "org-1", "Org One");
        JwtClaims claims = jwt.validateAccessToken(token);
        assertEquals("u1", claims.userId());
        assertEquals("org-1", claims.orgId());
        assertEquals(EnumSet.of(PulseUser.PulseRole.ADMIN), claims.roles());
        // The last two characters are replaced with BB when they were already AA, and with AA
        // otherwise, so the tampered token always differs from the original.
        String tampered = token.substring(0, token.length() - 2) + (token.endsWith("AA") ? "BB" : "AA");
        // RuntimeException is asserted so that any unchecked exception thrown by validation counts
        // as a refusal.
        assertThrows(RuntimeException.class, () -> jwt.validateAccessToken(tampered));
        // A refresh token is not an access token.
        assertThrows(RuntimeException.class, () -> jwt.validateAccessToken(jwt.generateRefreshToken(user)));
    }
}
