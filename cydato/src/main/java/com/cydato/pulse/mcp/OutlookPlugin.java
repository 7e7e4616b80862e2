/*
 * Exposes six mailbox and calendar tools to the MCP host; each one reads its arguments through
 * requireStr and intParam, builds a Graph /me request, and renders the JSON reply as Markdown
 * text. All tools share the single MicrosoftGraphClient held in graph, so initialize must run
 * before any tool executes, and shutdown hands cleanup to that client. Replies carrying a "value"
 * array are cut into per-item JSON strings by splitObjects, and single fields are pulled out with
 * MicrosoftGraphClient.extractJson rather than a full JSON parser. Request bodies for sending mail
 * and creating events are assembled as strings, with every user value passed through esc. Errors
 * thrown inside each tool's try block come back as ToolResult.fail messages.
 */
package com.cydato.pulse.mcp;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Microsoft Outlook MCP plugin — reads and searches messages in the signed-in
 * user's mailbox, sends mail as them, and manages calendar events, all via
 * Microsoft Graph ({@code /me} endpoints).
 *
 * <p>Connection and configuration are handled by {@link MicrosoftGraphClient}.
 */
public final class OutlookPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(OutlookPlugin.class);

    /**
     * One Graph client owned by this plugin instance; the inner tool classes are non-static and
     * reach it through the enclosing instance, so every tool shares its connection state.
     */
    private final MicrosoftGraphClient graph = new MicrosoftGraphClient();

    @Override public String pluginId()    { return "outlook"; }
    @Override public String displayName() { return "Microsoft Outlook"; }
    @Override public String description() {
        return "Read, search, and send Outlook email and manage calendar events for the signed-in Microsoft 365 user. "
             + "Agents can triage the inbox, reply, and schedule meetings via Microsoft Graph.";
    }
    @Override public boolean isConnected() { return graph.isConnected(); }

    @Override
    public List<ConfigField> getConfigFields() {
        return MicrosoftGraphClient.configFields();
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // The config map is handed on together with the "Outlook" label; the keys it is expected
        // to hold are the ones returned by configFields.
        graph.initialize(config, "Outlook");
        log.info("Outlook plugin initialized");
    }

    @Override
    public List<McpTool> getTools() {
        // A new set of tool objects is built on each call; they hold no fields of their own and
        // send all requests through graph.
        return List.of(
                new ListMessagesTool(),
                new GetMessageTool(),
                new SearchMessagesTool(),
                new SendMailTool(),
                new ListEventsTool(),
                new CreateEventTool());
    }

    @Override
    public void shutdown() {
        graph.shutdown();
        log.info("Outlook plugin shut down");
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static String requireStr(Map<String, Object> p, String key) {
        Object v = p.get(key);
        if (v == null) return "";
        String s = v.toString();
        return (s.isBlank() || "null".equals(s)) ? "" : s.trim();
    }

    private static int intParam(Map<String, Object> p, String key, int def) {
        Object v = p.get(key);
        // A JSON number is truncated by intValue, so 20.9 gives 20. Other values are parsed as
        // text, so "15" gives 15, while "ten" or "1.5" fall back to def.
        if (v instanceof Number n) return n.intValue();
        if (v != null) {
            try { return Integer.parseInt(v.toString().trim()); } catch (NumberFormatException e) { return def; }
        }
        return def;
    }

    // ── Tools ─────────────────────────────────────────────────────────────

    private class ListMessagesTool implements McpTool {
        @Override public String name()        { return "outlook.list_messages"; }
        @Override public String description() {
            return "List recent messages from the user's inbox (newest first). Returns subject, sender, received date, read flag, and message id.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("max_results", "number", "Maximum messages (default: 20)", false),
                    new ParameterDef("unread_only", "boolean", "Only unread messages (default: false)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            int    max = intParam(params, "max_results", 20);
            // Accepts either a JSON boolean or its text; Boolean.parseBoolean treats anything
            // other than a case-insensitive "true", including "", as false.
            boolean unreadOnly = Boolean.parseBoolean(requireStr(params, "unread_only"));
            try {
                // Orders newest first by receivedDateTime; spaces inside the OData expressions are
                // written as %20 directly in the literal path.
                String path = "/me/mailFolders/inbox/messages?$top=" + max
                        + "&$orderby=receivedDateTime%20desc&$select=id,subject,from,receivedDateTime,isRead,bodyPreview";
                // The unread filter is appended to the same query, so $top still caps how many
                // messages come back.
                if (unreadOnly) path += "&$filter=isRead%20eq%20false";
                String json = graph.get(path);
                List<String> msgs = splitObjects(json);
                // An empty list also results when unread_only filters out every message, so this
                // text is returned in that case too.
                if (msgs.isEmpty()) return ToolResult.ok("Inbox is empty.");
                StringBuilder sb = new StringBuilder(msgs.size() + " message(s):\n\n");
                for (String m : msgs) {
                    // Unread messages get a bullet, decided by a plain substring check for the
                    // compact form "isRead":true; any other spelling of that pair is treated as
                    // unread.
                    String read = m.contains("\"isRead\":true") ? "" : "● ";
                    sb.append(read).append("**").append(MicrosoftGraphClient.extractJson(m, "subject")).append("**\n");
                    // With the $select above, the only address field in each item is the one under
                    // from.emailAddress, so this is the sender.
                    String addr = MicrosoftGraphClient.extractJson(m, "address");
                    if (!addr.isBlank()) sb.append("   From: ").append(addr).append("\n");
                    String when = MicrosoftGraphClient.extractJson(m, "receivedDateTime");
                    if (!when.isBlank()) sb.append("   ").append(when).append("\n");
                    // The id is printed in backticks so an agent can copy it into get_message.
                    sb.append("   ID: `").append(MicrosoftGraphClient.extractJson(m, "id")).append("`\n\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list messages: " + e.getMessage());
            }
        }
    }

    private class GetMessageTool implements McpTool {
        @Override public String name()        { return "outlook.get_message"; }
        @Override public String description() { return "Get the full body and headers of one message by id."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("message_id", "string", "Message id", true));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = requireStr(params, "message_id");
            if (id.isEmpty()) return ToolResult.fail("message_id is required");
            try {
                // The id is passed through enc before it becomes a path segment; $select limits
                // the reply to the fields printed below.
                String json = graph.get("/me/messages/" + MicrosoftGraphClient.enc(id)
                        + "?$select=subject,from,toRecipients,receivedDateTime,body");
                StringBuilder sb = new StringBuilder();
                sb.append("**").append(MicrosoftGraphClient.extractJson(json, "subject")).append("**\n");
                sb.append("From: ").append(MicrosoftGraphClient.extractJson(json, "address")).append("\n");
                sb.append("Received: ").append(MicrosoftGraphClient.extractJson(json, "receivedDateTime")).append("\n\n");
                // content is the text inside the body object, appended in whatever contentType the
                // reply carries.
                sb.append(MicrosoftGraphClient.extractJson(json, "content"));
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to get message: " + e.getMessage());
            }
        }
    }

    private class SearchMessagesTool implements McpTool {
        @Override public String name()        { return "outlook.search_messages"; }
        @Override public String description() {
            return "Full-text search the mailbox (subject, body, sender). Returns matching subjects, senders, and message ids.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("query", "string", "Search text", true),
                    new ParameterDef("max_results", "number", "Maximum results (default: 20)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String query = requireStr(params, "query");
            if (query.isEmpty()) return ToolResult.fail("query is required");
            int max = intParam(params, "max_results", 20);
            try {
                // The query is wrapped in double quotes before encoding, so input such as invoice
                // march is sent to $search as the single quoted term "invoice march".
                String json = graph.get("/me/messages?$search=" + MicrosoftGraphClient.enc("\"" + query + "\"")
                        + "&$top=" + max + "&$select=id,subject,from,receivedDateTime");
                List<String> msgs = splitObjects(json);
                if (msgs.isEmpty()) return ToolResult.ok("No messages found for: " + query);
                StringBuilder sb = new StringBuilder(msgs.size() + " result(s):\n\n");
                // Results are numbered from 1 in the order Graph returns them.
                for (int i = 0; i < msgs.size(); i++) {
                    String m = msgs.get(i);
                    sb.append(i + 1).append(". **").append(MicrosoftGraphClient.extractJson(m, "subject")).append("**");
                    String addr = MicrosoftGraphClient.extractJson(m, "address");
                    if (!addr.isBlank()) sb.append(" — ").append(addr);
                    sb.append("\n   ID: `").append(MicrosoftGraphClient.extractJson(m, "id")).append("`\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Search failed: " + e.getMessage());
            }
        }
    }

    private class SendMailTool implements McpTool {
        @Override public String name()        { return "outlook.send_mail"; }
        @Override public String description() {
            return "Send an email as the signed-in user. Provide comma-separated recipients, a subject, and a body (HTML or plain text).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("to", "string", "Comma-separated recipient email addresses", true),
                    new ParameterDef("subject", "string", "Subject line", true),
                    new ParameterDef("body", "string", "Message body", true),
                    new ParameterDef("html", "boolean", "Treat body as HTML (default: false)", false),
                    new ParameterDef("cc", "string", "Comma-separated CC addresses", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String to      = requireStr(params, "to");
            String subject = requireStr(params, "subject");
            String body    = requireStr(params, "body");
            // Required fields are checked in this order, so only the first missing one is
            // reported.
            if (to.isEmpty())      return ToolResult.fail("to is required");
            if (subject.isEmpty()) return ToolResult.fail("subject is required");
            if (body.isEmpty())    return ToolResult.fail("body is required");
            // html is optional; anything other than "true" sends the body as Text.
            boolean html = Boolean.parseBoolean(requireStr(params, "html"));
            String cc    = requireStr(params, "cc");
            try {
                String contentType = html ? "HTML" : "Text";
                StringBuilder msg = new StringBuilder();
                // The sendMail payload wraps a message object. Subject, body and every address go
                // through esc before being placed inside JSON string literals.
                msg.append("{\"message\":{")
                   .append("\"subject\":\"").append(MicrosoftGraphClient.esc(subject)).append("\",")
                   .append("\"body\":{\"contentType\":\"").append(contentType)
                   .append("\",\"content\":\"").append(MicrosoftGraphClient.esc(body)).append("\"},")
                   .append("\"toRecipients\":").append(recipients(to));
                // ccRecipients is added only when cc is non-empty after trimming.
                if (!cc.isEmpty()) msg.append(",\"ccRecipients\":").append(recipients(cc));
                // The first brace closes the message object, then saveToSentItems is added and the
                // outer object is closed, balancing the two braces opened at the start.
                msg.append("},\"saveToSentItems\":true}");
                // The response body is ignored; success is reported whenever post returns without
                // throwing.
                graph.post("/me/sendMail", msg.toString());
                log.info("outlook.send_mail: '{}' to {}", subject, to);
                return ToolResult.ok("Email **" + subject + "** sent to " + to + ".");
            } catch (Exception e) {
                return ToolResult.fail("Failed to send mail: " + e.getMessage());
            }
        }

        private String recipients(String csv) {
            StringBuilder sb = new StringBuilder("[");
            String[] addrs = csv.split(",");
            for (int i = 0; i < addrs.length; i++) {
                String a = addrs[i].trim();
                if (a.isEmpty()) continue;
                if (sb.length() > 1) sb.append(",");
                sb.append("{\"emailAddress\":{\"address\":\"").append(MicrosoftGraphClient.esc(a)).append("\"}}");
            }
            return sb.append("]").toString();
        }
    }

    private class ListEventsTool implements McpTool {
        @Override public String name()        { return "outlook.list_events"; }
        @Override public String description() {
            return "List upcoming calendar events (soonest first). Returns subject, start, end, location, and event id.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("max_results", "number", "Maximum events (default: 20)", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            int max = intParam(params, "max_results", 20);
            try {
                // Current UTC time truncated to whole seconds, formatted by LocalDateTime.toString
                // without an offset. That form drops the seconds part when it is zero, giving
                // yyyy-MM-ddTHH:mm.
                String now = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString();
                // Keeps only events whose start is at or after now and sorts them ascending.
                // Events that have already started but not yet ended are therefore left out.
                String json = graph.get("/me/events?$top=" + max
                        + "&$filter=start/dateTime%20ge%20'" + now + "'"
                        + "&$orderby=start/dateTime&$select=id,subject,start,end,location");
                List<String> events = splitObjects(json);
                if (events.isEmpty()) return ToolResult.ok("No upcoming events.");
                StringBuilder sb = new StringBuilder(events.size() + " event(s):\n\n");
                for (String ev : events) {
                    sb.append("**").append(MicrosoftGraphClient.extractJson(ev, "subject")).append("**\n");
                    // Only one dateTime value is printed per event, even though both start and end
                    // carry that key.
                    sb.append("   ").append(MicrosoftGraphClient.extractJson(ev, "dateTime")).append("\n");
                    // With the $select above, displayName comes from the location object; events
                    // with no location text skip this line.
                    String loc = MicrosoftGraphClient.extractJson(ev, "displayName");
                    if (!loc.isBlank()) sb.append("   📍 ").append(loc).append("\n");
                    sb.append("   ID: `").append(MicrosoftGraphClient.extractJson(ev, "id")).append("`\n\n");
                }
                return ToolResult.ok(sb.toString());
            } catch (Exception e) {
                return ToolResult.fail("Failed to list events: " + e.getMessage());
            }
        }
    }

    private class CreateEventTool implements McpTool {
        @Override public String name()        { return "outlook.create_event"; }
        @Override public String description() {
            return "Create a calendar event. Times are ISO-8601 (e.g. 2026-06-10T14:00:00). Provide a timezone (default: UTC).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("subject", "string", "Event title", true),
                    new ParameterDef("start", "string", "Start datetime (ISO-8601, no offset)", true),
                    new ParameterDef("end", "string", "End datetime (ISO-8601, no offset)", true),
                    new ParameterDef("timezone", "string", "IANA/Windows timezone (default: UTC)", false),
                    new ParameterDef("location", "string", "Location text", false),
                    new ParameterDef("attendees", "string", "Comma-separated attendee emails", false),
                    new ParameterDef("body", "string", "Event description", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String subject = requireStr(params, "subject");
            String start   = requireStr(params, "start");
            String end     = requireStr(params, "end");
            // As in send_mail, the first missing required field is the one reported.
            if (subject.isEmpty()) return ToolResult.fail("subject is required");
            if (start.isEmpty())   return ToolResult.fail("start is required");
            if (end.isEmpty())     return ToolResult.fail("end is required");
            String tz = requireStr(params, "timezone");
            // The same zone, UTC by default, applies to both start and end.
            if (tz.isEmpty()) tz = "UTC";
            String location = requireStr(params, "location");
            String attendees = requireStr(params, "attendees");
            String body = requireStr(params, "body");
            try {
                StringBuilder ev = new StringBuilder();
                // start and end are escaped but not parsed here, so a badly formed datetime only
                // shows up as a Graph error caught below.
                ev.append("{\"subject\":\"").append(MicrosoftGraphClient.esc(subject)).append("\",")
                  .append("\"start\":{\"dateTime\":\"").append(MicrosoftGraphClient.esc(start))
                  .append("\",\"timeZone\":\"").append(MicrosoftGraphClient.esc(tz)).append("\"},")
                  .append("\"end\":{\"dateTime\":\"").append(MicrosoftGraphClient.esc(end))
                  .append("\",\"timeZone\":\"").append(MicrosoftGraphClient.esc(tz)).append("\"}");
                // location and body are optional and are added only when non-empty; the body is
                // always sent as Text.
                if (!location.isEmpty())
                    ev.append(",\"location\":{\"displayName\":\"").append(MicrosoftGraphClient.esc(location)).append("\"}");
                if (!body.isEmpty())
                    ev.append(",\"body\":{\"contentType\":\"Text\",\"content\":\"").append(MicrosoftGraphClient.esc(body)).append("\"}");
                // Every attendee is added as type required; the first flag places commas only
                // between entries that were actually written, so blank entries are skipped. If all
                // entries are blank the array stays empty.
                if (!attendees.isEmpty()) {
                    ev.append(",\"attendees\":[");
                    String[] arr = attendees.split(",");
                    boolean first = true;
                    for (String a : arr) {
                        String addr = a.trim();
                        if (addr.isEmpty()) continue;
                        if (!first) ev.append(",");
                        ev.append("{\"emailAddress\":{\"address\":\"").append(MicrosoftGraphClient.esc(addr)).append("\"},\"type\":\"required\"}");
                        first = false;
                    }
                    ev.append("]");
                }
                ev.append("}");
                // The id shown to the caller is read from the event object that post returns.
                String json = graph.post("/me/events", ev.toString());
                String id = MicrosoftGraphClient.extractJson(json, "id");
                log.info("outlook.create_event: '{}' {} → {}", subject, start, id);
                return ToolResult.ok("Event **" + subject + "** created. ID: `" + id + "`");
            } catch (Exception e) {
                return ToolResult.fail("Failed to create event: " + e.getMessage());
            }
        }
    }

    // ── Array splitter (top-level JSON objects inside "value":[...]) ───────

    static List<String> splitObjects(String json) {
        // Splits a Graph collection reply into the raw JSON text of each top-level object in its
        // value array. For example {"value":[{"id":"a","from":{"x":1}},{"id":"b"}]} yields two
        // strings, and the first one keeps its nested from object. An empty array yields an empty
        // list.
        List<String> out = new ArrayList<>();
        // The scan starts at the "[" that follows the "value" key. Without that key it starts at
        // 0, so a single-object reply comes back as a one-element list holding the whole object.
        int i = json.indexOf("\"value\"");
        int from = (i < 0) ? 0 : json.indexOf('[', i);
        if (from < 0) from = 0;
        int depth = 0, start = -1;
        boolean inStr = false, escaped = false;
        // String state is tracked so braces and brackets inside quoted text are not counted;
        // escaped makes sure a backslash-quote does not end the string.
        for (int p = from; p < json.length(); p++) {
            char c = json.charAt(p);
            if (inStr) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inStr = false;
                continue;
            }
            if (c == '"') inStr = true;
            else if (c == '{') { if (depth == 0) start = p; depth++; }
            else if (c == '}') { if (--depth == 0 && start >= 0) { out.add(json.substring(start, p + 1)); start = -1; } }
            else if (c == ']' && depth == 0) break;
        }
        return out;
    }
}
