package com.cydato.pulse.security.sso.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;

/**
 * Parsed view of an OIDC discovery document
 * ({@code .well-known/openid-configuration}).
 *
 * <p>OIDC 1.0 mandates that every Provider publish a discovery document
 * that carries (among others) {@code authorization_endpoint},
 * {@code token_endpoint}, {@code jwks_uri}, and {@code issuer}. Only the
 * fields below are read; everything else in the document is ignored.
 *
 * @param issuer                       the canonical issuer URL (used for
 *                                     {@code iss} claim validation)
 * @param authorizationEndpoint        URL the user-agent is redirected to
 * @param tokenEndpoint                server-side endpoint that exchanges
 *                                     the authorization code for tokens
 * @param jwksUri                      JSON Web Key Set used to verify the
 *                                     ID-token signature
 * @param userinfoEndpoint             optional: userinfo endpoint
 * @param endSessionEndpoint           optional: RP-initiated logout target
 *
 */
public record OidcDiscovery(
        String issuer,
        URI authorizationEndpoint,
        URI tokenEndpoint,
        URI jwksUri,
        URI userinfoEndpoint,
        URI endSessionEndpoint) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parse a discovery document body. Required fields (issuer,
     * authorization_endpoint, token_endpoint, jwks_uri) cause the parse
     * to fail loudly when missing.
     */
    public static OidcDiscovery parse(String body) throws IOException {
        // Malformed JSON throws IOException. A non-object root has no fields, so it fails as a
        // missing "issuer".
        JsonNode root = MAPPER.readTree(body);
        return new OidcDiscovery(
                requireString(root, "issuer"),
                requireUri(root,    "authorization_endpoint"),
                requireUri(root,    "token_endpoint"),
                requireUri(root,    "jwks_uri"),
                optionalUri(root,   "userinfo_endpoint"),
                optionalUri(root,   "end_session_endpoint"));
    }

    // ---- helpers ----

    private static String requireString(JsonNode root, String key) throws IOException {
        JsonNode n = root.get(key);
        // Blank values count as missing. An object or array value also has blank asText, so it is
        // rejected.
        if (n == null || n.asText().isBlank()) {
            throw new IOException("OIDC discovery missing required field: " + key);
        }
        return n.asText();
    }

    private static URI requireUri(JsonNode root, String key) throws IOException {
        // A malformed URI makes URI.create throw IllegalArgumentException, not IOException.
        return URI.create(requireString(root, key));
    }

    private static URI optionalUri(JsonNode root, String key) {
        JsonNode n = root.get(key);
        // Absent, blank and malformed optional endpoints all give null, so callers must null-check
        // them.
        if (n == null || n.asText().isBlank()) return null;
        try {
            return URI.create(n.asText());
        } catch (IllegalArgumentException ignored) {
            // A malformed optional endpoint URL is not fatal — pass null.
            return null;
        }
    }
}
