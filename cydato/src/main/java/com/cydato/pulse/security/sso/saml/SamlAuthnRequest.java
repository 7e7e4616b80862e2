package com.cydato.pulse.security.sso.saml;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;
import java.util.zip.Deflater;

/**
 * Builds an SP-initiated SAML 2.0 {@code AuthnRequest} for the HTTP-Redirect
 * binding: XML, then raw DEFLATE, Base64 and URL encoding onto the IdP's SSO URL.
 */
public final class SamlAuthnRequest {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SamlAuthnRequest() {
    }

    /** A fresh request ID (XML NCName: starts with an underscore). */
    public static String newRequestId() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        return "_" + HexFormat.of().formatHex(b);
    }

    /** The AuthnRequest XML. */
    public static String buildXml(String requestId, String destination, String spEntityId, String acsUrl) {
        String issueInstant = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        return "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"" + xmlEscape(requestId) + "\" Version=\"2.0\""
                + " IssueInstant=\"" + issueInstant + "\""
                + " Destination=\"" + xmlEscape(destination) + "\""
                + " AssertionConsumerServiceURL=\"" + xmlEscape(acsUrl) + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\">"
                + "<saml:Issuer>" + xmlEscape(spEntityId) + "</saml:Issuer>"
                + "<samlp:NameIDPolicy Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\""
                + " AllowCreate=\"true\"/>"
                + "</samlp:AuthnRequest>";
    }

    /** Raw DEFLATE then Base64, as the Redirect binding requires (not yet URL-encoded). */
    public static String encodeForRedirect(String xml) {
        Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The IdP SSO URL with SAMLRequest (and RelayState when non-null) appended. */
    public static URI redirectUri(String idpSsoUrl, String encodedRequest, String relayState) {
        StringBuilder sb = new StringBuilder(idpSsoUrl);
        sb.append(idpSsoUrl.contains("?") ? '&' : '?');
        sb.append("SAMLRequest=").append(URLEncoder.encode(encodedRequest, StandardCharsets.UTF_8));
        if (relayState != null) {
            sb.append("&RelayState=").append(URLEncoder.encode(relayState, StandardCharsets.UTF_8));
        }
        return URI.create(sb.toString());
    }

    private static String xmlEscape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
