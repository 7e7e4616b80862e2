/*
 * Drives account features over HTTP through one booted server that all tests share: two-factor
 * login, user deletion against role grants, workspace owners creating users, row adoption, quota
 * usage and SCIM token licensing. server.ok returns the parsed JSON body of a call, and a fourth
 * argument gives the bearer token, null for none. server.send returns the raw response when a test
 * checks a status code. Because the server is static, users and pipelines created in one test
 * remain for the others, so each test uses its own usernames.
 */
package com.cydato.pulse.security;

import com.cydato.pulse.BootedServer;
import com.cydato.pulse.PulseApplication;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Auth, users, quotas and SCIM tokens through the whole server as {@link PulseApplication#start()}
 * joins it, with the bootstrap admin signed in.
 */
class AccountRoutesTest {

    /**
     * Static, so a single server is started for the whole class.
     */
    @RegisterExtension
    static final BootedServer server = new BootedServer("pulse-accounts");

    /**
     * The step index is the epoch seconds divided by 30; at 95 s, for example, the step is 3. The
     * code is computed from the decoded base32 secret, so the setup and login calls can present a
     * live code.
     */
    private static String totp(String secret) {
        return TotpService.codeAt(TotpService.base32Decode(secret), System.currentTimeMillis() / 1000 / 30);
    }

    @Test
    void partialTwoFactorTokenIsNoCaller() throws Exception {
        String creds = "{\"username\":\"tess\",\"password\":\"correct-horse-9t\"}";
        server.ok("POST", "/api/pulse/users", creds);
        String tess = server.ok("POST", "/api/auth/login", creds, null).path("accessToken").asText();
        // setup returns the secret, and verify-setup with a current code switches two-factor on
        // for this user.
        String secret = server.ok("POST", "/api/auth/2fa/setup", null, tess).path("secret").asText();
        server.ok("POST", "/api/auth/2fa/verify-setup", "{\"secret\":\"" + secret + "\",\"code\":\"" + totp(secret) + "\"}", tess);

        // With two-factor on, the same credentials now yield a partialToken.
        String partial = server.ok("POST", "/api/auth/login", creds, null).path("partialToken").asText();
        // The partial token is not accepted as a caller: whoami and switch-org both answer 401.
        assertEquals(401, server.send("GET", "/api/auth/whoami", null, partial).statusCode());
        assertEquals(401, server.send("POST", "/api/auth/switch-org", "{\"orgId\":\"" + server.orgId() + "\"}", partial).statusCode());
        // validate exchanges the partial token plus a current code for a full access token, which
        // whoami then accepts.
        String full = server.ok("POST", "/api/auth/2fa/validate",
                "{\"partialToken\":\"" + partial + "\",\"code\":\"" + totp(secret) + "\"}", null).path("accessToken").asText();
        assertEquals("tess", server.ok("GET", "/api/auth/whoami", null, full).path("username").asText());
    }

    @Test
    void deletedUserLeavesNoRoleGrantBehind() throws Exception {
        String userId = server.ok("POST", "/api/pulse/users", "{\"username\":\"gone\",\"password\":\"correct-horse-9g\"}")
                .path("userId").asText();
        String rbac = "/api/admin/rbac/orgs/" + server.orgId();
        server.ok("POST", rbac + "/roles", "{\"name\":\"Reviewer\",\"permissions\":[\"quota.read\"]}");
        // Grants the new role to the user just before that user is deleted.
        server.ok("PUT", rbac + "/users/" + userId + "/roles", "{\"roles\":[\"Reviewer\"]}");
        server.ok("DELETE", "/api/pulse/users/" + userId, null);
        // The test expects the role delete to succeed with 204 once its only holder has been
        // deleted.
        assertEquals(204, server.send("DELETE", rbac + "/roles/Reviewer", null, server.token()).statusCode());
    }

    @Test
    void ownerOfAWorkspaceCreatesNoAdmin() throws Exception {
        String creds = "{\"username\":\"ivy\",\"password\":\"correct-horse-9i\"}";
        server.ok("POST", "/api/pulse/users", creds);
        // Logged in with a first token, the user creates a workspace of their own.
        server.ok("POST", "/api/auth/create-org", "{\"name\":\"Ivy's\"}", server.ok("POST", "/api/auth/login", creds, null).path("accessToken").asText());
        // A fresh login after create-org gives the token that is used for the member and admin
        // requests below.
        String ivy = server.ok("POST", "/api/auth/login", creds, null).path("accessToken").asText();
        server.ok("POST", "/api/pulse/users", "{\"username\":\"ivy-member\",\"password\":\"correct-horse-9m\"}", ivy);
        HttpResponse<String> admin = server.send("POST", "/api/pulse/users",
                "{\"username\":\"ivy-admin\",\"password\":\"correct-horse-9a\",\"roles\":[\"admin\"]}", ivy);
        // As the owner, creating a plain member succeeds, but asking for the admin role answers
        // 403; the body is passed as the failure message.
        assertEquals(403, admin.statusCode(), admin.body());
    }

    @Test
    void orgAdoptsTheSentinelStampedRows() throws Exception {
        // adopt-rows answers with counts per table, and the test expects a positive count for
        // pulse_audit_log.
        JsonNode adopted = server.ok("POST", "/api/admin/orgs/" + server.orgId() + "/adopt-rows", null);
        assertTrue(adopted.path("adopted").path("pulse_audit_log").asInt() > 0, adopted.toString());
    }

    @Test
    void quotaUsageCountsThePipelines() throws Exception {
        server.ok("POST", "/api/pulse/pipelines", "{\"name\":\"q1\"}");
        server.ok("POST", "/api/pulse/pipelines", "{\"name\":\"q2\"}");
        JsonNode usage = server.ok("GET", "/api/pulse/admin/quota/usage", null);
        assertEquals("FREE", usage.path("plan").asText());
        assertEquals("PIPELINES", usage.path("dimensions").get(0).path("name").asText());
        // Two pipelines were created just above, and the first dimension reports both as used on
        // the FREE plan.
        assertEquals(2, usage.path("dimensions").get(0).path("used").asInt(), usage.toString());
    }

    @Test
    void scimTokenRoutesStandBehindTheSsoLicence() throws Exception {
        // Issuing a SCIM token without the SSO licence answers 402 with license_required in the
        // body.
        HttpResponse<String> issue = server.send("POST", "/api/admin/sso/scim-tokens", "{\"label\":\"idp\"}", server.token());
        assertEquals(402, issue.statusCode(), issue.body());
        assertTrue(issue.body().contains("license_required"), issue.body());
    }
}
