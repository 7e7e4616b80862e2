/*
 * Checks signed tracking links and view tokens that are built from a secret kept in a file. A
 * second instance on the same file resolves what the first one minted. A changed token, or an
 * instance on another secret file, resolves to empty.
 */
package com.cydato.pulse.api;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TrackedLinkServiceTest {

    @TempDir Path tmp;

    @Test
    void signedLinksResolveAcrossRestartsAndRejectTampering() {
        Path secret = tmp.resolve(".secret");
        String path = TrackedLinkService.fromFile(secret)
                .mintPath("https://shop.test/p?x=1", "post-7", "SMB", "save", "twitter", "org-1");
        // mintPath returns a path under /r/, and the token is everything after that prefix.
        String token = path.substring("/r/".length());

        TrackedLinkService.Resolved r = TrackedLinkService.fromFile(secret).resolve(token).orElseThrow();
        assertEquals("org-1", r.orgId());
        assertEquals("https://shop.test/p?x=1&utm_source=twitter&utm_medium=social&utm_campaign=post-7"
                + "&utm_content=save&utm_term=SMB", TrackedLinkService.withUtm(r));

        // Swapping the first character for a different letter alters the signed token without
        // changing its length.
        String tampered = (token.charAt(0) == 'A' ? 'B' : 'A') + token.substring(1);
        assertTrue(TrackedLinkService.fromFile(secret).resolve(tampered).isEmpty());
        assertTrue(TrackedLinkService.fromFile(tmp.resolve(".other")).resolve(token).isEmpty());
    }

    @Test
    void viewTokensAreNotLinksAndExpire() {
        TrackedLinkService s = TrackedLinkService.fromFile(tmp.resolve(".secret"));
        String view = s.mintViewToken("client-9", 7);
        assertEquals("client-9", s.resolveViewToken(view).orElseThrow());
        assertTrue(s.resolve(view).isEmpty());
        // A view token minted with a lifetime of 0 no longer resolves.
        assertTrue(s.resolveViewToken(s.mintViewToken("client-9", 0)).isEmpty());
    }
}
