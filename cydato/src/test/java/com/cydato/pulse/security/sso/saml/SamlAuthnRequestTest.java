/*
 * Builds an AuthnRequest and encodes it for a redirect, then undoes the encoding by hand
 * (URL-decode, Base64-decode, raw inflate) to confirm the XML keeps its ID, its consumer URL and
 * its Issuer. A second test checks that SamlXml.parse refuses a document that declares a DOCTYPE.
 */
package com.cydato.pulse.security.sso.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class SamlAuthnRequestTest {

    @Test
    void redirectCarriesADeflatedRequestTheIdpCanParse() throws Exception {
        String id = SamlAuthnRequest.newRequestId();
        String xml = SamlAuthnRequest.buildXml(id, "https://idp.example/sso", "pulse-sp", "https://pulse/acs");
        // A null third argument leaves SAMLRequest as the only query parameter, which the
        // substring below relies on.
        URI uri = SamlAuthnRequest.redirectUri("https://idp.example/sso", SamlAuthnRequest.encodeForRedirect(xml), null);

        String param = uri.getRawQuery().substring("SAMLRequest=".length());
        // nowrap true inflates raw DEFLATE data with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        inflater.setInput(Base64.getDecoder().decode(URLDecoder.decode(param, StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!inflater.finished()) out.write(buf, 0, inflater.inflate(buf));

        Document doc = SamlXml.parse(out.toByteArray());
        assertEquals(id, doc.getDocumentElement().getAttribute("ID"));
        assertEquals("https://pulse/acs", doc.getDocumentElement().getAttribute("AssertionConsumerServiceURL"));
        // Issuer is found by namespace and local name under the root element, not by prefix.
        assertEquals("pulse-sp", SamlXml.firstChildNs(doc.getDocumentElement(),
                "urn:oasis:names:tc:SAML:2.0:assertion", "Issuer").getTextContent());
    }

    @Test
    void parserRefusesDoctypes() {
        byte[] xxe = ("<?xml version=\"1.0\"?><!DOCTYPE r [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>"
                + "<r>&x;</r>").getBytes(StandardCharsets.UTF_8);
        // parse throws IOException on the DOCTYPE, so the declared external entity is never
        // resolved.
        assertThrows(IOException.class, () -> SamlXml.parse(xxe));
    }
}
