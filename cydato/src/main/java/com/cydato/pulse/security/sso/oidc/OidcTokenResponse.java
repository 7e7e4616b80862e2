package com.cydato.pulse.security.sso.oidc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Shape of the JSON body returned by an OIDC {@code /token} endpoint.
 *
 * <p>We only extract the fields Pulse uses: the {@code id_token} (for
 * identity claims) and the optional {@code access_token}. Other fields
 * ({@code token_type}, {@code refresh_token}, {@code expires_in},
 * {@code scope}) are ignored.</p>
 */
public record OidcTokenResponse(String idToken, String accessToken) {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Parses a raw JSON body into a {@link OidcTokenResponse}. Requires id_token. */
    public static OidcTokenResponse parse(String body) throws IOException {
        // Malformed JSON throws a Jackson exception, which is an IOException, so callers see one
        // failure type.
        JsonNode root = MAPPER.readTree(body);
        JsonNode idNode = root.get("id_token");
        // A JSON null or object id_token gives blank text from asText and is rejected.
        if (idNode == null || idNode.asText().isBlank()) {
            // Capped at 200 characters plus "...", so a large response body does not flood the
            // message.
            throw new IOException("OIDC token response missing id_token: " + truncate(body, 200));
        }
        JsonNode atNode = root.get("access_token");
        return new OidcTokenResponse(
            idNode.asText(),
            atNode == null ? null : atNode.asText()
        );
    }

    private static String truncate(String s, int max) {
        return s == null ? "" : s.length() <= max ? s : s.substring(0, max) + "...";
    }
}
