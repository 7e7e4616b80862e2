/*
 * Drives the agent REST routes over real HTTP with an admin token: create, read and delete, plus
 * 409 for a repeated name and 400 for an agent whose input and output topics are the same. Each
 * test gets a fresh store in a temp directory, in-memory H2 databases under a random name, and a
 * server on a free port. The handler must register its routes before the server starts. Teardown
 * stops the server before closing the manager, bus and store it uses.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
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
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Agent create / read / delete, with the name-conflict and self-loop rules. */
class AgentHandlerTest {

    /**
     * JUnit fills this before each test, so every test has its own store and JWT secret file.
     */
    @TempDir Path tmp;
    private PulseHttpServer server;
    private PulseStore store;
    private PulseEventBus bus;
    private PulseAgentManager agents;
    private String token;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        store = PulseStore.open(tmp.resolve("db").toString());
        String db = UUID.randomUUID().toString();
        bus = new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:bus-" + db + ";DB_CLOSE_DELAY=-1"));
        agents = new PulseAgentManager(bus,
                DriverManager.getConnection("jdbc:h2:mem:agents-" + db + ";DB_CLOSE_DELAY=-1"), new PulseConfig());
        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        // The token is issued directly so the test need not go through the login route; the user
        // holds the ADMIN role.
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.ADMIN), "now", true));
        // Port 0 lets the system pick a free port, which send reads back with getPort.
        server = new PulseHttpServer(0, jwt);
        new AgentHandler(agents, store.audit()).registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        agents.close();
        bus.close();
        store.close();
    }

    /**
     * A null json sends an empty body, which is what the GET and DELETE calls use.
     */
    private HttpResponse<String> send(String method, String path, String json) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .header("Authorization", "Bearer " + token)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void createsReadsAndDeletesAgentsAndRefusesDuplicateNamesAndSelfLoops() throws Exception {
        String body = "{\"name\":\"triage\",\"inputTopic\":\"tickets\",\"outputTopic\":\"tickets.triaged\"}";
        HttpResponse<String> created = send("POST", "/api/pulse/agents", body);
        assertEquals(201, created.statusCode(), created.body());
        String id = new ObjectMapper().readTree(created.body()).path("id").asText();

        // Posting the same body again reuses a taken name, so the answer is 409.
        assertEquals(409, send("POST", "/api/pulse/agents", body).statusCode());
        // Input and output topic are both "t", which would feed the agent its own output, so it is
        // refused with 400.
        assertEquals(400, send("POST", "/api/pulse/agents",
                "{\"name\":\"loop\",\"inputTopic\":\"t\",\"outputTopic\":\"t\"}").statusCode());

        assertEquals(200, send("GET", "/api/pulse/agents/" + id, null).statusCode());
        assertEquals(200, send("DELETE", "/api/pulse/agents/" + id, null).statusCode());
        // Deleting through the route removes the agent from the manager itself, not only from the
        // API's view.
        assertNull(agents.getAgent(id));
    }
}
