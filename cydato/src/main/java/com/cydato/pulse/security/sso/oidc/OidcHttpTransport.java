package com.cydato.pulse.security.sso.oidc;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * Minimal transport seam the OIDC code uses to fetch discovery + JWKS +
 * the token endpoint.
 */
public interface OidcHttpTransport {

    /**
     * Fetch a URL and return its body as a string.
     *
     * @throws java.io.IOException when the transport fails (DNS, connect, read, TLS)
     */
    String getJson(URI url) throws IOException;

    /**
     * POST a URL-encoded form and return the body. Used for the token-exchange
     * step of the auth-code flow.
     */
    String postForm(URI url, Map<String, String> formFields, Map<String, String> headers)
        throws IOException;
}
