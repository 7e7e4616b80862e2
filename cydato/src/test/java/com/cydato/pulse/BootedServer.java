package com.cydato.pulse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The whole server as {@link PulseApplication#start()} joins it, for route tests: a free port, a
 * fresh data directory, the bootstrap admin registered and signed in, and the calls a client makes.
 * As a {@code @RegisterExtension} field it starts before the class's tests and shuts down after them;
 * otherwise files a test needs in the data directory can be written between construction and {@link #start}.
 */
public final class BootedServer implements BeforeAllCallback, AfterAllCallback {

    public static final String ADMIN_CREDENTIALS = "{\"username\":\"admin\",\"password\":\"correct-horse-9\"}";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpClient http = HttpClient.newHttpClient();
    private final Map<String, String> systemProperties = new HashMap<>();
    private final int port;
    private final Path dataDir;
    private PulseApplication app;
    private String token;
    private String orgId;

    public BootedServer(String dataDirPrefix) {
        this(dataDirPrefix, "");
    }

    /** Picks the port and writes {@code pulse-config.yaml} (no update check, then {@code extraConfigYaml}). */
    public BootedServer(String dataDirPrefix, String extraConfigYaml) {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
            dataDir = Files.createTempDirectory(dataDirPrefix);
            // No update check against the public release feed from a test.
            Files.writeString(dataDir.resolve("pulse-config.yaml"), "update:\n  checkEnabled: false\n" + extraConfigYaml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterAll(ExtensionContext context) {
        shutdown();
    }

    public void start() throws Exception {
        start(Map.of());
    }

    /** Starts the server with {@code extraSystemProperties} set too, registers the admin and signs in. */
    public void start(Map<String, String> extraSystemProperties) throws Exception {
        // Settings that another test class saved in the shared working directory would change the answers.
        Files.deleteIfExists(Path.of("pulse-data/pulse-settings.yaml"));
        systemProperties.put("pulse.port", String.valueOf(port));
        systemProperties.put("pulse.data.dir", dataDir.toString());
        systemProperties.put("pulse.headless", "true");
        systemProperties.putAll(extraSystemProperties);
        systemProperties.forEach(System::setProperty);
        app = new PulseApplication();
        app.start();
        HttpResponse<String> register = send("POST", "/api/auth/register", ADMIN_CREDENTIALS, null);
        assertEquals(201, register.statusCode(), register.body());
        login();
    }

    /** Shuts the server down and boots it again on the same data directory, then signs in again. */
    public void restart() throws Exception {
        app.shutdown();
        app = new PulseApplication();
        app.start();
        login();
    }

    public void shutdown() {
        if (app != null) app.shutdown();
        systemProperties.keySet().forEach(System::clearProperty);
    }

    private void login() throws Exception {
        HttpResponse<String> login = send("POST", "/api/auth/login", ADMIN_CREDENTIALS, null);
        assertEquals(200, login.statusCode(), login.body());
        JsonNode answer = JSON.readTree(login.body());
        token = answer.path("accessToken").asText();
        orgId = answer.path("activeOrg").path("id").asText();
    }

    public HttpResponse<String> send(String method, String path, String body, String bearer) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (bearer != null) b.header("Authorization", "Bearer " + bearer);
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls as the signed-in admin, asserts a 2xx answer and returns its JSON. */
    public JsonNode ok(String method, String path, String body) throws Exception {
        return ok(method, path, body, token);
    }

    public JsonNode ok(String method, String path, String body, String bearer) throws Exception {
        HttpResponse<String> r = send(method, path, body, bearer);
        assertTrue(r.statusCode() / 100 == 2, method + " " + path + " -> " + r.statusCode() + " " + r.body());
        return JSON.readTree(r.body());
    }

    public PulseApplication app() {
        return app;
    }

    public HttpClient http() {
        return http;
    }

    public int port() {
        return port;
    }

    public Path dataDir() {
        return dataDir;
    }

    public String token() {
        return token;
    }

    public String orgId() {
        return orgId;
    }
}
