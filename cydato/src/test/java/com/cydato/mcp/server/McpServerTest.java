/*
 * Drives McpServer through its JSON-RPC handler and two real transports. Each test builds a server
 * from a VersionedToolRegistry, an access policy and optional audit log, metrics and resource or
 * prompt registries. Requests go directly through handleMessage with a do-nothing transport, or
 * over piped stdio streams or a local HTTP endpoint. The tests cover the initialize handshake,
 * tool listing and calls, policy denial with its audit and metrics trail, retries, tool
 * deprecation and retirement, a role-store outage, the resource, prompt, completion and logging
 * methods, and the list-changed notification pushed on the HTTP event stream.
 */
package com.cydato.mcp.server;

import com.cydato.mcp.observability.ToolCallAuditLog;
import com.cydato.mcp.observability.ToolCallMetrics;
import com.cydato.mcp.policy.LdapRoleProvider;
import com.cydato.mcp.policy.PolicyDecision;
import com.cydato.mcp.policy.RbacPolicy;
import com.cydato.mcp.registry.VersionedToolRegistry;
import com.cydato.mcp.sdk.McpToolAdapter;
import com.cydato.mcp.sdk.model.ToolCallRequest;
import com.cydato.mcp.sdk.model.ToolCallResponse;
import com.cydato.mcp.sdk.model.ToolDescriptor;
import com.cydato.mcp.server.protocol.JsonRpcMessage;
import com.cydato.mcp.server.protocol.McpErrorCode;
import com.cydato.mcp.server.protocol.McpPrompt;
import com.cydato.mcp.server.protocol.McpResource;
import com.cydato.mcp.server.registry.PromptRegistry;
import com.cydato.mcp.server.registry.ResourceRegistry;
import com.cydato.mcp.server.transport.McpTransport;
import com.cydato.mcp.server.transport.StdioTransport;
import com.cydato.mcp.server.transport.StreamableHttpTransport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.*;

class McpServerTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Echoes its "text" argument; fails the first {@code failures} calls. */
    static final class EchoAdapter implements McpToolAdapter {
        /**
         * Counts every execute call, failed ones included, so tests can see how many attempts
         * reached the adapter.
         */
        final AtomicInteger calls = new AtomicInteger();
        final int failures;

        EchoAdapter(int failures) { this.failures = failures; }

        public ToolDescriptor descriptor() {
            return ToolDescriptor.builder("echo").description("Echo").build();
        }

        public ToolCallResponse execute(ToolCallRequest request) {
            // incrementAndGet returns 1 on the first call, so with failures = 1 the first call
            // errors and the second succeeds.
            if (calls.incrementAndGet() <= failures) {
                return ToolCallResponse.error(request.callId(), "echo", "flaky", Duration.ZERO);
            }
            return ToolCallResponse.success(request.callId(), "echo",
                    List.of(ToolCallResponse.ContentBlock.text("echo:" + request.arguments().get("text"))), Duration.ZERO);
        }
    }

    /**
     * Transport whose start and stop do nothing, for tests that feed handleMessage directly.
     */
    static final McpTransport NO_TRANSPORT = new McpTransport() {
        public void start(Function<JsonRpcMessage, JsonRpcMessage> handler) { }
        public void stop() { }
    };

    /**
     * Every request uses id 1; callers look only at the result or the error.
     */
    private static JsonRpcMessage call(McpServer server, String method, Map<String, Object> params) {
        return server.handleMessage(JsonRpcMessage.request(1, method, params));
    }

    @Test
    void answersInitializeListAndCallOverStdioTransport() throws Exception {
        // Two pipes cross over: the client writes to clientOut, which the server reads as
        // serverIn, and the server writes to serverOut, which the client reads as clientIn.
        PipedOutputStream clientOut = new PipedOutputStream();
        PipedInputStream serverIn = new PipedInputStream(clientOut);
        PipedOutputStream serverOut = new PipedOutputStream();
        PipedInputStream clientIn = new PipedInputStream(serverOut);

        VersionedToolRegistry registry = new VersionedToolRegistry();
        registry.register(new EchoAdapter(0));
        // The policy allows every call, so this test depends only on protocol handling.
        McpServer server = McpServer.builder().registry(registry).policy(r -> PolicyDecision.allow())
                .transport(new StdioTransport(serverIn, serverOut)).build();
        server.start();
        try (PrintStream out = new PrintStream(clientOut, true, StandardCharsets.UTF_8);
             BufferedReader in = new BufferedReader(new InputStreamReader(clientIn, StandardCharsets.UTF_8))) {
            out.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"clientInfo\":{\"name\":\"t\"}}}");
            // This notification has no id and produces no reply line, so the next line read
            // answers tools/list.
            out.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
            out.println("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
            out.println("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"echo\",\"arguments\":{\"text\":\"hi\"}}}");
            // A line that is not JSON still gets a reply, a parse error with code -32700, read as
            // the last line below.
            out.println("not json");

            JsonNode init = JSON.readTree(in.readLine());
            assertEquals("2025-03-26", init.at("/result/protocolVersion").asText());
            assertTrue(init.at("/result/capabilities/tools").isObject());
            // No prompt registry was given to the builder, and the capabilities object has no
            // prompts entry.
            assertTrue(init.at("/result/capabilities/prompts").isMissingNode());
            JsonNode list = JSON.readTree(in.readLine());
            assertEquals(2, list.get("id").asInt());
            assertEquals("echo", list.at("/result/tools/0/name").asText());
            JsonNode result = JSON.readTree(in.readLine());
            assertEquals("echo:hi", result.at("/result/content/0/text").asText());
            assertFalse(result.at("/result/isError").asBoolean());
            assertEquals(-32700, JSON.readTree(in.readLine()).at("/error/code").asInt());
        } finally {
            // The server is stopped before metrics and audit are read; the one echo call is
            // counted as a success and audited as successful.
            server.stop();
        }
        assertEquals(1, server.getMetrics().getCount("echo", "success"));
        assertTrue(server.getAuditLog().getRecords().getFirst().success());
    }

    @Test
    void toolsCallDeniedByPolicyIsTracedAndAudited() {
        VersionedToolRegistry registry = new VersionedToolRegistry();
        EchoAdapter adapter = new EchoAdapter(0);
        registry.register(adapter);
        ToolCallAuditLog audit = new ToolCallAuditLog();
        ToolCallMetrics metrics = new ToolCallMetrics();
        // The policy builds its reason from the request's graph id, which the server takes from
        // _meta.graphId in the call parameters.
        McpServer server = McpServer.builder().registry(registry).transport(NO_TRANSPORT)
                .policy(r -> PolicyDecision.deny("graph " + r.graphId() + " may not"))
                .auditLog(audit).metrics(metrics).build();

        JsonRpcMessage response = call(server, "tools/call", Map.of("name", "echo",
                "arguments", Map.of("text", "x"), "_meta", Map.of("graphId", "g1")));

        assertEquals(McpErrorCode.POLICY_DENIED.code(), response.getError().code());
        assertEquals("graph g1 may not", response.getError().message());
        // The denied call never reaches the adapter, yet it is counted under "denied" and audited
        // with a "DENIED: " prefix on the reason.
        assertEquals(0, adapter.calls.get());
        assertEquals(1, metrics.getCount("echo", "denied"));
        assertEquals("DENIED: graph g1 may not", audit.getRecords().getFirst().errorMessage());
    }

    @Test
    void lifecycleAndRetryRulesOfToolsCall() {
        VersionedToolRegistry registry = new VersionedToolRegistry();
        EchoAdapter flaky = new EchoAdapter(1);
        registry.register(flaky);
        McpServer server = McpServer.builder().registry(registry).transport(NO_TRANSPORT)
                .policy(r -> PolicyDecision.allow()).defaultMaxRetries(1).build();
        Map<String, Object> params = Map.of("name", "echo", "arguments", Map.of("text", "y"));

        JsonRpcMessage retried = call(server, "tools/call", params);
        assertNull(retried.getError());
        assertEquals(2, flaky.calls.get());

        // A deprecated tool can still be called but no longer appears in tools/list.
        registry.deprecate("echo");
        assertNull(call(server, "tools/call", params).getError());
        assertEquals(List.of(), ((Map<?, ?>) call(server, "tools/list", null).getResult()).get("tools"));

        // A retired tool is refused with TOOL_RETIRED, which differs from the TOOL_NOT_FOUND code
        // given for a name that was never registered.
        registry.retire("echo");
        assertEquals(McpErrorCode.TOOL_RETIRED.code(), call(server, "tools/call", params).getError().code());
        assertEquals(McpErrorCode.TOOL_NOT_FOUND.code(),
                call(server, "tools/call", Map.of("name", "nope")).getError().code());
    }

    @Test
    void unreachableLdapRoleStoreGivesBackendUnavailable() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing the socket leaves a port number with nothing
        // listening, so the LDAP connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        RbacPolicy policy = RbacPolicy.builder()
                .roleProvider(LdapRoleProvider.builder().url("ldap://localhost:" + closedPort)
                        .baseDn("dc=example,dc=com").build())
                .grantRole("ADMIN", "tools:*")
                .toolPermissions(tool -> null)
                .build();
        VersionedToolRegistry registry = new VersionedToolRegistry();
        registry.register(new EchoAdapter(0));
        McpServer server = McpServer.builder().registry(registry).transport(NO_TRANSPORT).policy(policy).build();

        JsonRpcMessage response = call(server, "tools/call", Map.of("name", "echo"));

        assertEquals(McpErrorCode.BACKEND_UNAVAILABLE.code(), response.getError().code());
        // The error data marks the failure as retryable.
        assertEquals(Boolean.TRUE, ((Map<?, ?>) response.getError().data()).get("retryable"));
    }

    @Test
    void answersResourcePromptCompletionAndLoggingMethods() {
        ResourceRegistry resources = new ResourceRegistry();
        // The supplier provides the content returned when this URI is read.
        resources.register(new McpResource("file:///docs/readme.md", "readme", "Readme", "text/markdown"), () -> "# Hello");
        PromptRegistry prompts = new PromptRegistry();
        // The greet prompt has one required argument, "who", whose value replaces the {{who}}
        // placeholder in the template.
        prompts.register(new McpPrompt("greet", "Greets", List.of(new McpPrompt.Argument("who", "name", true)),
                "Hello {{who}}!"));
        McpServer server = McpServer.builder().registry(new VersionedToolRegistry()).transport(NO_TRANSPORT)
                .policy(r -> PolicyDecision.allow()).resourceRegistry(resources).promptRegistry(prompts).build();

        Map<?, ?> read = (Map<?, ?>) call(server, "resources/read", Map.of("uri", "file:///docs/readme.md")).getResult();
        assertEquals("# Hello", ((Map<?, ?>) ((List<?>) read.get("contents")).getFirst()).get("text"));
        // An unregistered URI is answered with error code -32002.
        assertEquals(-32002, call(server, "resources/read", Map.of("uri", "file:///x")).getError().code());

        Map<?, ?> prompt = (Map<?, ?>) call(server, "prompts/get",
                Map.of("name", "greet", "arguments", Map.of("who", "Ada"))).getResult();
        assertEquals("Hello Ada!", ((Map<?, ?>) ((Map<?, ?>) ((List<?>) prompt.get("messages")).getFirst())
                .get("content")).get("text"));
        // Leaving out the required argument gives -32602, invalid params.
        assertEquals(-32602, call(server, "prompts/get", Map.of("name", "greet")).getError().code());

        // Completing a resource reference with the value "docs" returns the one registered URI
        // that contains it.
        Map<?, ?> completion = (Map<?, ?>) ((Map<?, ?>) call(server, "completion/complete", Map.of(
                "ref", Map.of("type", "ref/resource", "name", "docs"),
                "argument", Map.of("name", "path", "value", "docs"))).getResult()).get("completion");
        assertEquals(List.of("file:///docs/readme.md"), completion.get("values"));

        assertNull(call(server, "logging/setLevel", Map.of("level", "warning")).getError());
        // "warning" is accepted as a level, while "loud" is rejected as invalid params.
        assertEquals(-32602, call(server, "logging/setLevel", Map.of("level", "loud")).getError().code());
        // With this setup, sampling/createMessage answers with the internal error code -32603.
        assertEquals(-32603, call(server, "sampling/createMessage", Map.of("messages", List.of())).getError().code());
        // A method the server does not know gets -32601, method not found.
        assertEquals(-32601, call(server, "no/such", null).getError().code());
        // Notifications get no response, so handleMessage returns null.
        assertNull(server.handleMessage(JsonRpcMessage.notification("notifications/cancelled", Map.of())));
    }

    @Test
    void streamableHttpTransportAnswersPostsAndStreamsNotifications() throws Exception {
        // Port 0 lets the system choose a free port; getPort reports the bound port once the
        // server has started.
        StreamableHttpTransport transport = new StreamableHttpTransport("localhost", 0, "/mcp");
        McpServer server = McpServer.builder().registry(new VersionedToolRegistry())
                .policy(r -> PolicyDecision.allow()).transport(transport).build();
        server.start();
        try {
            URI uri = URI.create("http://localhost:" + transport.getPort() + "/mcp");
            HttpClient client = HttpClient.newHttpClient();
            // The GET opens the event stream before any tool change, so the later notification can
            // be read from it.
            HttpResponse<InputStream> stream = client.send(HttpRequest.newBuilder(uri).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            HttpResponse<String> ping = client.send(HttpRequest.newBuilder(uri)
                    .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"ping\"}")).build(),
                    HttpResponse.BodyHandlers.ofString());
            // ping answers with an empty result object that keeps request id 7, written as compact
            // JSON.
            assertEquals("{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":{}}", ping.body());

            // Registering a tool on the running server pushes notifications/tools/list_changed to
            // open event streams.
            server.registerTool(new EchoAdapter(0));

            BufferedReader events = new BufferedReader(new InputStreamReader(stream.body(), StandardCharsets.UTF_8));
            // Each event is sent as an "event: message" line followed by a "data: " line that
            // carries the JSON-RPC notification.
            assertEquals("event: message", events.readLine());
            assertEquals("notifications/tools/list_changed",
                    JSON.readTree(events.readLine().substring("data: ".length())).get("method").asText());
        } finally {
            server.stop();
        }
    }
}
