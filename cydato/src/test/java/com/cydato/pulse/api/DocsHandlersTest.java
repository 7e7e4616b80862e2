/*
 * Serves the user guide, developer hub and OpenAPI routes from a server with no store behind it,
 * and checks their answers over HTTP. The guide and the hub need a member token. The OpenAPI
 * document, the Swagger UI page and its script are reached without one. The guide falls back to
 * English for a German section, and search must decode an encoded plus and percent back to the
 * literal characters.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.api.openapi.OpenApiHandler;
import com.cydato.pulse.developerhub.DeveloperHubStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.cydato.pulse.userguide.UserGuideStore;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** User guide, developer hub and OpenAPI routes, served from the bundled resources. */
class DocsHandlersTest {

    /**
     * Only the JWT secret file lives here; the docs themselves come from bundled resources.
     */
    @TempDir Path tmp;
    private PulseHttpServer server;
    private String token;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.MEMBER), "now", true));
        server = new PulseHttpServer(0, jwt);
        new UserGuideHandler(new UserGuideStore()).registerRoutes(server);
        new DeveloperHubHandler(new DeveloperHubStore()).registerRoutes(server);
        new OpenApiHandler().registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * With auth false no Authorization header is sent, which is used for the 401 check and the
     * public OpenAPI routes.
     */
    private HttpResponse<String> get(String path, boolean auth) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path));
        if (auth) b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void userGuideListsSectionsAndFallsBackToEnglish() throws Exception {
        assertEquals(401, get("/api/pulse/user-guide", false).statusCode());
        assertTrue(get("/api/pulse/user-guide", true).body().contains("getting-started"));
        // Asking for the German page still answers 200, with resolvedLocale reporting en because
        // the English text is served in its place.
        HttpResponse<String> de = get("/api/pulse/user-guide/de/pipelines", true);
        assertEquals(200, de.statusCode());
        assertTrue(de.body().contains("\"resolvedLocale\":\"en\""));
    }

    @Test
    void userGuideSearchKeepsAnEncodedPlusAndPercentInTheTerm() throws Exception {
        // The query decodes to "c++ 50%": %2B is a plus, %20 a space and %25 a percent sign. A
        // decoder that turned the plus into a space, or decoded twice, would change the term the
        // response echoes back.
        HttpResponse<String> hits = get("/api/pulse/user-guide/search?q=c%2B%2B%2050%25", true);
        assertEquals(200, hits.statusCode());
        assertTrue(hits.body().contains("\"query\":\"c++ 50%\""));
    }

    @Test
    void developerHubServesIndexAndSections() throws Exception {
        assertTrue(get("/api/pulse/developers", true).body().contains("rest-api"));
        assertTrue(get("/api/pulse/developers/rest-api", true).body().contains("Authorization: Bearer"));
        // An unknown section answers 404.
        assertEquals(404, get("/api/pulse/developers/nope", true).statusCode());
    }

    @Test
    void openApiDocumentAndUiAreServed() throws Exception {
        HttpResponse<String> json = get("/openapi.json", false);
        assertEquals(200, json.statusCode());
        assertTrue(json.body().contains("/api/auth/login"));
        // The UI page is checked for SwaggerUIBundle, the loader its script provides.
        assertTrue(get("/api-docs", false).body().contains("SwaggerUIBundle"));
        assertEquals(200, get("/openapi-ui/swagger-ui-bundle.js", false).statusCode());
        // appDocsHtml is static and is called without the server. For the app "shop", the page
        // must point at that app's own OpenAPI path.
        String appDocs = new String(AppHandler.appDocsHtml("shop"), StandardCharsets.UTF_8);
        assertTrue(appDocs.contains("/api/pulse/apps/shop/openapi"));
    }
}
