/*
 * Stores human review requests as rows in the pulse_pending_approvals table and exposes three MCP
 * tools to create, read and list them. A request inserts a pending row, then may send a
 * notification through another installed MCP tool chosen by channel. Later, resolve flips the row
 * with a conditional update so only one decision wins, and for an approval it publishes the draft
 * on the row's resolved topic through the event bus. A DataSource must be injected before any data
 * method runs, because injection also creates the table and index. Without an MCP server no
 * notification is sent; without an event bus, approving a row that has a non-blank topic fails and
 * the row stays pending.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.SingleConnectionDataSource;
import com.cydato.pulse.security.OrgContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pauses pipelines on a human review step.
 *
 * <p>Pipelines look like:
 *
 * <pre>
 *   llm.chat → [this plugin] request_approval → (any subscriber on the
 *                                                 resolvedTopic sees the
 *                                                 draft only after you
 *                                                 approve in the UI)
 * </pre>
 *
 * <p>The plugin:
 * <ol>
 *   <li>Persists the draft in {@code pulse_pending_approvals}</li>
 *   <li>Optionally notifies a reviewer on Slack / WhatsApp / Telegram /
 *       email with a short message and a link back to the approval page</li>
 *   <li>Publishes the draft onto a user-chosen {@code resolvedTopic} ONLY
 *       when the reviewer approves. Rejections land on the row with the
 *       feedback and never touch the downstream topic.</li>
 * </ol>
 *
 * <p>Duplicate resolve attempts are contained by a status check that only
 * flips a row out of {@code pending} once.
 */
public class HumanApprovalPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(HumanApprovalPlugin.class);
    /**
     * Shared by the tools, which serialize their results with it, and by the emit path, which
     * parses stored drafts back into JSON trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * These are the values kept in the status column. Only pending rows can be resolved; resolve
     * moves them to approved or rejected, or back to pending when publishing an approval fails.
     */
    public static final String STATUS_PENDING  = "pending";
    public static final String STATUS_APPROVED = "approved";
    public static final String STATUS_REJECTED = "rejected";

    /**
     * The fields are volatile so a value set by a setter is visible to tool calls on other
     * threads. Methods read each field into a local once, so a null check and the later use see
     * the same instance.
     */
    private volatile DataSource dataSource;
    private volatile EmbeddedMcpServer mcpServer;
    private volatile OrgScopedMcpRuntime orgScopedMcpRuntime;
    private volatile PulseEventBus eventBus;

    /**
     * Wraps one connection as a DataSource and goes through setDataSource, so the schema is
     * created the same way.
     */
    @Deprecated
    public void setConnection(Connection connection) {
        setDataSource(SingleConnectionDataSource.of(Objects.requireNonNull(connection, "connection")));
    }

    /**
     * Injecting the data source also runs the schema DDL, so this call must come before
     * requestApproval, getApproval, listApprovals or resolve.
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        initSchema();
    }

    public void setMcpServer(EmbeddedMcpServer mcpServer) {
        this.mcpServer = mcpServer;
    }

    public void setOrgScopedMcpRuntime(OrgScopedMcpRuntime runtime) {
        this.orgScopedMcpRuntime = runtime;
    }

    public void setEventBus(PulseEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override public String pluginId() { return "human-approval"; }
    @Override public String displayName() { return "Human Approval Gate"; }
    @Override public String description() {
        return "Pauses a pipeline on a human review step: persists the draft, "
             + "pings a Slack channel / WhatsApp number / Telegram chat / email, "
             + "and resumes the pipeline on the resolvedTopic once the reviewer approves.";
    }
    /**
     * Connected only means a data source has been injected; that is also why initialize ignores
     * its config.
     */
    @Override public boolean isConnected() { return dataSource != null; }
    @Override public List<ConfigField> getConfigFields() { return List.of(); }
    @Override public void initialize(Map<String, String> config) { /* no-op — DS is injected */ }
    @Override public void shutdown() { /* no-op */ }

    /**
     * Each call builds new tool instances; they are inner classes that call back into this
     * plugin's public methods.
     */
    @Override
    public List<McpTool> getTools() {
        return List.of(new RequestApproval(), new CheckStatus(), new ListPending());
    }

    /**
     * Both statements use IF NOT EXISTS, so repeated injection reuses an existing table. The index
     * on (status, requested_at DESC) matches the filter and ordering that listApprovals uses.
     */
    private void initSchema() {
        try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_pending_approvals (
                    id              VARCHAR(36) PRIMARY KEY,
                    status          VARCHAR(16) NOT NULL,
                    draft_json      CLOB NOT NULL,
                    channel         VARCHAR(32),
                    contact         VARCHAR(255),
                    notes           CLOB,
                    resolved_topic  VARCHAR(255),
                    requested_at    BIGINT NOT NULL,
                    resolved_at     BIGINT,
                    decided_by      VARCHAR(64),
                    feedback        CLOB
                )
            """);
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_pulse_pending_approvals_status
                ON pulse_pending_approvals (status, requested_at DESC)
            """);
        } catch (SQLException e) {
            throw new RuntimeException("Failed to init pulse_pending_approvals", e);
        }
    }

    // ── Public API ──────────────────────────────────────────────────

    /**
     * Create a pending approval, optionally fire a notification. Returns
     * the new {@code approvalId} so the pipeline node can publish it or
     * return it to whoever called the trigger.
     */
    public String requestApproval(String draftJson,
                                  String resolvedTopic,
                                  String channel,
                                  String contact,
                                  String notes) {
        // Fails fast with IllegalStateException when no data source has been set, before any id is
        // generated.
        requireConnection();
        // A random UUID string is 36 characters, which matches the id column width.
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ins = conn.prepareStatement(
                 "INSERT INTO pulse_pending_approvals "
               + "(id, status, draft_json, channel, contact, notes, resolved_topic, requested_at) "
               + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)"
             )
        ) {
            ins.setString(1, id);
            ins.setString(2, STATUS_PENDING);
            // draft_json is NOT NULL, so a null draft is stored as an empty JSON object.
            ins.setString(3, draftJson == null ? "{}" : draftJson);
            ins.setString(4, channel);
            ins.setString(5, contact);
            ins.setString(6, notes);
            ins.setString(7, resolvedTopic);
            ins.setLong(8, now);
            // The row is written before any notification, so the link in the message points at an
            // id that already exists.
            ins.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to record approval request", e);
        }

        // Best-effort notification — we don't fail the request if a Slack
        // hiccup happens, the reviewer also sees the pending row in the UI.
        if (channel != null && contact != null) {
            // A message needs both a channel and an address; if either is null, the row is created
            // without any notification.
            notifyBestEffort(id, channel, contact, notes);
        }

        return id;
    }

    /** Read a single approval by id (null when not found). */
    public Map<String, Object> getApproval(String id) {
        requireConnection();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "SELECT id, status, draft_json, channel, contact, notes, resolved_topic, "
               + "requested_at, resolved_at, decided_by, feedback "
               + "FROM pulse_pending_approvals WHERE id = ?"
             )
        ) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // id is the primary key, so there is at most one row; none gives null rather than
                // an exception.
                return rs.next() ? rowToMap(rs) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load approval " + id, e);
        }
    }

    /**
     * List approvals, optionally filtered by status. Defaults to the
     * most recently-requested rows first.
     */
    public List<Map<String, Object>> listApprovals(String statusFilter, int limit) {
        requireConnection();
        // Clamps the limit to 1..500. For example, 0 becomes 1, 1000 becomes 500 and 50 stays 50.
        int cappedLimit = Math.max(1, Math.min(500, limit));
        // Two statements are kept because the status filter shifts the LIMIT placeholder from
        // position 1 to position 2.
        String sql = statusFilter == null
            ? "SELECT id, status, draft_json, channel, contact, notes, resolved_topic, "
              + "requested_at, resolved_at, decided_by, feedback "
              + "FROM pulse_pending_approvals ORDER BY requested_at DESC LIMIT ?"
            : "SELECT id, status, draft_json, channel, contact, notes, resolved_topic, "
              + "requested_at, resolved_at, decided_by, feedback "
              + "FROM pulse_pending_approvals WHERE status = ? ORDER BY requested_at DESC LIMIT ?";
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Parameters are bound in the positions of whichever statement was chosen above.
            if (statusFilter == null) {
                ps.setInt(1, cappedLimit);
            } else {
                ps.setString(1, statusFilter);
                ps.setInt(2, cappedLimit);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(rowToMap(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list approvals", e);
        }
        return rows;
    }

    /**
     * Resolve an approval. Writes the final state on the row, then — for
     * approved rows — publishes the draft onto the resolvedTopic. Returns
     * the updated row (or null if the id is unknown). Idempotent: already-
     * resolved rows are returned unchanged.
     */
    public Map<String, Object> resolve(String approvalId,
                                       boolean approved,
                                       String decidedBy,
                                       String feedback) {
        requireConnection();
        // A missing id gives null, and a row that is already approved or rejected is returned
        // exactly as stored.
        Map<String, Object> row = getApproval(approvalId);
        if (row == null) return null;
        if (!STATUS_PENDING.equals(row.get("status"))) return row;

        long now = System.currentTimeMillis();
        String newStatus = approved ? STATUS_APPROVED : STATUS_REJECTED;

        try {
            // The update only matches while the row is still pending, which makes check-and-set
            // one statement. If two reviewers both read the row as pending, the first update
            // changes 1 row and the second changes 0 and returns the first decision.
            int updated = updateStatus(approvalId, STATUS_PENDING, newStatus, now, decidedBy, feedback);
            if (updated == 0) {
                // Race with a concurrent resolve — return current row.
                return getApproval(approvalId);
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to resolve approval " + approvalId, e);
        }

        if (approved) {
            try {
                // row is the snapshot read before the update; it still holds the draft and
                // resolved topic needed for publishing.
                emitOnResolvedTopic(row, feedback);
            } catch (RuntimeException e) {
                // Put the row back to pending so the approval can be retried.
                try {
                    // The revert expects approved and sets pending, clearing resolved_at,
                    // decided_by and feedback, so a retry sees a clean pending row. If the revert
                    // fails too, its error is attached to the publish error instead of replacing
                    // it.
                    updateStatus(approvalId, STATUS_APPROVED, STATUS_PENDING, null, null, null);
                } catch (SQLException revert) {
                    e.addSuppressed(revert);
                }
                throw e;
            }
        }
        // Re-reads the row so the caller sees the stored status, resolvedAt and decidedBy.
        return getApproval(approvalId);
    }

    /** Writes the status and decision fields while the row still holds {@code expected}; returns the rows changed. */
    private int updateStatus(String approvalId, String expected, String status, Long resolvedAt,
                             String decidedBy, String feedback) throws SQLException {
        // The status condition in the WHERE clause is what makes a concurrent or repeated
        // transition change 0 rows.
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE pulse_pending_approvals "
               + "SET status = ?, resolved_at = ?, decided_by = ?, feedback = ? "
               + "WHERE id = ? AND status = ?"
             )
        ) {
            ps.setString(1, status);
            // setLong cannot take null, so a null resolvedAt is bound as SQL NULL; the revert path
            // relies on this.
            if (resolvedAt == null) ps.setNull(2, java.sql.Types.BIGINT); else ps.setLong(2, resolvedAt);
            ps.setString(3, decidedBy);
            ps.setString(4, feedback);
            ps.setString(5, approvalId);
            ps.setString(6, expected);
            return ps.executeUpdate();
        }
    }

    private void emitOnResolvedTopic(Map<String, Object> row, String feedback) {
        // Keys here are rowToMap's camelCase names, not column names.
        String topic = (String) row.get("resolvedTopic");
        // With no topic nothing is published, and the approval still stands as approved.
        if (topic == null || topic.isBlank()) return;
        PulseEventBus bus = eventBus;
        // Throwing here makes resolve put the row back to pending.
        if (bus == null) {
            throw new IllegalStateException("No event bus to emit approval " + row.get("id")
                    + " on resolvedTopic " + topic);
        }
        try {
            // A LinkedHashMap keeps approvalId, status, feedback and draft in that order in the
            // published JSON.
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("approvalId", row.get("id"));
            payload.put("status", STATUS_APPROVED);
            payload.put("feedback", feedback);
            // Forward the original draft so downstream nodes see it.
            Object draftJson = row.get("draftJson");
            // The stored draft is parsed back so subscribers get nested JSON rather than a quoted
            // string. For example, {"title":"Hi"} arrives as draft: {"title":"Hi"}. Text that does
            // not parse as JSON is forwarded as the raw string.
            if (draftJson instanceof String json && !json.isBlank()) {
                try {
                    payload.put("draft", MAPPER.readValue(json, Object.class));
                } catch (Exception e) {
                    payload.put("draft", json);
                }
            }
            bus.publish(topic, null, MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            throw new RuntimeException("Failed to emit approval " + row.get("id")
                    + " on resolvedTopic " + topic, e);
        }
    }

    // ── Notification (best-effort) ──────────────────────────────────

    private void notifyBestEffort(String approvalId, String channel, String contact, String notes) {
        EmbeddedMcpServer server = mcpServer;
        // Without an MCP server the request simply goes un-notified, and nothing is logged.
        if (server == null) return;
        String tool;
        // Matching is case-insensitive, so "Slack" and "SLACK" both pick the Slack tool; any other
        // channel name gives no tool.
        switch (channel.toLowerCase(Locale.ROOT)) {
            case "slack"    -> tool = "slack.send_message";
            case "whatsapp" -> tool = "whatsapp.send_message";
            case "telegram" -> tool = "telegram.send_message";
            case "email"    -> tool = "sendgrid.send_email";
            default -> tool = null;
        }
        // The chosen tool must be registered on the server; otherwise only an info line is logged
        // and the pending row remains.
        if (tool == null || !server.hasTool(tool)) {
            log.info("Approval {} created without notification — {} plugin not installed", approvalId, channel);
            return;
        }
        // For id abc and notes "Check tone", the body is the fixed sentence, a blank line, "Check
        // tone", a blank line, then "Open: /approvals/abc". Blank notes are left out together with
        // their blank line.
        String body = "Pulse needs your review on an approval request."
                    + (notes == null || notes.isBlank() ? "" : "\n\n" + notes)
                    + "\n\nOpen: /approvals/" + approvalId;
        // Each tool names its recipient and text parameters differently. contact is non-null here
        // because requestApproval checked it before calling.
        Map<String, Object> params = switch (channel.toLowerCase(Locale.ROOT)) {
            case "slack"    -> Map.of("channel", contact, "text", body);
            case "whatsapp" -> Map.of("to", contact, "message", body);
            case "telegram" -> Map.of("chat_id", contact, "text", body);
            case "email"    -> Map.of("to", contact,
                                      "subject", "Pulse approval needed",
                                      "body", body);
            default -> Map.of();
        };

        try {
            var scoped = orgScopedMcpRuntime;
            String orgId = OrgContext.get();
            McpTool.ToolResult result;
            // When an org-scoped runtime and an org id from OrgContext are both present, the tool
            // runs for that org. A missing org id or the value "__bypass__" uses the server-wide
            // tool instead.
            if (scoped != null && orgId != null && !"__bypass__".equals(orgId)) {
                result = scoped.executeTool(orgId, tool, params);
            } else {
                result = server.executeTool(tool, params);
            }
            // A failed or missing result is only logged; requestApproval still returns the id.
            if (result == null || !result.success()) {
                log.warn("Approval {} notification via {} failed: {}",
                        approvalId, tool, result == null ? "no result" : result.error());
            }
        } catch (Exception e) {
            log.warn("Approval {} notification via {} threw: {}", approvalId, tool, e.getMessage());
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────

    private void requireConnection() {
        // Guards every public data method so they fail with a clear state error instead of a
        // NullPointerException.
        if (dataSource == null) {
            throw new IllegalStateException(
                "HumanApprovalPlugin has no JDBC connection — call setConnection() before use."
            );
        }
    }

    /**
     * Builds the camelCase map that check_status returns as JSON and that emitOnResolvedTopic
     * reads by key.
     */
    private static Map<String, Object> rowToMap(ResultSet rs) throws SQLException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id",            rs.getString("id"));
        m.put("status",        rs.getString("status"));
        m.put("draftJson",     rs.getString("draft_json"));
        m.put("channel",       rs.getString("channel"));
        m.put("contact",       rs.getString("contact"));
        m.put("notes",         rs.getString("notes"));
        m.put("resolvedTopic", rs.getString("resolved_topic"));
        // requested_at is NOT NULL, so getLong always reads a real timestamp here.
        m.put("requestedAt",   rs.getLong("requested_at"));
        long resolved = rs.getLong("resolved_at");
        // getLong returns 0 for SQL NULL, so wasNull decides; pending rows have no resolvedAt key
        // at all.
        if (!rs.wasNull()) m.put("resolvedAt", resolved);
        m.put("decidedBy",     rs.getString("decided_by"));
        m.put("feedback",      rs.getString("feedback"));
        return m;
    }

    // ═══════════════════════════ MCP Tools ════════════════════════

    private final class RequestApproval implements McpTool {
        /**
         * Tool names are prefixed with this plugin's id.
         */
        @Override public String name() { return "human-approval.request_approval"; }

        @Override public String description() {
            return "Call this when a pipeline has produced a draft that must be reviewed by "
                 + "a human before publishing. Stores the draft + optionally pings the reviewer "
                 + "on Slack / WhatsApp / Telegram / email, and returns an approvalId. The "
                 + "pipeline node that calls this should stop afterwards; the next node must "
                 + "subscribe to the resolvedTopic you pass in, because once the reviewer "
                 + "approves via the /approvals page we emit the draft there.";
        }

        @Override public List<ParameterDef> parameters() {
            return List.of(
                new ParameterDef("draft",         "object",  "The payload a human will review (JSON object or string)", true),
                new ParameterDef("resolvedTopic", "string",  "Pipeline topic where the draft will be emitted on approval. Make sure the next node subscribes to it.", true),
                new ParameterDef("channel",       "string",  "Where to ping the reviewer: 'slack' | 'whatsapp' | 'telegram' | 'email'. Omit to just create the pending row silently.", false),
                new ParameterDef("contact",       "string",  "Channel-specific address (#content-review, +33…, @telegram_chat_id or numeric chat id, reviewer@mail.example)", false),
                new ParameterDef("notes",         "string",  "Free-form context shown to the reviewer alongside the draft", false)
            );
        }

        @Override public ToolResult execute(Map<String, Object> params) {
            // Arguments are checked in order: a null map, then draft, then resolvedTopic, each
            // giving its own failure message.
            if (params == null) return ToolResult.fail("parameters are required");
            Object draft = params.get("draft");
            // strOrNull treats a blank or literal "null" topic as missing, so such input is
            // rejected.
            String resolvedTopic = strOrNull(params.get("resolvedTopic"));

            if (draft == null) return ToolResult.fail("draft is required");
            if (resolvedTopic == null) return ToolResult.fail("resolvedTopic is required");

            String draftJson;
            try {
                // A string draft is stored as-is without being parsed; maps, lists and other
                // values are serialized to JSON by Jackson.
                draftJson = draft instanceof String s ? s : MAPPER.writeValueAsString(draft);
            } catch (Exception e) {
                return ToolResult.fail("Could not serialize draft: " + e.getMessage());
            }

            try {
                // Database errors from requestApproval come back as RuntimeException and are
                // turned into a failed tool result with the message.
                String id = requestApproval(
                    draftJson,
                    resolvedTopic,
                    strOrNull(params.get("channel")),
                    strOrNull(params.get("contact")),
                    strOrNull(params.get("notes"))
                );
                // reviewUrl is the same relative path that the notification message links to.
                return ToolResult.ok(MAPPER.writeValueAsString(Map.of(
                    "approvalId", id,
                    "status", STATUS_PENDING,
                    "reviewUrl", "/approvals/" + id
                )));
            } catch (Exception e) {
                return ToolResult.fail("Could not record approval: " + e.getMessage());
            }
        }
    }

    private final class CheckStatus implements McpTool {
        @Override public String name() { return "human-approval.check_status"; }
        @Override public String description() {
            return "Return the current status of an approval (pending | approved | rejected) "
                 + "plus the reviewer's feedback when resolved. Useful for pipelines that "
                 + "poll rather than subscribe to the resolved topic.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef(
                "approvalId", "string", "The id returned by request_approval", true
            ));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // A null parameter map is handled like a missing approvalId.
            String id = strOrNull(params == null ? null : params.get("approvalId"));
            if (id == null) return ToolResult.fail("approvalId is required");
            try {
                Map<String, Object> row = getApproval(id);
                if (row == null) return ToolResult.fail("No approval with id " + id);
                // Returns the full row, including draftJson as a string and resolvedAt only once
                // the row is resolved.
                return ToolResult.ok(MAPPER.writeValueAsString(row));
            } catch (Exception e) {
                return ToolResult.fail("Could not load approval: " + e.getMessage());
            }
        }
    }

    private final class ListPending implements McpTool {
        @Override public String name() { return "human-approval.list_pending"; }
        @Override public String description() {
            return "Return the approvals currently awaiting review (status=pending). Useful "
                 + "for admin / reporting flows that surface an operator's inbox. Defaults to "
                 + "the 50 most recent.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef(
                "limit", "integer", "Max rows to return, 1..500 (default 50)", false
            ));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The default of 50 is used when limit is absent or not numeric; for example, a string
            // "10" is ignored.
            int limit = 50;
            if (params != null && params.get("limit") instanceof Number n) {
                // Fractional numbers are truncated, so 12.9 becomes 12; listApprovals then clamps
                // the value into 1..500.
                limit = n.intValue();
            }
            try {
                return ToolResult.ok(MAPPER.writeValueAsString(Map.of(
                    "pending", listApprovals(STATUS_PENDING, limit)
                )));
            } catch (Exception e) {
                return ToolResult.fail("Could not list approvals: " + e.getMessage());
            }
        }
    }

    private static String strOrNull(Object v) {
        // Trims the text form of any value and maps empty or "null" to null. For example, "
        // #review " becomes "#review" and the number 42 becomes "42".
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }
}
