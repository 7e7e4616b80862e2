/*
 * Serves the service-provider side of SAML single sign-on over three routes: a login route, an
 * assertion consumer route that accepts the posted response, and a metadata route. The login route
 * builds an AuthnRequest and records the new request id, together with the org and return path, in
 * the state store before redirecting the browser to the org's identity provider. The consumer
 * route reads InResponseTo from the posted XML and looks up the state entry under it. It then
 * reloads the org's config, verifies the response, provisions the user, issues a session token as
 * a cookie and redirects to the saved path. A successful login therefore needs a login call first.
 * Both flow routes pass the optional license gate before anything else, and each flow failure is
 * written to the audit store before the error reply.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.license.FeatureGate;
import com.cydato.pulse.persistence.stores.AuditStore;
import com.cydato.pulse.persistence.stores.OrganizationStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.security.sso.IdpConfig;
import com.cydato.pulse.security.sso.IdpConfigStore;
import com.cydato.pulse.security.sso.oidc.JitProvisioningService;
import com.cydato.pulse.security.sso.saml.SamlAuthnRequest;
import com.cydato.pulse.security.sso.saml.SamlResponseProcessor;
import com.cydato.pulse.security.sso.saml.SamlSignatureVerifier;
import com.cydato.pulse.security.sso.saml.SamlStateStore;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>SP-side SAML 2.0 SSO handler.</b> Three endpoints under
 * {@code /api/auth/sso/saml/*}:
 *
 * <ul>
 *   <li>{@code GET /api/auth/sso/saml/login?org={orgId}&returnTo={path}} —
 *       generates a fresh AuthnRequest, registers it in the
 *       {@link SamlStateStore}, and 302-redirects the browser to the
 *       IdP's SSO URL.</li>
 *   <li>{@code POST /api/auth/sso/saml/acs} — Assertion Consumer Service:
 *       IdP POSTs the SAMLResponse form field, we pop the InResponseTo
 *       state entry, verify the response, extract attributes,
 *       JIT-provision the user, and drop a session cookie.</li>
 *   <li>{@code GET /api/auth/sso/saml/metadata} — minimal SP metadata XML
 *       that admins hand to their IdP.</li>
 * </ul>
 */
public final class SamlAuthHandler {

    private static final Logger log = LoggerFactory.getLogger(SamlAuthHandler.class);

    private static final String LOGIN_PATH = "/api/auth/sso/saml/login";
    private static final String ACS_PATH = "/api/auth/sso/saml/acs";
    private static final String METADATA_PATH = "/api/auth/sso/saml/metadata";

    private final IdpConfigStore configs;
    private final SamlStateStore states;
    private final JitProvisioningService jit;
    private final JwtService jwt;
    private final OrganizationStore orgs;
    private final AuditStore audit;
    /**
     * Used in the AuthnRequest and the metadata XML, and passed to the response processor
     * alongside the IdP certificate and entity id.
     */
    private final String spEntityId;
    private final String acsUrl;
    /**
     * Volatile because setFeatureGate can set it after construction while request threads read it;
     * null means no license check is made.
     */
    private volatile FeatureGate featureGate;

    public SamlAuthHandler(IdpConfigStore configs,
                           SamlStateStore states,
                           JitProvisioningService jit,
                           JwtService jwt,
                           OrganizationStore orgs,
                           AuditStore audit,
                           String spEntityId,
                           String acsUrl) {
        this.configs = Objects.requireNonNull(configs, "configs");
        this.states = Objects.requireNonNull(states, "states");
        this.jit = Objects.requireNonNull(jit, "jit");
        this.jwt = Objects.requireNonNull(jwt, "jwt");
        this.orgs = Objects.requireNonNull(orgs, "orgs");
        this.audit = Objects.requireNonNull(audit, "audit");
        this.spEntityId = Objects.requireNonNull(spEntityId, "spEntityId");
        this.acsUrl = Objects.requireNonNull(acsUrl, "acsUrl");
    }

    /** Optional — wires the SAML SSO license gate. Without it, no license check is made. */
    public void setFeatureGate(FeatureGate featureGate) {
        this.featureGate = featureGate;
    }

    /** Register the three routes on {@code server}. */
    public void registerRoutes(PulseHttpServer server) {
        server.addRoute(LOGIN_PATH, this::handleLogin);
        server.addRoute(ACS_PATH, this::handleAcs);
        server.addRoute(METADATA_PATH, this::handleMetadata);
    }

    /**
     * Returns true when the request may go on. When the gate throws, it records an audit entry,
     * writes a 402 JSON reply naming the feature and the required tier, and returns false, so the
     * caller must return without writing to the exchange again.
     */
    private boolean enforceLicenseGate(HttpExchange exchange, String stage) throws IOException {
        // Read the field once so the null check and the requireSso call use the same gate.
        FeatureGate gate = featureGate;
        if (gate == null) return true;
        try {
            gate.requireSso();
            return true;
        } catch (FeatureGate.FeatureLockedException e) {
            audit.record(null, "SSO_LOGIN_FAILED", "saml:" + stage, false,
                    "reason=license_required feature=" + e.feature().name());
            Map<String, Object> payload = new java.util.LinkedHashMap<>();
            payload.put("error", "license_required");
            payload.put("feature", e.feature().name());
            payload.put("required_tier", "ENTERPRISE");
            payload.put("upgrade_url", "https://pricing-portal.example/pricing?feature=" + e.feature().name());
            payload.put("message", e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 402, payload);
            return false;
        }
    }

    // ── /login ────────────────────────────────────────────────────────────────

    private void handleLogin(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // The license check runs before parameters are parsed, so an unlicensed install answers
        // 402 even to a malformed login request.
        if (!enforceLicenseGate(exchange, "saml_login_begin")) return;
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String orgId = params.get("org");
        // A missing returnTo becomes "/"; a present but empty value also passes isSafeReturnTo and
        // is stored as is.
        String returnTo = params.getOrDefault("returnTo", "/");
        if (orgId == null || orgId.isBlank()) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing required parameter: org"));
            return;
        }
        if (!isSafeReturnTo(returnTo)) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "returnTo must be a relative path beginning with '/'"));
            return;
        }

        // A config counts only if one exists for this org id, is enabled and uses the SAML
        // protocol; any miss gives 404.
        Optional<IdpConfig> idpOpt = configs.findById(orgId)
                .filter(IdpConfig::enabled)
                .filter(c -> c.protocol() == IdpConfig.Protocol.SAML);
        if (idpOpt.isEmpty()) {
            audit.record(null, "SAML_LOGIN_FAILED", "org:" + orgId, false,
                    "stage=begin reason=no_saml_config");
            PulseHttpServer.sendJsonResponse(exchange, 404,
                    Map.of("error", "No enabled SAML configuration for org " + orgId));
            return;
        }
        IdpConfig idp = idpOpt.get();

        // A blank SSO URL is a configuration problem rather than bad client input, so it is
        // answered with 500.
        if (idp.samlSsoUrl() == null || idp.samlSsoUrl().isBlank()) {
            audit.record(null, "SAML_LOGIN_FAILED", "org:" + orgId, false,
                    "stage=begin reason=missing_sso_url");
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "SAML config has no SSO URL"));
            return;
        }

        // This id is the key that ties this login to the later ACS call through the state store.
        String requestId = SamlAuthnRequest.newRequestId();
        String xml = SamlAuthnRequest.buildXml(
                requestId, idp.samlSsoUrl(), spEntityId, acsUrl);
        String encoded = SamlAuthnRequest.encodeForRedirect(xml);
        // No RelayState is sent; the return path stays on the server in the state store under the
        // request id.
        java.net.URI redirect = SamlAuthnRequest.redirectUri(
                idp.samlSsoUrl(), encoded, /* relayState */ null);

        // Stored before the redirect is sent, so the entry exists by the time the identity
        // provider can post back.
        states.put(requestId, orgId, returnTo);

        exchange.getResponseHeaders().set("Location", redirect.toString());
        // A length of -1 sends the 302 with no response body.
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
        audit.record(null, "SAML_LOGIN_BEGIN", "org:" + orgId, true,
                "request_id=" + requestId);
    }

    // ── /acs ──────────────────────────────────────────────────────────────────

    private void handleAcs(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        if (!enforceLicenseGate(exchange, "saml_acs")) return;
        Map<String, String> form;
        try {
            // A read failure on the body becomes 400 carrying the exception message.
            form = readFormBody(exchange);
        } catch (IOException e) {
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Could not read form body: " + e.getMessage()));
            return;
        }
        String samlResponse = form.get("SAMLResponse");
        if (samlResponse == null || samlResponse.isBlank()) {
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=missing_SAMLResponse");
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Missing SAMLResponse"));
            return;
        }
        byte[] xml;
        try {
            // The MIME decoder skips line breaks, so wrapped Base64 text decodes. Input it still
            // cannot decode is answered as bad_base64.
            xml = Base64.getMimeDecoder().decode(samlResponse);
        } catch (IllegalArgumentException e) {
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=bad_base64");
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "SAMLResponse is not valid base64"));
            return;
        }

        // Step 1 — pop the InResponseTo state entry. We have to peek at the
        // XML to know which one; the value is also handed to the
        // SamlResponseProcessor below. A plain string scan is fine for this —
        // we never trust the value, just use it as a key.
        String inResponseTo = peekInResponseTo(xml);
        if (inResponseTo == null) {
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=missing_InResponseTo");
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "SAML response missing InResponseTo"));
            return;
        }
        // An empty result, whether the id was never issued or is no longer held, ends the flow
        // with 400 before any signature work is done.
        Optional<SamlStateStore.Entry> stateOpt = states.consume(inResponseTo);
        if (stateOpt.isEmpty()) {
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=unknown_or_expired_state");
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "Unknown or expired InResponseTo — possible replay"));
            return;
        }
        SamlStateStore.Entry state = stateOpt.get();

        // The org comes from the stored state, not from the posted XML, and its config is checked
        // again because it may have been disabled or switched away from SAML since the login step.
        Optional<IdpConfig> idpOpt = configs.findById(state.orgId())
                .filter(IdpConfig::enabled)
                .filter(c -> c.protocol() == IdpConfig.Protocol.SAML);
        if (idpOpt.isEmpty()) {
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=idp_config_gone_mid_flow");
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "SAML config for org disappeared mid-flow"));
            return;
        }
        IdpConfig idp = idpOpt.get();

        SamlResponseProcessor.Verified verified;
        try {
            // The expected issuer is the config's SAML entity id, or its issuer URL when the
            // entity id is null.
            SamlResponseProcessor proc = SamlResponseProcessor.fromPem(
                    idp.samlIdpCertPem(),
                    idp.samlEntityId() == null ? idp.issuerUrl() : idp.samlEntityId(),
                    spEntityId, acsUrl);
            verified = proc.verify(xml, inResponseTo);
        } catch (SamlSignatureVerifier.InvalidSignatureException
                 | SamlResponseProcessor.InvalidResponseException e) {
            log.warn("SAML response rejected: {}", e.getMessage());
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=" + e.getMessage());
            PulseHttpServer.sendJsonResponse(exchange, 400,
                    Map.of("error", "SAML response rejected: " + e.getMessage()));
            return;
        } catch (Exception e) {
            log.error("SAML callback unexpected failure", e);
            audit.record(null, "SAML_LOGIN_FAILED", "acs", false,
                    "reason=internal");
            PulseHttpServer.sendJsonResponse(exchange, 500,
                    Map.of("error", "Internal SAML error"));
            return;
        }

        // Extract claims: email/name/groups via the IdpConfig's claim names.
        String email = verified.firstAttribute(idp.emailClaim());
        if (email == null || email.isBlank()) {
            // Fall back to the NameID when no email attribute is present.
            email = verified.nameId();
        }
        String displayName = verified.firstAttribute(idp.nameClaim());
        // A missing groups attribute yields an empty list rather than null.
        List<String> groups = verified.attributes()
                .getOrDefault(idp.groupsClaim(), List.of());

        // The config's role mapping JSON is handed to provisioning along with the extracted
        // claims.
        PulseUser user = jit.provision(state.orgId(), email, displayName, groups,
                idp.roleMappingJson());

        // orgName is null when no org record exists; the token is still issued.
        String orgName = orgs.findById(state.orgId()).map(o -> o.name()).orElse(null);
        String token = jwt.generateAccessToken(user, state.orgId(), orgName);
        // Max-Age=86400 keeps the cookie for one day; HttpOnly hides it from scripts, Secure
        // limits it to HTTPS, and SameSite=Lax still sends it on the top-level redirect that
        // follows.
        String cookie = "pulse_session=" + token
                + "; Path=/; HttpOnly; Secure; SameSite=Lax; Max-Age=86400";
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
        // The return path saved at login becomes the redirect target, with "/" when none was
        // stored.
        exchange.getResponseHeaders().set("Location",
                state.relayState() == null ? "/" : state.relayState());
        // 303 makes the browser follow with a GET instead of re-posting the SAML form.
        exchange.sendResponseHeaders(303, -1);
        exchange.close();
        audit.record(user.id(), "SAML_LOGIN_SUCCESS", "org:" + state.orgId(), true,
                "user:" + user.username());
    }

    // ── /metadata ─────────────────────────────────────────────────────────────

    private void handleMetadata(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            PulseHttpServer.sendJsonResponse(exchange, 405, Map.of("error", "Method not allowed"));
            return;
        }
        // Minimal SP metadata for the IdP to import. No KeyDescriptor is
        // included because AuthnRequests are not signed — the IdP just needs
        // to know our entity id and ACS URL.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " entityID=\"" + xmlEscape(spEntityId) + "\">"
                + "<md:SPSSODescriptor AuthnRequestsSigned=\"false\" "
                + "WantAssertionsSigned=\"true\" "
                + "protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress</md:NameIDFormat>"
                + "<md:AssertionConsumerService "
                + "Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" "
                + "Location=\"" + xmlEscape(acsUrl) + "\" "
                + "index=\"0\" isDefault=\"true\"/>"
                + "</md:SPSSODescriptor>"
                + "</md:EntityDescriptor>";
        // Content-Length is taken from the UTF-8 bytes, not the string length, so non-ASCII entity
        // ids or URLs still give the right length.
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Pulls the first InResponseTo attribute value out of the raw response XML. */
    private static String peekInResponseTo(byte[] xml) {
        // Finds the first occurrence of the name, the next '=', then takes the text between the
        // next two double quotes; e.g. InResponseTo="_r1" gives _r1. Each missing delimiter
        // returns null, which the caller answers with 400.
        String s = new String(xml, StandardCharsets.UTF_8);
        int idx = s.indexOf("InResponseTo");
        if (idx < 0) return null;
        int eq = s.indexOf('=', idx);
        if (eq < 0) return null;
        int q1 = s.indexOf('"', eq);
        if (q1 < 0) return null;
        int q2 = s.indexOf('"', q1 + 1);
        if (q2 < 0) return null;
        return s.substring(q1 + 1, q2);
    }

    /**
     * Decodes a form-encoded body as UTF-8: pairs with no '=' or an empty name are dropped, and a
     * repeated key keeps its last value. URLDecoder turns '+' into a space, so a Base64 value
     * arrives intact only if its '+' signs were sent as %2B.
     */
    private static Map<String, String> readFormBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] raw = in.readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            Map<String, String> out = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                    String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                    out.put(k, v);
                }
            }
            return out;
        }
    }

    /**
     * Same splitting rules as readFormBody, applied to the raw query; null or empty gives an empty
     * map. E.g. "org=a%20b&x&returnTo=/d" gives org="a b" and returnTo="/d", and "x" is dropped.
     */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                out.put(k, v);
            }
        }
        return out;
    }

    static boolean isSafeReturnTo(String s) {
        if (s == null || s.isEmpty()) return true;
        if (!s.startsWith("/")) return false;
        if (s.startsWith("//")) return false;
        if (s.contains("\\")) return false;
        if (s.indexOf('\t') >= 0 || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) return false;
        return true;
    }

    /**
     * Escapes the four characters that matter inside a double-quoted attribute; '&' is replaced
     * first so the entities added afterwards are not escaped a second time. Null becomes an empty
     * string.
     */
    private static String xmlEscape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
