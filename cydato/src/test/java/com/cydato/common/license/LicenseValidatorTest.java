/*
 * Checks that LicenseValidator grants nothing without a valid signature. A well-formed payload
 * with a made-up signature, a key with no signature part, and null all return the COMMUNITY
 * constant, while validateStrict throws on the forged key.
 */
package com.cydato.common.license;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseValidatorTest {

    @Test
    void unsignedOrForgedKeysFallBackToCommunity() {
        LicenseValidator validator = new LicenseValidator();
        // The payload is base64url without padding and claims ENTERPRISE with a far-off expiry, so
        // only the signature can cause its rejection.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(
                "{\"type\":\"ENTERPRISE\",\"org\":\"x\",\"expiresAt\":\"2099-01-01\"}".getBytes(StandardCharsets.UTF_8));
        String forged = payload + "." + "0".repeat(64);

        // assertSame checks identity, so rejection returns the shared COMMUNITY instance itself.
        assertSame(LicenseValidator.COMMUNITY, validator.validate(forged));
        assertSame(LicenseValidator.COMMUNITY, validator.validate("no-signature"));
        assertSame(LicenseValidator.COMMUNITY, validator.validate(null));
        assertThrows(LicenseValidator.LicenseException.class, () -> validator.validateStrict(forged));
    }
}
