/*
 * Serves the playbooks loaded from the classpath through the credentials routes on a real server,
 * and checks listing and detail over HTTP. The acquisition service is backed by a vault on an
 * in-memory H2 database with an encryption key file in the temporary directory, though the test
 * only reads playbooks. Unauthenticated requests get 401, a known playbook id returns its panel,
 * and an unknown id gets 404.
 */
package com.cydato.pulse.api.credentials;

import com.cydato.pulse.api.PulseHttpServer;
import com.cydato.pulse.security.EncryptionService;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bundled credential playbooks, served through the credentials routes. */
class CredentialsHandlerTest {

    @TempDir Path tmp;
    private PulseHttpServer server;
    private String token;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        // The JWT secret and the encryption key files are placed in the per-test temporary
        // directory, apart from any other run.
        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.ADMIN), "now", true));
        CredentialVault vault = new CredentialVault(
                DriverManager.getConnection("jdbc:h2:mem:vault-test;DB_CLOSE_DELAY=-1"),
                new EncryptionService(tmp.resolve("enc.key")));
        server = new PulseHttpServer(0, jwt);
        new CredentialsHandler(new CredentialAcquisitionService(CredentialPlaybookRegistry.loadFromClasspath(), vault))
                .registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The auth flag decides whether the admin bearer token is sent, so the same helper also covers
     * the 401 case.
     */
    private HttpResponse<String> get(String path, boolean auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (auth) b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void listsAndDescribesTheBundledPlaybooks() throws Exception {
        assertEquals(401, get("/api/pulse/credentials/playbooks", false).statusCode());
        assertTrue(get("/api/pulse/credentials/playbooks", true).body().contains("\"slack\""));
        HttpResponse<String> panel = get("/api/pulse/credentials/playbooks/slack", true);
        assertEquals(200, panel.statusCode());
        // The panel for this playbook must name the botToken field it asks for.
        assertTrue(panel.body().contains("botToken"));
        assertEquals(404, get("/api/pulse/credentials/playbooks/nope", true).statusCode());
    }
}
