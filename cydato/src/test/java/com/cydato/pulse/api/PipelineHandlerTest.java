/*
 * Runs the pipeline handler behind a real HTTP server on a port the OS picks, and calls its
 * template routes with an admin bearer token. Setup opens a file-backed store and gives the event
 * bus and the agent manager their own in-memory H2 databases. It then attaches a template wizard
 * service, registers the handler's routes and starts the server. Teardown stops the server first
 * and then closes the agent manager, the bus and the store. The single test reads a wizard view,
 * gets 404 for an unknown template, deploys a template and follows the returned ids into the agent
 * manager and the pipelines list.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.template.McpPackRegistry;
import com.cydato.pulse.api.template.PipelineTemplateRegistry;
import com.cydato.pulse.api.template.TemplateWizardService;
import com.cydato.pulse.broker.LiteEventLog;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.mcp.EmbeddedMcpServer;
import com.cydato.pulse.persistence.PulseStore;
import com.cydato.pulse.security.JwtService;
import com.cydato.pulse.security.PulseUser;
import com.fasterxml.jackson.databind.JsonNode;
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
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.EnumSet;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Templates: the wizard's view, and deploying a template as a running pipeline. */
class PipelineHandlerTest {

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
        // A random suffix gives each test its own in-memory database names, so state from one test
        // cannot leak into the next. DB_CLOSE_DELAY=-1 keeps each in-memory database alive while
        // the JVM runs, even after its connection goes idle.
        String db = UUID.randomUUID().toString();
        Connection busDb = DriverManager.getConnection("jdbc:h2:mem:bus-" + db + ";DB_CLOSE_DELAY=-1");
        bus = new PulseEventBus(busDb);
        agents = new PulseAgentManager(bus,
                DriverManager.getConnection("jdbc:h2:mem:agents-" + db + ";DB_CLOSE_DELAY=-1"), new PulseConfig());
        JwtService jwt = new JwtService(tmp.resolve("jwt.secret"), 15, 1);
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.ADMIN), "now", true));
        // Port 0 lets the OS choose a free port, and send reads the actual port back through
        // getPort.
        server = new PulseHttpServer(0, jwt);
        PipelineTemplateRegistry templates = PipelineTemplateRegistry.loadFromClasspath();
        PipelineHandler handler = new PipelineHandler(agents, bus, store.audit(), store.pipelineDataSource(), templates);
        handler.setTemplateWizardService(new TemplateWizardService(templates,
                new EmbeddedMcpServer(new LiteEventLog(tmp.resolve("broker"))), id -> null,
                new McpPackRegistry(), null, null, null));
        handler.registerRoutes(server);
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
     * Every request carries the admin token and an empty body, so the same helper serves both the
     * GET and the POST routes.
     */
    private HttpResponse<String> send(String method, String path) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .header("Authorization", "Bearer " + token)
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void wizardDescribesATemplateAndDeployStartsItsAgents() throws Exception {
        HttpResponse<String> wizard = send("GET", "/api/pulse/templates/brand-monitoring/wizard");
        assertEquals(200, wizard.statusCode());
        assertTrue(wizard.body().contains("\"pluginId\":\"slack\""));
        assertEquals(404, send("GET", "/api/pulse/templates/nope/wizard").statusCode());

        HttpResponse<String> deploy = send("POST", "/api/pulse/templates/alert-noise-reducer/deploy");
        assertEquals(201, deploy.statusCode(), deploy.body());
        JsonNode body = new ObjectMapper().readTree(deploy.body());
        // The first id in agentIds is looked up directly in the agent manager to show that
        // deploying started the agent and did not only record it.
        String agentId = body.path("agentIds").get(0).asText();
        assertEquals("running", agents.getAgent(agentId).get("status"));
        assertTrue(send("GET", "/api/pulse/pipelines").body().contains(body.path("pipelineId").asText()));
    }
}
