/*
 * Wraps four Zendesk ticket operations as agent tools: create, read one, list, and add a comment.
 * initialize derives the API base URL from the subdomain unless apiBaseUrl overrides it, and
 * builds a basic-auth header from the agent email and API token. Every tool then goes through
 * call, which joins a path to that base, sends JSON with the header and parses the reply. Each
 * tool validates its parameters first, builds the request body from nested maps, and passes the
 * ticket objects in the reply through ticket, so all four return the same flattened shape. Any
 * exception ends as a failed result.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpClient;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zendesk MCP plugin — creates, reads, lists and comments on support tickets through the
 * Zendesk Support API v2, with API-token basic auth ({@code email/token:apiToken}).
 */
public final class ZendeskPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ZendeskPlugin.class);

    /**
     * Null before initialize and after shutdown; isConnected depends only on this field.
     */
    private HttpClient client;
    private String auth;
    private String baseUrl;

    @Override public String pluginId()    { return "zendesk"; }
    @Override public String displayName() { return "Zendesk"; }
    @Override public String description() {
        return "Create, read, list and comment on Zendesk support tickets.";
    }
    @Override public boolean isConnected() { return client != null; }

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("subdomain", "Zendesk subdomain", "acme (for acme.zendesk.com)"),
                ConfigField.text("email", "Agent email", "agent@acme.com"),
                ConfigField.password("apiToken", "API token",
                        "https://support.zendesk.com/hc/en-us/articles/4408889192858"),
                new ConfigField("apiBaseUrl", "API base URL (optional)", "text", false,
                        "https://{subdomain}.zendesk.com/api/v2"));
    }

    @Override
    public void initialize(Map<String, String> config) {
        String subdomain = PluginHttp.require(config, "subdomain");
        String email = PluginHttp.require(config, "email");
        String token = PluginHttp.require(config, "apiToken");
        this.baseUrl = PluginHttp.baseUrl(config, "apiBaseUrl", "https://" + subdomain + ".zendesk.com/api/v2");
        // The user part is the email with '/token' appended and the password is the token itself,
        // the form Zendesk uses for API-token access.
        this.auth = PluginHttp.basicAuth(email + "/token", token);
        this.client = PluginHttp.newClient();
        log.info("Zendesk plugin initialized (baseUrl={})", baseUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(new CreateTicketTool(), new GetTicketTool(), new ListTicketsTool(), new AddCommentTool());
    }

    @Override
    public void shutdown() {
        client = null;
        log.info("Zendesk plugin shut down");
    }

    /**
     * Shared by all four tools. The path already carries any query string, and GET requests pass a
     * null body.
     */
    private JsonNode call(String method, String path, Object body) throws Exception {
        return PluginHttp.tree(PluginHttp.send(client, PluginHttp.json(method, baseUrl + path, body)
                .header("Authorization", auth).build(), "Zendesk"));
    }

    /**
     * Flattens a ticket node to seven fixed keys in insertion order. Absent numeric fields read as
     * 0 and absent text fields as empty strings, so a missing ticket node yields an all-empty map
     * rather than an error.
     */
    private static Map<String, Object> ticket(JsonNode t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.path("id").asLong());
        m.put("subject", t.path("subject").asText(""));
        m.put("status", t.path("status").asText(""));
        m.put("priority", t.path("priority").asText(""));
        m.put("requester_id", t.path("requester_id").asLong());
        m.put("created_at", t.path("created_at").asText(""));
        m.put("description", t.path("description").asText(""));
        return m;
    }

    private final class CreateTicketTool implements McpTool {
        @Override public String name() { return "zendesk.create_ticket"; }
        @Override public String description() { return "Open a new support ticket. Returns the ticket."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("subject", "string", "Ticket subject", true),
                    new ParameterDef("body", "string", "First comment / description", true),
                    new ParameterDef("requester_email", "string", "Requester email (default: the API user)", false),
                    new ParameterDef("requester_name", "string", "Requester name", false),
                    new ParameterDef("priority", "string", "low | normal | high | urgent", false),
                    new ParameterDef("tags", "array", "Tags to set", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String subject = PluginHttp.str(params, "subject");
            String body = PluginHttp.str(params, "body");
            if (subject.isEmpty() || body.isEmpty()) return ToolResult.fail("subject and body are required");
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("subject", subject);
            // The body is sent as the ticket's first comment.
            t.put("comment", Map.of("body", body));
            String email = PluginHttp.str(params, "requester_email");
            // A requester is attached only when an email is given, and a missing name reuses the
            // email.
            if (!email.isEmpty()) {
                String name = PluginHttp.str(params, "requester_name");
                t.put("requester", Map.of("email", email, "name", name.isEmpty() ? email : name));
            }
            String priority = PluginHttp.str(params, "priority");
            // Priority is lowercased, so 'High' is sent as 'high'; it is not checked against the
            // listed values.
            if (!priority.isEmpty()) t.put("priority", priority.toLowerCase());
            // Tags are forwarded only when the parameter is an actual list; a string or any other
            // type is ignored without error.
            if (params.get("tags") instanceof List<?> tags) t.put("tags", tags);
            try {
                // The created ticket is read from the reply's 'ticket' member.
                return PluginHttp.okJson(ticket(call("POST", "/tickets.json", Map.of("ticket", t)).path("ticket")));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class GetTicketTool implements McpTool {
        @Override public String name() { return "zendesk.get_ticket"; }
        @Override public String description() { return "Read one ticket by id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("ticket_id", "string", "Ticket id", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "ticket_id");
            if (id.isEmpty()) return ToolResult.fail("ticket_id is required");
            try {
                // The id goes through PluginHttp.enc before it is placed in the path.
                return PluginHttp.okJson(ticket(call("GET", "/tickets/" + PluginHttp.enc(id) + ".json", null).path("ticket")));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class ListTicketsTool implements McpTool {
        @Override public String name() { return "zendesk.list_tickets"; }
        @Override public String description() { return "List recent tickets, optionally only those with a given status."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("status", "string", "new | open | pending | solved | closed", false),
                    new ParameterDef("limit", "integer", "Maximum tickets (default 25, max 100)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The default of 25 is clamped to 1..100, so 500 becomes 100 and 0 becomes 1.
            int limit = Math.max(1, Math.min(100, PluginHttp.intParam(params, "limit", 25)));
            String status = PluginHttp.str(params, "status");
            try {
                // Without a status the tickets endpoint is asked for newest first. With one, the
                // search endpoint is queried for 'type:ticket status:<value>', encoded as a whole.
                JsonNode n = status.isEmpty()
                        ? call("GET", "/tickets.json?sort_by=created_at&sort_order=desc&per_page=" + limit, null)
                        : call("GET", "/search.json?per_page=" + limit + "&query="
                                + PluginHttp.enc("type:ticket status:" + status), null);
                List<Map<String, Object>> out = new ArrayList<>();
                // The two endpoints name their array differently, 'tickets' versus 'results'. If
                // neither is present, the loop iterates a missing node, adds nothing, and count is
                // 0.
                for (JsonNode t : n.has("tickets") ? n.path("tickets") : n.path("results")) out.add(ticket(t));
                return PluginHttp.okJson(Map.of("count", out.size(), "tickets", out));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }

    private final class AddCommentTool implements McpTool {
        @Override public String name() { return "zendesk.add_comment"; }
        @Override public String description() { return "Add a public reply or an internal note to a ticket, optionally changing its status."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("ticket_id", "string", "Ticket id", true),
                    new ParameterDef("body", "string", "Comment text", true),
                    new ParameterDef("public", "boolean", "Public reply (default true) or internal note", false),
                    new ParameterDef("status", "string", "New status (optional)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = PluginHttp.str(params, "ticket_id");
            String body = PluginHttp.str(params, "body");
            if (id.isEmpty() || body.isEmpty()) return ToolResult.fail("ticket_id and body are required");
            Map<String, Object> t = new LinkedHashMap<>();
            // The comment is public unless 'public' is false, so an internal note has to be asked
            // for explicitly.
            t.put("comment", Map.of("body", body, "public", PluginHttp.boolParam(params, "public", true)));
            String status = PluginHttp.str(params, "status");
            // Status is sent as given, without the lowercasing applied to priority at creation.
            if (!status.isEmpty()) t.put("status", status);
            try {
                // The PUT sends the comment and the optional status together and returns the
                // updated ticket in the same flattened shape.
                return PluginHttp.okJson(ticket(call("PUT", "/tickets/" + PluginHttp.enc(id) + ".json", Map.of("ticket", t)).path("ticket")));
            } catch (Exception e) {
                return PluginHttp.fail(e);
            }
        }
    }
}
