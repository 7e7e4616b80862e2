/*
 * Tests OAuthTokenSource, which returns a cached access token and calls a refresh function with
 * the current refresh token whenever the token expires within the given skew. The source keeps
 * each rotated refresh token for the next refresh, a static token is never refreshed, and a
 * failing refresh surfaces as an IllegalStateException.
 */
package com.cydato.pulse.mcp;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class OAuthTokenSourceTest {

    @Test
    void refreshesWithinTheSkewAndKeepsTheRotatedRefreshToken() {
        List<String> used = new ArrayList<>();
        long now = System.currentTimeMillis();
        // The first token expires in 60 s, inside the 5-minute skew, so it is due at once. Each
        // refresh records the refresh token it was given and returns token new-N, where N counts
        // the refreshes so far.
        OAuthTokenSource src = new OAuthTokenSource(new OAuthTokenSource.Token("old", now + 60_000, "rt-1"), rt -> {
            used.add(rt);
            return new OAuthTokenSource.Token("new-" + used.size(), System.currentTimeMillis() + (used.size() == 1 ? 1_000 : 3_600_000), "rt-" + (used.size() + 1));
        }, 5 * 60_000L);

        // Trace: old is due, so rt-1 buys new-1, valid for 1 s. new-1 is still within the skew, so
        // rt-2 buys new-2, valid for an hour, and the third call reuses new-2.
        assertEquals("new-1", src.token(), "expires within the skew, so it is refreshed first");
        assertEquals("new-2", src.token(), "new-1 also lies within the skew");
        assertEquals("new-2", src.token());
        assertEquals(List.of("rt-1", "rt-2"), used);
    }

    @Test
    void staticTokensNeverRefreshAndFailedRefreshesSurface() {
        assertEquals("fixed", OAuthTokenSource.staticToken("fixed").token());
        // An expiry of 0 with no skew makes the token already expired, so the first call must
        // refresh, and the refresh throws.
        OAuthTokenSource broken = new OAuthTokenSource(new OAuthTokenSource.Token("t", 0L, "rt"),
                rt -> { throw new RuntimeException("invalid_grant"); }, 0L);
        // The refresh failure comes back as an IllegalStateException whose message keeps the
        // cause's text.
        IllegalStateException e = assertThrows(IllegalStateException.class, broken::token);
        assertTrue(e.getMessage().contains("invalid_grant"));
    }
}
