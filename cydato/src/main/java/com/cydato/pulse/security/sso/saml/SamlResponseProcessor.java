package com.cydato.pulse.security.sso.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * High-level facade over {@link SamlSignatureVerifier} + the standard
 * {@code saml2-core-2.0-os} §4 semantic checks that a signature
 * wrapper alone doesn't catch. Takes the decoded {@code <samlp:Response>}
 * XML and returns a compact {@link Verified} bag.
 *
 * <p><b>Checks performed:</b></p>
 * <ol>
 *   <li>Top-level {@code <samlp:Status>} = Success.</li>
 *   <li>Exactly ONE {@code <saml:Assertion>} in the Response,
 *       as a direct child (multi-assertion XSW wrappers are
 *       refused outright).</li>
 *   <li>Assertion signature verifies against the IdP x509 cert
 *       (delegated to {@link SamlSignatureVerifier}).</li>
 *   <li>Assertion {@code Issuer} matches the operator-pinned
 *       IdP entity id.</li>
 *   <li>Assertion {@code Conditions/@NotBefore}, if present, is
 *       in the past (with leeway, {@code PT1M} by default).</li>
 *   <li>Assertion {@code Conditions/@NotOnOrAfter}, if present,
 *       is still in the future (with leeway).</li>
 *   <li>{@code Conditions/AudienceRestriction}, if present, contains
 *       this SP's entity id.</li>
 *   <li>Subject has a {@code SubjectConfirmation} whose {@code @Method} is
 *       {@code urn:oasis:names:tc:SAML:2.0:cm:bearer}.</li>
 *   <li>{@code SubjectConfirmationData/@Recipient}, if present, matches
 *       this SP's ACS URL.</li>
 *   <li>{@code SubjectConfirmationData/@InResponseTo} matches
 *       the {@code requestId} the caller expected (when one is given).
 *       This is the correlation step that prevents stale
 *       {@code AuthnRequest} replay.</li>
 *   <li>{@code SubjectConfirmationData/@NotOnOrAfter} still in
 *       the future; required when no request id is expected and
 *       {@code Conditions/@NotOnOrAfter} is absent.</li>
 * </ol>
 *
 * <p>The class is <b>stateless</b> — callers supply the trusted
 * IdP cert and the SP id/ACS at construction time.</p>
 */
public final class SamlResponseProcessor {

    /** Default clock leeway for NotBefore / NotOnOrAfter checks. */
    private static final Duration DEFAULT_LEEWAY = Duration.ofSeconds(60);

    private final SamlSignatureVerifier signatureVerifier;
    private final Clock clock;
    private final Duration leeway;
    private final String expectedIssuer;
    private final String expectedAudience;
    private final String expectedAcsUrl;

    /**
     * Output of {@link #verify(byte[], String)}.
     */
    public record Verified(
            String nameId,
            Map<String, List<String>> attributes,
            String issuer,
            Instant authnInstant
    ) {
        /** All values of an attribute, or a list holding only {@code fallback} (empty if null). */
        public List<String> getAttribute(String name, String fallback) {
            // A present attribute with no usable values returns its empty list, not the fallback.
            return attributes.getOrDefault(name, fallback == null ? List.of() : List.of(fallback));
        }

        /** First value for a single-valued attribute, or {@code null}. */
        public String firstAttribute(String name) {
            List<String> values = attributes.get(name);
            // Returns null both for a missing attribute and for one whose values were all blank.
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * @param trustedIdpCert the IdP's X.509 signing cert.
     * @param expectedIssuer the operator-pinned IdP entity id (must
     *                       match Assertion Issuer exactly).
     * @param expectedAudience our SP entity id (checked against
     *                         AudienceRestriction).
     * @param expectedAcsUrl this SP's ACS URL (checked against
     *                       SubjectConfirmationData@Recipient).
     */
    public SamlResponseProcessor(X509Certificate trustedIdpCert,
                                  String expectedIssuer,
                                  String expectedAudience,
                                  String expectedAcsUrl) {
        this(trustedIdpCert, expectedIssuer, expectedAudience, expectedAcsUrl, Clock.systemUTC(), DEFAULT_LEEWAY);
    }

    public SamlResponseProcessor(X509Certificate trustedIdpCert,
                                  String expectedIssuer,
                                  String expectedAudience,
                                  String expectedAcsUrl,
                                  Clock clock,
                                  Duration leeway) {
        // The verifier is built first, so a null certificate fails before the string arguments are
        // checked.
        this.signatureVerifier = new SamlSignatureVerifier(trustedIdpCert);
        this.expectedIssuer = Objects.requireNonNull(expectedIssuer, "expectedIssuer");
        this.expectedAudience = Objects.requireNonNull(expectedAudience, "expectedAudience");
        this.expectedAcsUrl = Objects.requireNonNull(expectedAcsUrl, "expectedAcsUrl");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.leeway = Objects.requireNonNull(leeway, "leeway");
    }

    /** Alternative ctor — accepts a pre-parsed PublicKey. */
    SamlResponseProcessor(PublicKey trustedKey,
                          String expectedIssuer,
                          String expectedAudience,
                          String expectedAcsUrl,
                          Clock clock,
                          Duration leeway) {
        this.signatureVerifier = new SamlSignatureVerifier(trustedKey);
        this.expectedIssuer = Objects.requireNonNull(expectedIssuer, "expectedIssuer");
        this.expectedAudience = Objects.requireNonNull(expectedAudience, "expectedAudience");
        this.expectedAcsUrl = Objects.requireNonNull(expectedAcsUrl, "expectedAcsUrl");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.leeway = Objects.requireNonNull(leeway, "leeway");
    }

    /** Factory — parses the IdP cert from PEM. */
    public static SamlResponseProcessor fromPem(String certPem,
                                                 String expectedIssuer,
                                                 String expectedAudience,
                                                 String expectedAcsUrl) throws IOException {
        return new SamlResponseProcessor(parseCert(certPem), expectedIssuer, expectedAudience, expectedAcsUrl);
    }

    /** Parse a PEM-framed X.509 certificate. Accepts bare base64 as fallback. */
    public static X509Certificate parseCert(String pem) throws IOException {
        // Strip PEM armour if present, keep whatever's between the
        // BEGIN/END markers. Bare-base64 inputs pass through.
        String body = pem.replaceAll("-----BEGIN [^-]+-----", "")
                .replaceAll("-----END [^-]+-----", "")
                .replaceAll("\\s+", "");
        try {
            byte[] der = Base64.getDecoder().decode(body);
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            // Base64 errors, parse errors and a non-X.509 result are all wrapped in IOException.
            throw new IOException("Could not parse IdP X.509 certificate: " + e.getMessage(), e);
        }
    }

    /**
     * Validate the decoded SAML Response bytes. Throws on any failure.
     *
     * @param responseXml decoded {@code SAMLResponse} form field.
     * @param expectedInResponseTo the {@code ID} of the prior AuthnRequest,
     *                             or {@code null} to skip the InResponseTo check.
     */
    public Verified verify(byte[] responseXml, String expectedInResponseTo) throws IOException {
        Document doc = SamlXml.parse(responseXml);
        Element root = doc.getDocumentElement();
        // The root must be a namespaced samlp:Response; a Response element in any other namespace,
        // or any other root, is refused before any other check.
        if (!"urn:oasis:names:tc:SAML:2.0:protocol".equals(root.getNamespaceURI())
                || !"Response".equals(root.getLocalName())) {
            throw new InvalidResponseException("Document root is not samlp:Response");
        }

        // 1. Top-level Status.
        Element status = SamlXml.firstChildNs(root, "urn:oasis:names:tc:SAML:2.0:protocol", "Status");
        if (status == null) throw new InvalidResponseException("Response missing Status");
        Element statusCode = SamlXml.firstChildNs(status, "urn:oasis:names:tc:SAML:2.0:protocol", "StatusCode");
        // An absent Value attribute reads as an empty string, so a StatusCode without Value is
        // refused the same way as a non-Success code.
        if (statusCode == null
                || !"urn:oasis:names:tc:SAML:2.0:status:Success".equals(statusCode.getAttribute("Value"))) {
            String code = statusCode == null ? "(none)" : statusCode.getAttribute("Value");
            throw new InvalidResponseException("Response Status not Success: " + code);
        }

        // 2. Exactly one <saml:Assertion> direct child (XSW guard).
        int assertionCount = SamlXml.countNs(root, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
        // Zero and two-or-more are both refused here, before any signature work, so a wrapper
        // carrying a second, unsigned Assertion never reaches the verifier.
        if (assertionCount != 1) {
            throw new InvalidResponseException(
                    "Response must carry exactly one Assertion, got " + assertionCount
                    + " — multiple Assertions are not supported (XSW guard)");
        }
        // Even with a count of one, the assertion is taken only from the direct-child position; a
        // lone Assertion found anywhere else is refused.
        Element assertion = SamlXml.firstChildNs(root, "urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
        if (assertion == null) {
            throw new InvalidResponseException(
                    "Assertion must be a direct child of Response (refusing nested); possible signature wrapping");
        }
        // This runs before signature verification because the validator resolves the Reference URI
        // "#<ID>" by looking up an element by its ID attribute.
        SamlXml.registerIdAttribute(assertion, "ID");

        // 3. Signature verification — delegates to SamlSignatureVerifier.
        Element verified = signatureVerifier.verify(assertion);

        // 4. Assertion Issuer pin.
        Element issuerEl = SamlXml.firstChildNs(verified, "urn:oasis:names:tc:SAML:2.0:assertion", "Issuer");
        if (issuerEl == null) throw new InvalidResponseException("Assertion missing Issuer");
        // Surrounding whitespace is trimmed; the comparison is otherwise exact and case-sensitive.
        String issuer = issuerEl.getTextContent().trim();
        if (!expectedIssuer.equals(issuer)) {
            throw new InvalidResponseException(
                    "Assertion Issuer '" + issuer + "' does not match operator-pinned '" + expectedIssuer + "'");
        }

        // 5. Conditions.
        Instant now = clock.instant();
        Element conditions = SamlXml.firstChildNs(verified, "urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
        // Conditions is optional; when it is absent, no NotBefore, NotOnOrAfter or audience check
        // applies.
        if (conditions != null) {
            checkNotBefore(conditions.getAttribute("NotBefore"), "Conditions");
            checkNotOnOrAfter(conditions.getAttribute("NotOnOrAfter"), "Conditions");
            checkAudience(conditions);
        }

        // 6. Subject.
        Element subject = SamlXml.firstChildNs(verified, "urn:oasis:names:tc:SAML:2.0:assertion", "Subject");
        if (subject == null) throw new InvalidResponseException("Assertion missing Subject");
        // Read before the confirmation check, so a Subject without a NameID fails first.
        String nameId = readNameId(subject);
        checkSubjectConfirmation(subject, expectedInResponseTo, now,
                conditions != null && !conditions.getAttribute("NotOnOrAfter").isBlank());

        // 7. AuthnStatement — optional.
        Instant authnInstant = readAuthnInstant(verified);

        // 8. Attributes.
        Map<String, List<String>> attrs = readAttributes(verified);

        return new Verified(nameId, attrs, issuer, authnInstant);
    }

    // ── Conditions / Subject checks ────────────────────────────────

    private void checkNotBefore(String raw, String contextLabel) {
        // DOM returns an empty string for an absent attribute, so a missing NotBefore is skipped.
        if (raw == null || raw.isBlank()) return;
        Instant t = parseInstant(raw, contextLabel + "/NotBefore");
        // Leeway widens acceptance. With PT1M, a NotBefore of 12:00:30 is still accepted at
        // 12:00:00, because 11:59:30 is not after the current time.
        if (t.minus(leeway).isAfter(clock.instant())) {
            throw new InvalidResponseException(contextLabel + " NotBefore " + raw + " is in the future");
        }
    }

    private void checkNotOnOrAfter(String raw, String contextLabel) {
        if (raw == null || raw.isBlank()) return;
        Instant t = parseInstant(raw, contextLabel + "/NotOnOrAfter");
        // The bound is exclusive. With PT1M, a NotOnOrAfter of 12:00:00 passes at 12:00:59 and is
        // refused from 12:01:00.
        if (!clock.instant().minus(leeway).isBefore(t)) {
            throw new InvalidResponseException(contextLabel + " NotOnOrAfter " + raw + " has elapsed");
        }
    }

    private void checkAudience(Element conditions) {
        // This is a descendant search, so restrictions nested anywhere under Conditions count.
        NodeList ars = conditions.getElementsByTagNameNS(
                "urn:oasis:names:tc:SAML:2.0:assertion", "AudienceRestriction");
        if (ars.getLength() == 0) return; // No AudienceRestriction — accept.

        // The assertion is accepted if *any* audience in any
        // AudienceRestriction matches our entity id.
        for (int i = 0; i < ars.getLength(); i++) {
            Element ar = (Element) ars.item(i);
            NodeList auds = ar.getElementsByTagNameNS(
                    "urn:oasis:names:tc:SAML:2.0:assertion", "Audience");
            for (int j = 0; j < auds.getLength(); j++) {
                String value = auds.item(j).getTextContent().trim();
                // A single exact, trimmed match in any restriction accepts. A restriction that
                // lists only other audiences is refused.
                if (expectedAudience.equals(value)) {
                    return;
                }
            }
        }
        throw new InvalidResponseException(
                "AudienceRestriction does not include this SP entity '" + expectedAudience + "'");
    }

    private String readNameId(Element subject) {
        Element nameId = SamlXml.firstChildNs(subject, "urn:oasis:names:tc:SAML:2.0:assertion", "NameID");
        // Blankness is tested on the raw text, and the trimmed text is returned, so a NameID of
        // whitespace only is refused.
        if (nameId == null || nameId.getTextContent().isBlank()) {
            throw new InvalidResponseException("Subject missing NameID");
        }
        return nameId.getTextContent().trim();
    }

    /**
     * Confirmations whose Method is not bearer, and bearer confirmations without
     * SubjectConfirmationData, are skipped. If none remain, the assertion is refused.
     */
    private void checkSubjectConfirmation(Element subject, String expectedInResponseTo, Instant now,
                                          boolean conditionsExpire) {
        NodeList confirms = subject.getElementsByTagNameNS(
                "urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmation");
        for (int i = 0; i < confirms.getLength(); i++) {
            Element sc = (Element) confirms.item(i);
            String method = sc.getAttribute("Method");
            if (!"urn:oasis:names:tc:SAML:2.0:cm:bearer".equals(method)) continue;
            Element data = SamlXml.firstChildNs(sc, "urn:oasis:names:tc:SAML:2.0:assertion", "SubjectConfirmationData");
            if (data == null) continue;

            // Recipient check — SP-correlation.
            String recipient = data.getAttribute("Recipient");
            // An absent Recipient reads as an empty string and is accepted; any non-blank value
            // must equal the ACS URL exactly.
            if (recipient != null && !recipient.isBlank() && !expectedAcsUrl.equals(recipient)) {
                throw new InvalidResponseException(
                        "SubjectConfirmationData Recipient '" + recipient
                        + "' does not match this SP's ACS '" + expectedAcsUrl + "'");
            }

            // InResponseTo — must equal the AuthnRequest id we issued.
            String inResponseTo = data.getAttribute("InResponseTo");
            // When an id is expected, an absent InResponseTo reads as an empty string and never
            // matches. A null expected id skips this check entirely.
            if (expectedInResponseTo != null && !expectedInResponseTo.equals(inResponseTo)) {
                throw new InvalidResponseException(
                        "SubjectConfirmationData InResponseTo '" + inResponseTo
                        + "' does not match outstanding request id '" + expectedInResponseTo + "' — possible replay");
            }

            // NotOnOrAfter — still in the future.
            String notOnOrAfter = data.getAttribute("NotOnOrAfter");
            // Without a request id to spend, the assertion must expire here or in Conditions.
            if (expectedInResponseTo == null && !conditionsExpire
                    && (notOnOrAfter == null || notOnOrAfter.isBlank())) {
                throw new InvalidResponseException("SubjectConfirmationData missing NotOnOrAfter");
            }
            if (notOnOrAfter != null && !notOnOrAfter.isBlank()) {
                Instant t = parseInstant(notOnOrAfter, "SubjectConfirmationData/NotOnOrAfter");
                // This uses the same leeway rule as Conditions/NotOnOrAfter, with the instant
                // captured once in verify.
                if (!now.minus(leeway).isBefore(t)) {
                    throw new InvalidResponseException(
                            "SubjectConfirmationData NotOnOrAfter " + notOnOrAfter + " has elapsed");
                }
            }
            // Any failure above throws at once. A later bearer confirmation is never tried after
            // the first one that carries data.
            return; // first bearer confirmation with data decides
        }
        throw new InvalidResponseException("No usable bearer SubjectConfirmation in assertion");
    }

    private Instant readAuthnInstant(Element assertion) {
        Element stmt = SamlXml.firstChildNs(assertion, "urn:oasis:names:tc:SAML:2.0:assertion", "AuthnStatement");
        // A missing AuthnStatement or AuthnInstant yields null in Verified, not an error. A
        // present but malformed AuthnInstant still throws.
        if (stmt == null) return null;
        String raw = stmt.getAttribute("AuthnInstant");
        return (raw == null || raw.isBlank()) ? null : parseInstant(raw, "AuthnStatement/AuthnInstant");
    }

    private Map<String, List<String>> readAttributes(Element assertion) {
        // LinkedHashMap keeps attributes in document order.
        Map<String, List<String>> out = new LinkedHashMap<>();
        Element attrStatement = SamlXml.firstChildNs(assertion, "urn:oasis:names:tc:SAML:2.0:assertion", "AttributeStatement");
        if (attrStatement == null) return out;

        NodeList attrs = attrStatement.getElementsByTagNameNS(
                "urn:oasis:names:tc:SAML:2.0:assertion", "Attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            String name = attr.getAttribute("Name");
            // Attributes without a Name are dropped silently.
            if (name == null || name.isBlank()) continue;
            NodeList vals = attr.getElementsByTagNameNS(
                    "urn:oasis:names:tc:SAML:2.0:assertion", "AttributeValue");
            List<String> values = new ArrayList<>();
            for (int j = 0; j < vals.getLength(); j++) {
                String v = vals.item(j).getTextContent();
                // Blank values are dropped and the rest are trimmed, so an attribute may map to an
                // empty list.
                if (v != null && !v.isBlank()) values.add(v.trim());
            }
            // A repeated Name replaces the earlier entry; values are not merged.
            out.put(name, values);
        }
        return out;
    }

    private static Instant parseInstant(String raw, String field) {
        try {
            // This accepts timestamps with an offset, such as "...T10:00:00Z" or "...+02:00". If
            // both parsers fail, the error names the field, and a timestamp without an offset is
            // refused.
            return OffsetDateTime.parse(raw).toInstant();
        } catch (Exception e) {
            try {
                return Instant.parse(raw);
            } catch (Exception ee) {
                throw new InvalidResponseException("Invalid timestamp on " + field + ": " + raw);
            }
        }
    }

    /** Thrown when any structural / semantic check fails. */
    public static final class InvalidResponseException extends RuntimeException {
        public InvalidResponseException(String message) { super(message); }
        public InvalidResponseException(String message, Throwable cause) { super(message, cause); }
    }
}
