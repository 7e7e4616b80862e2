package com.cydato.pulse.security.sso.saml;

import java.util.Set;

/** SAML / XML-DSig constants: the algorithm whitelist the signature verifier enforces. */
public final class SamlConstants {

    /** RSA-SHA256/384/512 and ECDSA-SHA256/384/512. */
    public static final Set<String> ACCEPTED_SIGNATURE_ALGS = Set.of(
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384",
            "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384",
            "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");

    /** SHA-256/384/512. */
    public static final Set<String> ACCEPTED_DIGEST_ALGS = Set.of(
            "http://www.w3.org/2001/04/xmlenc#sha256",
            "http://www.w3.org/2001/04/xmldsig-more#sha384",
            "http://www.w3.org/2001/04/xmlenc#sha512");

    private SamlConstants() {
    }
}
