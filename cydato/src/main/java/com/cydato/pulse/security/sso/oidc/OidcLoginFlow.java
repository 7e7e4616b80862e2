package com.cydato.pulse.security.sso.oidc;

import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.sso.IdpConfig;
import com.cydato.pulse.security.sso.IdpConfigStore;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orchestrates the two HTTP legs of an OIDC authorization-code+PKCE login:
 *
 * <ol>
 *   <li>{@link #beginLogin} — builds the authorize URL that the caller
 *       redirects the browser to. Stores PKCE verifier + nonce in
 *       {@link OidcStateStore} keyed by {@code state}.</li>
 *   <li>{@link #completeLogin} — called from the callback handler. Looks up
 *       the state entry, exchanges the code, verifies the ID token, and
 *       hands off to {@link JitProvisioningService} to get/create the
 *       {@link PulseUser}.</li>
 * </ol>
 *
 * <p><b>Security properties.</b></p>
 * <ul>
 *   <li>PKCE S256 always — even for confidential clients, defends against
 *       code-interception when the IdP redirect goes through a proxy.</li>
 *   <li>{@code state} is a random value correlated to a short-lived, one-shot
 *       entry. Any callback with unknown or expired {@code state} is
 *       rejected — no replay window.</li>
 *   <li>{@code nonce} is passed to the IdP AND stored server-side; on
 *       callback the verifier demands the ID token's nonce matches.</li>
 *   <li>Callback MUST include {@code code}.</li>
 * </ul>
 */
public final class OidcLoginFlow {

    private static final Logger log = LoggerFactory.getLogger(OidcLoginFlow.class);

    private final IdpConfigStore configs;
    private final OidcDiscoveryClient discoveryClient;
    private final OidcHttpTransport transport;
    private final OidcStateStore stateStore;
    private final JitProvisioningService jit;
    private final MinimalJwks jwks;
    private final String pulseCallbackUrl;
    private final VerifierFactory verifierFactory;

    /** Creates the ID token verifier for a given JWKS URI. */
    public interface VerifierFactory {
        OidcIdTokenVerifier create(MinimalJwks jwks, URI jwksUri);
    }

    public OidcLoginFlow(
        IdpConfigStore configs,
        OidcDiscoveryClient discoveryClient,
        OidcHttpTransport transport,
        OidcStateStore stateStore,
        JitProvisioningService jit,
        MinimalJwks jwks,
        String pulseCallbackUrl
    ) {
        this(configs, discoveryClient, transport, stateStore, jit, jwks, pulseCallbackUrl, OidcIdTokenVerifier::new);
    }

    public OidcLoginFlow(
        IdpConfigStore configs,
        OidcDiscoveryClient discoveryClient,
        OidcHttpTransport transport,
        OidcStateStore stateStore,
        JitProvisioningService jit,
        MinimalJwks jwks,
        String pulseCallbackUrl,
        VerifierFactory verifierFactory
    ) {
        this.configs = Objects.requireNonNull(configs, "configs");
        this.discoveryClient = Objects.requireNonNull(discoveryClient, "discoveryClient");
        this.transport = Objects.requireNonNull(transport, "transport");
        this.stateStore = Objects.requireNonNull(stateStore, "stateStore");
        this.jit = Objects.requireNonNull(jit, "jit");
        this.jwks = Objects.requireNonNull(jwks, "jwks");
        this.pulseCallbackUrl = Objects.requireNonNull(pulseCallbackUrl, "pulseCallbackUrl");
        this.verifierFactory = Objects.requireNonNull(verifierFactory, "verifierFactory");
    }

    // ── begin ──────────────────────────────────────────────────────────────

    /** What the caller needs to send the user's browser to the IdP. */
    public record LoginRedirect(URI authorizationUrl, String state) {}

    /**
     * Starts an OIDC login for the given org and returns the authorization
     * URL to redirect the browser to. Throws {@link SsoConfigException} when
     * the org has no usable OIDC IdP config or discovery fails.
     *
     * @param returnTo target URL Pulse should redirect to after login; a relative
     *                 path or an absolute URL on the same origin as the callback URL,
     *                 anything else falls back to {@code /}
     * @param userAgent only used for logs
     */
    public LoginRedirect beginLogin(String orgId, String returnTo, String userAgent) {
        // A disabled or non-OIDC config is treated exactly like a missing one. completeLogin
        // applies the same filter.
        IdpConfig idp = configs.findById(orgId)
            .filter(IdpConfig::enabled)
            .filter(c -> c.protocol() == IdpConfig.Protocol.OIDC)
            .orElseThrow(() -> new SsoConfigException(
                "No enabled OIDC config for org " + orgId));

        OidcDiscovery disc;
        try {
            // Discovery runs before any state is generated, so a failing IdP leaves nothing behind
            // in the state store.
            disc = discoveryClient.fetch(idp.issuerUrl(), idp.discoveryUrl());
        } catch (IOException e) {
            throw new SsoConfigException(
                "OIDC discovery failed for org " + orgId + ": " + e.getMessage(), e);
        }

        // state and nonce come from separate random draws, so neither can be derived from the
        // other.
        String state = OidcPkce.randomToken(32);
        String nonce = OidcPkce.randomToken(32);
        String codeVerifier = OidcPkce.generateCodeVerifier();
        String codeChallenge = OidcPkce.codeChallengeS256(codeVerifier);

        // The callback can succeed only if this put happened. returnTo is vetted here, at begin
        // time; a rejected or missing value is stored as "/".
        stateStore.put(state, orgId, nonce, codeVerifier, sameOriginOrNull(returnTo));

        URI authUrl = buildAuthorizationUrl(
            disc.authorizationEndpoint(),
            idp.clientId(),
            idp.scopes(),
            state,
            nonce,
            codeChallenge
        );

        // Only the first 12 characters of state are logged, so the full value never appears in
        // logs.
        log.info("OIDC login begin: org={} state={} ua={}", orgId, abbreviate(state), abbreviate(userAgent));
        return new LoginRedirect(authUrl, state);
    }

    // ── callback ───────────────────────────────────────────────────────────

    /**
     * Completes the callback — exchanges the code, verifies the ID token,
     * and runs JIT provisioning. Returns the resulting {@link CompletedLogin}.
     *
     * @param code the {@code code} query parameter from the IdP redirect
     * @param state the {@code state} query parameter; MUST match a stored entry
     * @throws InvalidCallbackException if state unknown/expired, code missing,
     *                                  token exchange fails or the email is unverified
     * @throws OidcIdTokenVerifier.InvalidIdTokenException if the ID token fails verification
     */
    public CompletedLogin completeLogin(String code, String state) {
        // This is checked before consume, so a callback with no code does not use up the state
        // entry.
        if (code == null || code.isBlank()) {
            throw new InvalidCallbackException("Missing 'code' parameter");
        }
        // consume removes the entry even when it has expired, so a second callback with the same
        // state always fails.
        OidcStateStore.Entry entry = stateStore.consume(state)
            .orElseThrow(() -> new InvalidCallbackException(
                "Unknown or expired 'state' — possible CSRF or expired flow"));

        // The config is read again, so disabling the IdP between begin and callback makes the
        // login fail.
        IdpConfig idp = configs.findById(entry.orgId())
            .filter(IdpConfig::enabled)
            .filter(c -> c.protocol() == IdpConfig.Protocol.OIDC)
            .orElseThrow(() -> new SsoConfigException(
                "OIDC config for org " + entry.orgId() + " disappeared mid-flow"));

        OidcDiscovery disc;
        try {
            // Within the discovery TTL, this is normally a cache hit from beginLogin.
            disc = discoveryClient.fetch(idp.issuerUrl(), idp.discoveryUrl());
        } catch (IOException e) {
            throw new SsoConfigException(
                "OIDC discovery failed during callback: " + e.getMessage(), e);
        }

        // The stored code_verifier proves to the token endpoint that this server created the
        // challenge sent at begin.
        OidcTokenResponse tokens = exchangeCode(disc, idp, code, entry.codeVerifier());

        // disc.issuer() was already required to equal idp.issuerUrl() by the discovery client.
        DecodedJWT idTok = verifyIdToken(disc, idp, tokens.idToken(), entry.nonce());

        // Missing claims arrive as null or an empty list and are passed to provisioning unchanged.
        String email = stringClaim(idTok, idp.emailClaim());
        String displayName = stringClaim(idTok, idp.nameClaim());
        List<String> groups = listClaim(idTok, idp.groupsClaim());

        // Refuse to provision users whose email the IdP reports as unverified.
        // Only reject when the claim IS present and false; if the IdP omits
        // email_verified we accept since not all IdPs emit it.
        Claim verifiedClaim = idTok.getClaim("email_verified");
        // Only a JSON boolean false rejects the login. Absence, null, or a non-boolean value (for
        // which asBoolean gives null) is accepted.
        if (!verifiedClaim.isMissing() && !verifiedClaim.isNull()) {
            Boolean v = verifiedClaim.asBoolean();
            if (Boolean.FALSE.equals(v)) {
                throw new InvalidCallbackException(
                    "IdP reports email is unverified (email_verified=false) — refusing to provision the user.");
            }
        }

        PulseUser user = jit.provision(entry.orgId(), email, displayName, groups, idp.roleMappingJson());
        return new CompletedLogin(user, entry.orgId(), entry.returnTo());
    }

    /** Returned from a successful callback so the controller can redirect. */
    public record CompletedLogin(PulseUser user, String orgId, String returnTo) {}

    // ── helpers ────────────────────────────────────────────────────────────

    private URI buildAuthorizationUrl(
        URI authzEndpoint,
        String clientId,
        String scopes,
        String state,
        String nonce,
        String codeChallenge
    ) {
        StringJoiner sj = new StringJoiner("&");
        sj.add("response_type=code");
        sj.add("client_id=" + urlEncode(clientId));
        sj.add("redirect_uri=" + urlEncode(pulseCallbackUrl));
        sj.add("scope=" + urlEncode(scopes));
        sj.add("state=" + urlEncode(state));
        sj.add("nonce=" + urlEncode(nonce));
        sj.add("code_challenge=" + urlEncode(codeChallenge));
        sj.add("code_challenge_method=S256");
        // Preserve any existing query on the authorization endpoint.
        String separator = authzEndpoint.getRawQuery() == null ? "?" : "&";
        return URI.create(authzEndpoint + separator + sj);
    }

    private OidcTokenResponse exchangeCode(OidcDiscovery disc, IdpConfig idp, String code, String codeVerifier) {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", pulseCallbackUrl);
        form.put("code_verifier", codeVerifier);
        form.put("client_id", idp.clientId());
        // A secret is sent only when configured; without one, PKCE is the only proof. The header
        // map is empty because any credentials travel in the form body.
        if (idp.clientSecret() != null && !idp.clientSecret().isEmpty()) {
            form.put("client_secret", idp.clientSecret());
        }
        try {
            // A transport error or a response with no id_token both surface as
            // InvalidCallbackException.
            String body = transport.postForm(disc.tokenEndpoint(), form, Map.of());
            return OidcTokenResponse.parse(body);
        } catch (IOException e) {
            throw new InvalidCallbackException("Token exchange failed: " + e.getMessage(), e);
        }
    }

    private DecodedJWT verifyIdToken(OidcDiscovery disc, IdpConfig idp, String idTokenJwt, String expectedNonce) {
        // A verifier is created per callback, using the JWKS URI from the current discovery
        // document.
        OidcIdTokenVerifier verifier = verifierFactory.create(jwks, disc.jwksUri());
        return verifier.verify(idTokenJwt, disc.issuer(), idp.clientId(), expectedNonce);
    }

    private static String stringClaim(DecodedJWT t, String name) {
        Claim c = t.getClaim(name);
        // asString gives null for a non-string value, so such a claim is treated like a missing
        // one.
        return (c.isMissing() || c.isNull()) ? null : c.asString();
    }

    private static List<String> listClaim(DecodedJWT t, String name) {
        Claim c = t.getClaim(name);
        if (c.isMissing() || c.isNull()) return List.of();
        // Accepts an array or a single string; "groups":"admins" becomes ["admins"].
        List<String> asList = c.asList(String.class);
        if (asList != null) return asList;
        String single = c.asString();
        return single == null ? List.of() : List.of(single);
    }

    private static String urlEncode(String s) {
        // A null value is encoded as an empty string, so a missing scope yields "scope=" instead
        // of a NullPointerException.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    /**
     * Returns {@code returnTo} if it is a relative reference without an authority
     * or an absolute URL on the callback URL's origin; otherwise {@code null}.
     */
    private String sameOriginOrNull(String returnTo) {
        if (returnTo == null || returnTo.isBlank()) return null;
        try {
            URI target = new URI(returnTo);
            if (!target.isAbsolute()) {
                // A protocol-relative "//other.host/x" has no scheme but names a host, so it is
                // rejected alongside any value that carries an authority.
                return (target.getRawAuthority() == null && !returnTo.startsWith("//")) ? returnTo : null;
            }
            URI base = new URI(pulseCallbackUrl);
            // An absolute URI without a host, such as "mailto:", is rejected.
            if (base.getScheme() == null || base.getHost() == null || target.getHost() == null) return null;
            boolean sameOrigin = base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && effectivePort(base) == effectivePort(target);
            return sameOrigin ? returnTo : null;
        } catch (URISyntaxException e) {
            // Unparseable input is treated like an off-origin target and falls back to "/".
            return null;
        }
    }

    private static int effectivePort(URI u) {
        if (u.getPort() != -1) return u.getPort();
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : "http".equalsIgnoreCase(u.getScheme()) ? 80 : -1;
    }

    private static String abbreviate(String s) {
        if (s == null) return "";
        return s.length() <= 12 ? s : s.substring(0, 12) + "…";
    }

    // ── exceptions ──────────────────────────────────────────────────────────

    /** Admin-correctable — no usable IdP config or discovery for the requested org. */
    public static final class SsoConfigException extends RuntimeException {
        public SsoConfigException(String message) { super(message); }
        public SsoConfigException(String message, Throwable cause) { super(message, cause); }
    }

    /** Bad / replayed / missing callback data. */
    public static final class InvalidCallbackException extends RuntimeException {
        public InvalidCallbackException(String message) { super(message); }
        public InvalidCallbackException(String message, Throwable cause) { super(message, cause); }
    }
}
