package com.cydato.pulse.mcp;

/**
 * Holds an OAuth2 access token and renews it through a refresher shortly before it expires.
 * A static source (no refresher) always hands out the same token.
 */
public final class OAuthTokenSource {

    /**
     * An access token, the epoch millisecond at which it expires, and the refresh token that
     * renews it.
     */
    public record Token(String accessToken, long expiresAtMs, String refreshToken) {}

    /** Exchanges a refresh token for a new {@link Token}. */
    @FunctionalInterface
    public interface Refresher {
        Token refresh(String refreshToken) throws Exception;
    }

    private volatile Token current;
    private final Refresher refresher;
    private final long skewMs;

    public OAuthTokenSource(Token initial, Refresher refresher, long skewMs) {
        this.current = initial;
        this.refresher = refresher;
        this.skewMs = skewMs;
    }

    /** A source that never refreshes. */
    public static OAuthTokenSource staticToken(String accessToken) {
        return new OAuthTokenSource(new Token(accessToken, Long.MAX_VALUE, ""), null, 0L);
    }

    /**
     * The current access token, refreshed first when it expires within the skew.
     *
     * @throws IllegalStateException when the refresh fails
     */
    public String token() {
        Token t = current;
        if (refresher == null || System.currentTimeMillis() < t.expiresAtMs() - skewMs) {
            return t.accessToken();
        }
        synchronized (this) {
            t = current;
            if (System.currentTimeMillis() >= t.expiresAtMs() - skewMs) {
                try {
                    current = t = refresher.refresh(t.refreshToken());
                } catch (Exception e) {
                    throw new IllegalStateException("OAuth token refresh failed: " + e.getMessage(), e);
                }
            }
            return t.accessToken();
        }
    }
}
