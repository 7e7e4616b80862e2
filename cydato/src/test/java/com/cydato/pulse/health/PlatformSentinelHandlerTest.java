package com.cydato.pulse.health;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformSentinelHandlerTest {

    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void selfHealingProbeObservesThePlatformForSignedInCallers() throws Exception {
        JwtService jwt = new JwtService(dir.resolve("jwt.secret"), 15, 7);
        PulseHttpServer server = new PulseHttpServer(0, jwt);
        new PlatformSentinelHandler(PlatformSentinelProvider.load()).registerRoutes(server);
        server.start();
        String base = "http://127.0.0.1:" + server.getPort() + "/api/pulse/cluster/self-healing/";
        String bearer = "Bearer " + jwt.generateAccessToken(new PulseUser("u1", "ann", "h",
                EnumSet.of(PulseUser.PulseRole.VIEWER), "now", true), "org-1", "Org");
        try {
            assertEquals(401, send("GET", base + "activity", null).statusCode());

            HttpResponse<String> observed = send("POST", base + "observe", bearer);
            assertEquals(200, observed.statusCode());
            JsonNode report = new ObjectMapper().readTree(observed.body());
            assertEquals("core-platform-sentinel", report.get("providerName").asText());
            assertTrue(report.at("/report/metrics/heapUsedBytes").asLong() > 0);

            JsonNode activity = new ObjectMapper().readTree(send("GET", base + "activity?history=0", bearer).body());
            assertEquals(1, activity.get("historyCount").asInt());
            assertEquals(405, send("GET", base + "observe", bearer).statusCode());
            assertEquals(404, send("GET", base + "restart", bearer).statusCode());
        } finally {
            server.stop();
        }
    }

    private HttpResponse<String> send(String method, String url, String auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.noBody());
        if (auth != null) b.header("Authorization", auth);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }
}
