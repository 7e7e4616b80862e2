package com.cydato.pulse.security.sso.saml;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Objects;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Validates the {@code <ds:Signature>} on a
 * {@code <saml:Assertion>} against a specific trusted IdP
 * X.509 signing certificate.
 *
 * <h2>Algorithm whitelist</h2>
 *
 * Only signature + digest algorithms explicitly listed in
 * {@link SamlConstants} are accepted; anything else is refused
 * up-front. This is strict on purpose: accepting "anything {@link
 * javax.xml.crypto.dsig} knows" opens the door to algorithm-
 * confusion downgrade attacks where an attacker swaps the
 * declared algorithm to one they can forge.
 *
 * <h2>Signature-wrapping defence (XSW)</h2>
 *
 * The defence is a two-part invariant this class enforces:
 *
 * <ol>
 *   <li>The {@code <ds:Signature>} MUST be a <b>direct child</b>
 *       of the {@code <saml:Assertion>} it covers — not nested
 *       deeper, not a sibling of a different Assertion.</li>
 *   <li>The {@code <ds:Reference@URI}> MUST equal the covering
 *       element's {@code @ID}. We reject URIs like
 *       {@code #_other} or empty (enveloping) or {@code #} (whole
 *       document).</li>
 * </ol>
 *
 * These together pin the signed element: an attacker can't plant
 * a valid-signature sibling Assertion and hope the app reads the
 * unsigned one.
 *
 * <h2>External-cert selection (KeyInfo injection)</h2>
 *
 * Validation uses only the key pinned by the operator, never the
 * embedded {@code <ds:KeyInfo>}. A signature whose {@code KeyInfo}
 * carries a cert with a different public key is refused.
 */
public final class SamlSignatureVerifier {

    private final PublicKey trustedKey;

    /**
     * @param trustedCertificate the IdP's X.509 signing cert, already
     *                           parsed. Use {@link SamlResponseProcessor#parseCert(String)}
     *                           if you're starting from a PEM.
     */
    public SamlSignatureVerifier(X509Certificate trustedCertificate) {
        Objects.requireNonNull(trustedCertificate, "trustedCertificate");
        this.trustedKey = trustedCertificate.getPublicKey();
    }

    /** Accepts an already-extracted public key, skipping the {@code X509Certificate} step. */
    public SamlSignatureVerifier(PublicKey trustedKey) {
        this.trustedKey = Objects.requireNonNull(trustedKey, "trustedKey");
    }

    /**
     * Validate the assertion's enveloped signature. Throws
     * {@link InvalidSignatureException} on any failure; on success,
     * returns the assertion element.
     *
     * @param assertion the {@code <saml:Assertion>} DOM element.
     *                  Must have an {@code @ID} and carry its
     *                  {@code <ds:Signature>} as a direct child.
     */
    public Element verify(Element assertion) {
        Objects.requireNonNull(assertion, "assertion");
        String assertionId = assertion.getAttribute("ID");
        // Absent ID reads as an empty string. An assertion without an ID cannot be the target of
        // the Reference check below.
        if (assertionId == null || assertionId.isBlank()) {
            throw new InvalidSignatureException("Assertion has no @ID");
        }

        // 1. Direct-child invariant — defeats XSW by construction.
        Element signature = findDirectSignatureChild(assertion);
        if (signature == null) {
            throw new InvalidSignatureException(
                    "Assertion is not directly signed — Pulse requires the Signature element "
                    + "to be an immediate child of the Assertion (defence against XML signature wrapping).");
        }

        // 2. Algorithm whitelist; Reference@URI must equal Assertion@ID.
        validateAlgorithmsAndReference(signature, assertionId);

        // 3. Delegate to the stdlib for the crypto-core, validating
        // the Signature node against the pinned key.
        try {
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // The key is fixed to the pinned key, so any key material in KeyInfo plays no part in
            // the cryptographic check.
            DOMValidateContext ctx = new DOMValidateContext(trustedKey, signature);
            // This turns on the JDK XML-signature provider's secure validation restrictions on top
            // of the whitelist.
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            XMLSignature xmlSig = fac.unmarshalXMLSignature(ctx);
            boolean ok = xmlSig.validate(ctx);
            if (!ok) {
                // Split causes for diagnostic clarity.
                if (!xmlSig.getSignatureValue().validate(ctx)) {
                    throw new InvalidSignatureException(
                            "Signature value does NOT verify with the pinned IdP key "
                            + "— rejected (possible MITM, key rotation, or tampering)");
                }
                for (Object o : xmlSig.getSignedInfo().getReferences()) {
                    Reference r = (Reference) o;
                    if (!r.validate(ctx)) {
                        throw new InvalidSignatureException(
                                "Signature reference digest does NOT match the computed canonicalised digest "
                                + "— content was tampered with after signing");
                    }
                }
                // This is reached only when validate() failed but neither sub-check reproduced the
                // failure.
                throw new InvalidSignatureException("Signature validation failed (unknown sub-step)");
            }
        } catch (MarshalException e) {
            throw new InvalidSignatureException("Signature could not be unmarshalled: " + e.getMessage(), e);
        } catch (XMLSignatureException e) {
            throw new InvalidSignatureException("Signature validation threw: " + e.getMessage(), e);
        }

        // 4. Sanity check: reject if the KeyInfo's embedded cert (if
        // present) differs from the operator-pinned one, even though
        // the signature verifies against our key.
        verifyEmbeddedKeyMatchesPinned(signature);
        return assertion;
    }

    /**
     * Locate the {@code <ds:Signature>} only when it's a direct
     * child of the Assertion. NOT recursive; callers trying to
     * hide a valid signature on a nested element get refused.
     */
    private static Element findDirectSignatureChild(Element assertion) {
        NodeList kids = assertion.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            // Only the first direct-child Signature is returned. Namespace and local name must
            // both match, so the prefix does not matter.
            if (n instanceof Element el
                    && "http://www.w3.org/2000/09/xmldsig#".equals(el.getNamespaceURI())
                    && "Signature".equals(el.getLocalName())) {
                return el;
            }
        }
        return null;
    }

    /**
     * Enforce the algorithm whitelist + Reference@URI invariants.
     *
     * <p>We dive explicitly into SignedInfo here so that a refused
     * shape fails fast with a descriptive message before the stdlib
     * does any digest work.</p>
     */
    private static void validateAlgorithmsAndReference(Element signature, String assertionId) {
        Element signedInfo = SamlXml.firstChildNs(signature,
                "http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
        if (signedInfo == null) {
            throw new InvalidSignatureException("Signature missing SignedInfo");
        }
        Element sigMethod = SamlXml.firstChildNs(signedInfo,
                "http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
        if (sigMethod == null) {
            throw new InvalidSignatureException("SignedInfo missing SignatureMethod");
        }
        String sigAlg = sigMethod.getAttribute("Algorithm");
        if (!SamlConstants.ACCEPTED_SIGNATURE_ALGS.contains(sigAlg)) {
            throw new InvalidSignatureException(
                    "Refused signature algorithm: " + sigAlg
                    + " — Pulse accepts RSA-SHA256/384/512 + ECDSA-SHA256/384/512 only.");
        }

        NodeList refs = signedInfo.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "Reference");
        // The search covers all descendants of SignedInfo. Zero references, or more than one, are
        // refused, so the single Reference checked here is the only one the validator sees.
        if (refs.getLength() != 1) {
            throw new InvalidSignatureException(
                    "Signature must carry exactly one Reference, got " + refs.getLength());
        }
        Element ref = (Element) refs.item(0);
        String refUri = ref.getAttribute("URI");
        // An absent URI reads as an empty string and lands here, so a signature over the whole
        // document is refused.
        if (refUri == null || refUri.isBlank()) {
            throw new InvalidSignatureException(
                    "Signature Reference URI must target the Assertion ID; got empty");
        }
        if (!refUri.startsWith("#")) {
            throw new InvalidSignatureException(
                    "Signature Reference URI must be an in-document fragment; external URIs are refused "
                    + "(no legitimate SAML use case). Got: " + refUri);
        }
        // Example: URI "#_a1" gives "_a1", which must equal the Assertion ID exactly. A bare "#"
        // gives "", which never equals a non-blank ID.
        String targetId = refUri.substring(1);
        if (!assertionId.equals(targetId)) {
            throw new InvalidSignatureException(
                    "Signature Reference URI '#" + targetId + "' does NOT match the Assertion ID '" + assertionId
                    + "' — XML signature wrapping suspected");
        }

        Element digestMethod = SamlXml.firstChildNs(ref,
                "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
        if (digestMethod == null) {
            throw new InvalidSignatureException("Reference missing DigestMethod");
        }
        String digestAlg = digestMethod.getAttribute("Algorithm");
        if (!SamlConstants.ACCEPTED_DIGEST_ALGS.contains(digestAlg)) {
            throw new InvalidSignatureException(
                    "Refused digest algorithm: " + digestAlg
                    + " — Pulse accepts SHA-256/384/512 only.");
        }
    }

    /**
     * If the Signature carries an embedded X509Certificate, it
     * MUST carry the same public key as the operator-pinned cert.
     * Mismatch = refuse.
     */
    private void verifyEmbeddedKeyMatchesPinned(Element signature) {
        Element keyInfo = SamlXml.firstChildNs(signature,
                "http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
        if (keyInfo == null) return;
        NodeList certs = keyInfo.getElementsByTagNameNS(
                "http://www.w3.org/2000/09/xmldsig#", "X509Certificate");
        // Only the first X509Certificate is compared. With no KeyInfo or no certificate, this
        // check passes.
        if (certs.getLength() == 0) return;
        String b64 = certs.item(0).getTextContent().replaceAll("\\s+", "");
        try {
            byte[] der = Base64.getDecoder().decode(b64);
            X509Certificate embedded = (X509Certificate) CertificateFactory
                    .getInstance("X.509")
                    .generateCertificate(
                            new ByteArrayInputStream(der));
            // Public keys are compared, not whole certificates, so a re-issued certificate with
            // the same key passes.
            if (!embedded.getPublicKey().equals(trustedKey)) {
                throw new InvalidSignatureException(
                        "Signature carries a KeyInfo X509Certificate whose public key does NOT match "
                        + "the pinned IdP certificate — refusing.");
            }
        } catch (InvalidSignatureException re) {
            // Rethrown as is, so the mismatch message is not rewrapped as a parse error by the
            // catch below.
            throw re;
        } catch (Exception e) {
            throw new InvalidSignatureException(
                    "Could not parse embedded X509 cert: " + e.getMessage(), e);
        }
    }

    /** Whether the given KeyValue carries the pinned key; {@code false} if it can't be read. */
    public boolean keyInfoMatches(KeyValue keyValue) {
        try {
            // A null keyValue or an unreadable key gives false instead of throwing.
            return trustedKey.equals(keyValue.getPublicKey());
        } catch (Exception e) {
            return false;
        }
    }

    /** Reason a signature was refused. */
    public static final class InvalidSignatureException extends RuntimeException {
        public InvalidSignatureException(String message) { super(message); }
        public InvalidSignatureException(String message, Throwable cause) { super(message, cause); }
    }
}
