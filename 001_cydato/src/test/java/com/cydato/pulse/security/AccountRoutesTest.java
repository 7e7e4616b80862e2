package com.cydato.pulse.security;

import com.cydato.pulse.PulseApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Auth, users, quotas and SCIM tokens through the whole server as {@link PulseApplication#start()}
 * joins it, with the bootstrap admin signed in.
 */
class AccountRoutesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static PulseApplication app;
    private static int port;
    private static String token;
    private static String orgId;

    @BeforeAll
    static void startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Path dataDir = Files.createTempDirectory("pulse-accounts");
        Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n");
        System.setProperty("pulse.port", String.valueOf(port));
        System.setProperty("pulse.data.dir", dataDir.toString());
        System.setProperty("pulse.headless", "true");
        app = new PulseApplication();
        app.start();

        String creds = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
        assertEquals(201, send("POST", "/api/auth/register", creds, null).statusCode());
        JsonNode login = JSON.readTree(send("POST", "/api/auth/login", creds, null).body());
        token = login.path("accessToken").asText();
        orgId = login.path("activeOrg").path("id").asText();
    }

    @AfterAll
    static void stopServer() {
        if (app != null) app.shutdown();
        System.clearProperty("pulse.port");
        System.clearProperty("pulse.data.dir");
        System.clearProperty("pulse.headless");
    }

    private static HttpResponse<String> send(String method, String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode ok(String method, String path, String body, String bearer) throws Exception {
        HttpResponse<String> r = send(method, path, body, bearer);
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + " -> " + r.statusCode() + " " + r.body());
        return JSON.readTree(r.body());
    }

    private static String totp(String secret) {
        return TotpService.codeAt(TotpService.base32Decode(secret), System.currentTimeMillis() / 1000 / 30);
    }

    @Test
    void partialTwoFactorTokenIsNoCaller() throws Exception {
        String creds = "{\"username\":\"tess\",\"password\":\"correct-horse-9t\"}";
        ok("POST", "/api/pulse/users", creds, token);
        String tess = ok("POST", "/api/auth/login", creds, null).path("accessToken").asText();
        String secret = ok("POST", "/api/auth/2fa/setup", null, tess).path("secret").asText();
        ok("POST", "/api/auth/2fa/verify-setup", "{\"secret\":\"" + secret + "\",\"code\":\"" + totp(secret) + "\"}", tess);

        String partial = ok("POST", "/api/auth/login", creds, null).path("partialToken").asText();
        assertEquals(401, send("GET", "/api/auth/whoami", null, partial).statusCode());
        assertEquals(401, send("POST", "/api/auth/switch-org", "{\"orgId\":\"" + orgId + "\"}", partial).statusCode());
        String full = ok("POST", "/api/auth/2fa/validate",
                "{\"partialToken\":\"" + partial + "\",\"code\":\"" + totp(secret) + "\"}", null).path("accessToken").asText();
        assertEquals("tess", ok("GET", "/api/auth/whoami", null, full).path("username").asText());
    }

    @Test
    void deletedUserLeavesNoRoleGrantBehind() throws Exception {
        String userId = ok("POST", "/api/pulse/users", "{\"username\":\"gone\",\"password\":\"correct-horse-9g\"}", token)
                .path("userId").asText();
        String rbac = "/api/admin/rbac/orgs/" + orgId;
        ok("POST", rbac + "/roles", "{\"name\":\"Reviewer\",\"permissions\":[\"quota.read\"]}", token);
        ok("PUT", rbac + "/users/" + userId + "/roles", "{\"roles\":[\"Reviewer\"]}", token);
        ok("DELETE", "/api/pulse/users/" + userId, null, token);
        assertEquals(204, send("DELETE", rbac + "/roles/Reviewer", null, token).statusCode());
    }

    @Test
    void orgAdoptsTheSentinelStampedRows() throws Exception {
        JsonNode adopted = ok("POST", "/api/admin/orgs/" + orgId + "/adopt-rows", null, token);
        assertTrue(adopted.path("adopted").path("pulse_audit_log").asInt() > 0, adopted.toString());
    }

    @Test
    void quotaUsageCountsThePipelines() throws Exception {
        ok("POST", "/api/pulse/pipelines", "{\"name\":\"q1\"}", token);
        ok("POST", "/api/pulse/pipelines", "{\"name\":\"q2\"}", token);
        JsonNode usage = ok("GET", "/api/pulse/admin/quota/usage", null, token);
        assertEquals("FREE", usage.path("plan").asText());
        assertEquals("PIPELINES", usage.path("dimensions").get(0).path("name").asText());
        assertEquals(2, usage.path("dimensions").get(0).path("used").asInt(), usage.toString());
    }

    @Test
    void scimTokenRoutesStandBehindTheSsoLicence() throws Exception {
        HttpResponse<String> issue = send("POST", "/api/admin/sso/scim-tokens", "{\"label\":\"idp\"}", token);
        assertEquals(402, issue.statusCode(), issue.body());
        assertTrue(issue.body().contains("license_required"), issue.body());
    }
}
