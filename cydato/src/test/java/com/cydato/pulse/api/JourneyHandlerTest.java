/*
 * Checks the journey routes and the step deployer behind them. A bundled journey is listed and
 * started with an initial input. Its step deploys a pipeline template through the wizard, and the
 * input must appear in the deployed agent's system prompt, read back from the agent manager by
 * name. A second test adds a two-node template whose later node has a null config value and
 * deploys it directly, expecting both agents to be created.
 */
package com.cydato.pulse.api;

import com.cydato.pulse.agent.PulseAgentManager;
import com.cydato.pulse.api.journey.JourneyRegistry;
import com.cydato.pulse.api.journey.JourneyService;
import com.cydato.pulse.api.journey.TemplateBackedStepDeployer;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A bundled journey run: its step deploys the template with the run's input filled in. */
class JourneyHandlerTest {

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
        token = jwt.generateAccessToken(new PulseUser("u1", "alice", "x",
                EnumSet.of(PulseUser.PulseRole.MEMBER), "now", true));
        // Templates and journeys are read from the classpath, so the test depends on the bundled
        // brand-watch journey and its template.
        PipelineTemplateRegistry templates = PipelineTemplateRegistry.loadFromClasspath();
        // The wizard gets an MCP server backed by a log under the temp directory and a lookup that
        // returns null for every id. The last three arguments are null, so only what template
        // deployment needs is wired in.
        TemplateWizardService wizard = new TemplateWizardService(templates,
                new EmbeddedMcpServer(new LiteEventLog(tmp.resolve("broker"))), id -> null,
                new McpPackRegistry(), null, null, null);
        JourneyRegistry journeys = JourneyRegistry.loadFromClasspath();
        server = new PulseHttpServer(0, jwt);
        // The step deployer turns each journey step into a template deploy, creating agents in the
        // same manager the test queries afterwards.
        new JourneyHandler(new JourneyService(journeys, new TemplateBackedStepDeployer(templates, wizard, agents)),
                journeys, store.audit()).registerRoutes(server);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        agents.close();
        bus.close();
        store.close();
    }

    private HttpResponse<String> send(String method, String path, String json) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://localhost:" + server.getPort() + path))
                .header("Authorization", "Bearer " + token)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void runningTheBundledJourneyDeploysItsTemplateWithTheRunInput() throws Exception {
        assertTrue(send("GET", "/api/pulse/journeys/catalog", null).body().contains("brand-watch"));
        // initialInput carries brandName, which the template fills into the agent's prompt.
        HttpResponse<String> run = send("POST", "/api/pulse/journeys/brand-watch/start",
                "{\"initialInput\":{\"brandName\":\"Acme\"}}");
        assertEquals(200, run.statusCode(), run.body());
        // A 200 status alone is not enough; the body must also report the run as COMPLETED.
        assertTrue(run.body().contains("\"status\":\"COMPLETED\""), run.body());
        @SuppressWarnings("unchecked")
        String prompt = String.valueOf(((java.util.Map<String, Object>) agents.getAgentByName("Mention summariser")
                .get("config")).get("systemPrompt"));
        assertTrue(prompt.contains("mention of Acme"), prompt);
    }

    @Test
    void aNullValueInALaterNodesConfigStillDeploysTheStep() throws Exception {
        PipelineTemplateRegistry templates = PipelineTemplateRegistry.loadFromClasspath();
        // A HashMap is used because Map.of rejects null values, and the null model is the case
        // under test.
        java.util.Map<String, Object> config = new java.util.HashMap<>();
        config.put("model", null);
        // Only the second node has a config, so a null there must not stop either the first or the
        // second agent from deploying.
        templates.add(java.util.Map.of("id", "two-nodes", "nodes", java.util.List.of(
                java.util.Map.of("label", "First"), java.util.Map.of("label", "Second", "config", config))));
        // A separate broker directory keeps this wizard's log apart from the one created before
        // each test.
        TemplateWizardService wizard = new TemplateWizardService(templates,
                new EmbeddedMcpServer(new LiteEventLog(tmp.resolve("broker2"))), id -> null,
                new McpPackRegistry(), null, null, null);
        // Deploying with an empty input map must report agentCount 2, one agent per node.
        assertEquals(2, new TemplateBackedStepDeployer(templates, wizard, agents)
                .deploy("two-nodes", java.util.Map.of()).get("agentCount"));
    }
}
