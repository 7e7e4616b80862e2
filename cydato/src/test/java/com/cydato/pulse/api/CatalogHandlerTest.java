/*
 * Checks the bundled catalog routes. Any member can list the entries, only an admin may install
 * one, and the install lands in the organisation named in the token. The WASM runner can then
 * process records for that organisation. Modules and ML models live in stores under the per-test
 * temp directory.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.ml.MlModelStore;
import com.cydato.pulse.ml.OnnxMlPredictor;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.wasm.ChicoryWasmRunner;
import com.cydato.pulse.wasm.WasmModuleStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bundled catalog: list, install into the caller's org, then run the installed module. */
class CatalogHandlerTest {

    @TempDir Path tmp;
    private PulseHttpServer server;
    private PulseStore store;
    private JwtService jwt;
    /**
     * Kept as a field so the test can run the installed module directly, without going through
     * HTTP.
     */
    private ChicoryWasmRunner runner;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        store = PulseStore.open(tmp.resolve("db").toString());
        jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        WasmModuleStore wasm = new WasmModuleStore(tmp.resolve("wasm"));
        runner = new ChicoryWasmRunner(wasm);
        MlModelStore models = new MlModelStore(tmp.resolve("models"));
        server = new PulseHttpServer(0, jwt);
        new CatalogHandler(wasm, runner, models, new OnnxMlPredictor(models), store.audit()).registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
        store.close();
    }

    /**
     * Each request gets a fresh token for the same user with the given role and the org "org-a".
     * The role decides whether install is allowed.
     */
    private HttpResponse<String> send(String method, String path, PulseUser.PulseRole role) throws Exception {
        String token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x", EnumSet.of(role), "now", true),
                "org-a", "Org A");
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .header("Authorization", "Bearer " + token)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void adminInstallsTheBundledModuleIntoTheTokensOrg() throws Exception {
        // The listing is matched as raw text, so the check depends on the id and type fields
        // appearing side by side in this order.
        assertTrue(send("GET", "/api/pulse/catalog", PulseUser.PulseRole.MEMBER).body()
                .contains("\"id\":\"passthrough-v1\",\"type\":\"wasm\""));
        // A member may list the catalog but not install from it, so the answer is 403.
        assertEquals(403, send("POST", "/api/pulse/catalog/passthrough-v1/install", PulseUser.PulseRole.MEMBER).statusCode());
        assertEquals(201, send("POST", "/api/pulse/catalog/passthrough-v1/install", PulseUser.PulseRole.ADMIN).statusCode());
        // After the admin's install, the entry reports installed:true to a member of the same org.
        assertTrue(send("GET", "/api/pulse/catalog", PulseUser.PulseRole.MEMBER).body().contains("\"installed\":true"));

        byte[] record = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        // passthrough-v1 returns its input unchanged, so the output must equal the record byte for
        // byte. process is called with "org-a", the org the install took from the token.
        assertArrayEquals(record, runner.process("org-a", "passthrough-v1", record));
    }
}
