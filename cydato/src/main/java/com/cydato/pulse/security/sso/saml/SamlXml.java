package com.cydato.pulse.security.sso.saml;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Hardened DOM helpers for SAML: a namespace-aware parser that refuses
 * DOCTYPEs and external entities (XXE), and direct-child lookups (never
 * recursive, as the signature-wrapping defence requires).
 */
public final class SamlXml {

    private SamlXml() {
    }

    /** Parses {@code xml} with DTDs and external entities disabled. */
    public static Document parse(byte[] xml) throws IOException {
        if (xml == null || xml.length == 0) throw new IOException("empty SAML document");
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            return b.parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("SAML XML could not be parsed: " + e.getMessage(), e);
        }
    }

    /** The first direct child element of {@code parent} with that namespace and local name, or null. */
    public static Element firstChildNs(Element parent, String ns, String localName) {
        if (parent == null) return null;
        NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n instanceof Element el && ns.equals(el.getNamespaceURI()) && localName.equals(el.getLocalName())) {
                return el;
            }
        }
        return null;
    }

    /** How many direct child elements of {@code parent} have that namespace and local name. */
    public static int countNs(Element parent, String ns, String localName) {
        int count = 0;
        NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n instanceof Element el && ns.equals(el.getNamespaceURI()) && localName.equals(el.getLocalName())) {
                count++;
            }
        }
        return count;
    }

    /** Marks {@code attr} of {@code el} as its XML ID so "#id" references resolve to it. */
    public static void registerIdAttribute(Element el, String attr) {
        if (el.hasAttribute(attr)) el.setIdAttribute(attr, true);
    }
}
