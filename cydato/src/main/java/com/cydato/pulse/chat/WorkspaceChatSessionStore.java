/*
 * Persists workspace chat sessions, their message history and short-lived pending tool actions in
 * three SQL tables that are created when the store is built. Callers create a session and append
 * messages; optional tool-call lists and pending-action maps are saved as JSON text. History is
 * read back only after getSession confirms that the session belongs to the given org and user. A
 * pending action is stored with an expiry five minutes ahead, and consumePendingAction reads it
 * and then deletes its row, so a later call for the same id finds nothing. Every method borrows
 * its own connection from the DataSource; SQL failures become RuntimeExceptions except in
 * consumePendingAction, which logs and returns null.
 */
package com.cydato.pulse.chat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sessions, messages, and pending actions for the workspace chat. Sessions are scoped to
 * {@code (orgId, userId)}.
 */
public final class WorkspaceChatSessionStore {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceChatSessionStore.class);
    /**
     * One shared mapper serves all instances and threads; Jackson's ObjectMapper is safe to share
     * once it is configured, and it is never reconfigured here.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * 5 × 60 × 1000 = 300000 ms, five minutes; storePendingAction adds it to the creation time to
     * get expires_at.
     */
    public static final long PENDING_TTL_MS = 5L * 60L * 1000L;

    /**
     * Each public method takes a fresh connection and closes it through try-with-resources, so no
     * connection is held between calls.
     */
    private final DataSource dataSource;

    public WorkspaceChatSessionStore(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        // The schema is set up eagerly, so an unreachable database makes the constructor throw
        // rather than the first query.
        initSchema();
    }

    /**
     * Every statement uses IF NOT EXISTS, so running it on each construction is harmless, but
     * existing tables are never altered to match these definitions.
     */
    private void initSchema() {
        try (Connection c = dataSource.getConnection(); Statement st = c.createStatement()) {
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_workspace_chat_sessions (
                    id VARCHAR(36) PRIMARY KEY,
                    org_id VARCHAR(64) NOT NULL,
                    user_id VARCHAR(64) NOT NULL,
                    title VARCHAR(512),
                    provider VARCHAR(64),
                    created_at BIGINT NOT NULL
                )""");
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_ws_sessions_org_user
                    ON pulse_workspace_chat_sessions (org_id, user_id, created_at DESC)""");
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_workspace_chat_messages (
                    id VARCHAR(36) PRIMARY KEY,
                    session_id VARCHAR(36) NOT NULL,
                    org_id VARCHAR(64) NOT NULL,
                    role VARCHAR(16) NOT NULL,
                    content CLOB NOT NULL,
                    tool_calls CLOB,
                    pending_action CLOB,
                    created_at BIGINT NOT NULL
                )""");
            // The index covers getHistory's lookup, which filters by session_id and orders by
            // created_at.
            st.execute("""
                CREATE INDEX IF NOT EXISTS idx_ws_messages_session
                    ON pulse_workspace_chat_messages (session_id, created_at)""");
            // This table has no secondary index; lookups and deletes go by the primary key id plus
            // owner columns.
            st.execute("""
                CREATE TABLE IF NOT EXISTS pulse_workspace_chat_pending_actions (
                    id VARCHAR(36) PRIMARY KEY,
                    session_id VARCHAR(36) NOT NULL,
                    org_id VARCHAR(64) NOT NULL,
                    user_id VARCHAR(64) NOT NULL,
                    tool_name VARCHAR(64) NOT NULL,
                    args CLOB NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT NOT NULL
                )""");
        } catch (SQLException e) {
            throw new RuntimeException("Failed to init workspace-chat schema", e);
        }
    }

    /**
     * Returns the new random UUID, which callers pass to the other methods as the session id.
     */
    public String createSession(String orgId, String userId, String title, String provider) {
        String id = UUID.randomUUID().toString();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT INTO pulse_workspace_chat_sessions "
                     + "(id, org_id, user_id, title, provider, created_at) VALUES (?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, orgId);
            ps.setString(3, userId);
            // A null title becomes the default text; provider may stay null because its column
            // allows it.
            ps.setString(4, title == null ? "New conversation" : title);
            ps.setString(5, provider);
            ps.setLong(6, System.currentTimeMillis());
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to create workspace chat session", e);
        }
    }

    /**
     * Returns null unless id, org and user all match, so a session that belongs to someone else
     * looks the same as one that does not exist.
     */
    public Map<String, Object> getSession(String orgId, String userId, String sessionId) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT id, title, provider, created_at FROM pulse_workspace_chat_sessions "
                     + "WHERE id = ? AND org_id = ? AND user_id = ?")) {
            ps.setString(1, sessionId);
            ps.setString(2, orgId);
            ps.setString(3, userId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", rs.getString("id"));
                // The same id is exposed under both "id" and "sessionId".
                out.put("sessionId", rs.getString("id"));
                out.put("title", rs.getString("title"));
                out.put("provider", rs.getString("provider"));
                // Epoch milliseconds become an ISO-8601 UTC string, e.g. 0 gives
                // "1970-01-01T00:00:00Z".
                out.put("createdAt", Instant.ofEpochMilli(rs.getLong("created_at")).toString());
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to read workspace session " + sessionId, e);
        }
    }

    /**
     * Inserts without checking that the session exists or matches orgId; ownership is checked only
     * when history is read.
     */
    public void appendMessage(String sessionId, String orgId, String role, String content,
                              List<Map<String, Object>> toolCalls, Map<String, Object> pendingAction) {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT INTO pulse_workspace_chat_messages "
                     + "(id, session_id, org_id, role, content, tool_calls, pending_action, created_at) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, sessionId);
            ps.setString(3, orgId);
            ps.setString(4, role);
            // content is NOT NULL in the schema, so null is stored as an empty string.
            ps.setString(5, content == null ? "" : content);
            // Null lists and maps stay SQL NULL, which makes getHistory leave the matching keys
            // out; if serialization fails, "{}" is stored instead.
            ps.setString(6, toolCalls == null ? null : safeJson(toolCalls));
            ps.setString(7, pendingAction == null ? null : safeJson(pendingAction));
            ps.setLong(8, System.currentTimeMillis());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to append workspace message", e);
        }
    }

    public List<Map<String, Object>> getHistory(String orgId, String userId, String sessionId) {
        // The user check happens only here, because the message query below filters by session and
        // org alone.
        Map<String, Object> session = getSession(orgId, userId, sessionId);
        // An unknown or foreign session yields an immutable empty list rather than null.
        if (session == null) return List.of();
        List<Map<String, Object>> out = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "SELECT id, role, content, tool_calls, pending_action, created_at "
                     + "FROM pulse_workspace_chat_messages WHERE session_id = ? AND org_id = ? ORDER BY created_at ASC")) {
            ps.setString(1, sessionId);
            ps.setString(2, orgId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", rs.getString("id"));
                    m.put("role", rs.getString("role"));
                    m.put("content", rs.getString("content"));
                    String toolCallsJson = rs.getString("tool_calls");
                    // A stored "{}" from a failed serialization is an object, not an array, so
                    // parseList fails on it and the message gets an empty toolCalls list.
                    if (toolCallsJson != null) m.put("toolCalls", parseList(toolCallsJson));
                    String pendingJson = rs.getString("pending_action");
                    if (pendingJson != null) m.put("pendingAction", parseMap(pendingJson));
                    m.put("createdAt", Instant.ofEpochMilli(rs.getLong("created_at")).toString());
                    out.add(m);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to load workspace history " + sessionId, e);
        }
    }

    /**
     * Returns the action id that must be passed to consumePendingAction before the five-minute
     * window runs out.
     */
    public String storePendingAction(String orgId, String userId, String sessionId,
                                     String toolName, Map<String, Object> args) {
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT INTO pulse_workspace_chat_pending_actions "
                     + "(id, session_id, org_id, user_id, tool_name, args, created_at, expires_at) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            ps.setString(1, id);
            ps.setString(2, sessionId);
            ps.setString(3, orgId);
            ps.setString(4, userId);
            ps.setString(5, toolName);
            ps.setString(6, safeJson(args));
            ps.setLong(7, now);
            // For example, now = 1000 gives expires_at = 301000.
            ps.setLong(8, now + PENDING_TTL_MS);
            ps.executeUpdate();
            return id;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to store pending workspace action", e);
        }
    }

    /**
     * Returns the action's session id, tool name and args at most once; expired, missing or
     * already consumed actions give null.
     */
    public Map<String, Object> consumePendingAction(String orgId, String userId, String actionId) {
        Map<String, Object> action = null;
        try (Connection c = dataSource.getConnection()) {
            try (PreparedStatement ps = c.prepareStatement(
                     "SELECT session_id, tool_name, args, expires_at FROM pulse_workspace_chat_pending_actions "
                         + "WHERE id = ? AND org_id = ? AND user_id = ?")) {
                ps.setString(1, actionId);
                ps.setString(2, orgId);
                ps.setString(3, userId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        long expires = rs.getLong("expires_at");
                        // The check is inclusive, so an action is still valid at exactly its
                        // expires_at millisecond.
                        if (expires >= System.currentTimeMillis()) {
                            action = new LinkedHashMap<>();
                            action.put("actionId", actionId);
                            action.put("sessionId", rs.getString("session_id"));
                            action.put("toolName", rs.getString("tool_name"));
                            action.put("args", parseMap(rs.getString("args")));
                        }
                    }
                }
            }
            // The delete runs whether or not the read produced an action, so an expired row is
            // removed on the same call that rejects it.
            try (PreparedStatement del = c.prepareStatement(
                     "DELETE FROM pulse_workspace_chat_pending_actions WHERE id = ? AND org_id = ?")) {
                del.setString(1, actionId);
                del.setString(2, orgId);
                // If another call deleted the row between the read and this delete, the count is 0
                // and this call returns null, so only the caller whose delete succeeded gets the
                // action.
                if (del.executeUpdate() == 0) action = null;
            }
            return action;
        } catch (SQLException e) {
            // A database failure is logged and reported as null, which callers cannot tell apart
            // from a missing or expired action.
            log.warn("Failed to consume pending workspace action {}: {}", actionId, e.getMessage());
            return null;
        }
    }

    /**
     * On any serialization error the text "{}" is returned, so callers always get a non-null
     * string to store.
     */
    private static String safeJson(Object v) {
        try {
            return MAPPER.writeValueAsString(v);
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Malformed JSON gives an immutable empty map instead of an exception, so one bad row does not
     * break a whole history or action read.
     */
    private static Map<String, Object> parseMap(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<Map<String, Object>>() {});
        } catch (Exception e) {
            return Map.of();
        }
    }

    /**
     * Malformed JSON, or JSON whose top level is not an array of objects, gives an immutable empty
     * list.
     */
    private static List<Map<String, Object>> parseList(String json) {
        try {
            return MAPPER.readValue(json, new TypeReference<List<Map<String, Object>>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }
}
