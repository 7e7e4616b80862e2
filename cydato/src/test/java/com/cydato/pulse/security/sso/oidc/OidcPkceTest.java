/*
 * Checks that the S256 challenge of a fixed verifier equals the expected challenge string, and
 * that each generated verifier is 43 characters long.
 */
package com.cydato.pulse.security.sso.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OidcPkceTest {

    @Test
    void s256ChallengeMatchesRfc7636() {
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
                OidcPkce.codeChallengeS256("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"));
        assertEquals(43, OidcPkce.generateCodeVerifier().length());
    }
}
