/*
 * Covers sign-up and sign-in over HTTP against a server that holds only the auth routes and the
 * user guide, which serves as a protected route. The first user registers, a wrong password is
 * refused with 401, and the right password returns an access token. The guide answers 401 without
 * that token and 200 with it. The store and JWT secret live under a per-test temp directory, and
 * the store is closed after the server stops.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.userguide.UserGuideStore;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Sign-up of the first user, sign-in, and the issued token opening a protected route. */
class AuthHandlerTest {

    @TempDir Path tmp;
    private PulseHttpServer server;
    private PulseStore store;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        store = PulseStore.open(tmp.resolve("db").toString());
        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        server = new PulseHttpServer(0, jwt);
        new AuthHandler(store.users(), jwt, store.audit()).registerRoutes(server);
        // The user guide requires a token, so it is the protected route the issued token is tried
        // against.
        new UserGuideHandler(new UserGuideStore()).registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
        store.close();
    }

    /**
     * A null json makes a GET and a non-null one a POST. A null token sends no Authorization
     * header.
     */
    private HttpResponse<String> send(String path, String json, String token) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (token != null) b.header("Authorization", "Bearer " + token);
        b.method(json == null ? "GET" : "POST",
                json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void firstUserSignsUpSignsInAndReachesProtectedRoutes() throws Exception {
        String creds = "{\"username\":\"admin\",\"password\":\"correct-horse\"}";
        // A fresh store has no users, so this is the first sign-up, and 201 means the user was
        // created.
        assertEquals(201, send("/api/auth/register", creds, null).statusCode());
        // A wrong password for an existing user answers 401.
        assertEquals(401, send("/api/auth/login", "{\"username\":\"admin\",\"password\":\"wrong-pass\"}", null).statusCode());

        HttpResponse<String> login = send("/api/auth/login", creds, null);
        assertEquals(200, login.statusCode());
        // path returns a missing node rather than null, so a body without accessToken gives an
        // empty string instead of throwing.
        String token = new ObjectMapper().readTree(login.body()).path("accessToken").asText();

        assertEquals(401, send("/api/pulse/user-guide", null, null).statusCode());
        assertEquals(200, send("/api/pulse/user-guide", null, token).statusCode());
    }
}
