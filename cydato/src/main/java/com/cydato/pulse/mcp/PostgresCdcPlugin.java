/*
 * Exposes PostgreSQL LISTEN/NOTIFY as a set of agent tools that share one long-lived listen
 * connection. The listen, unlisten and poll tools all use that connection under one lock, and
 * replay every recorded channel whenever it has to be reopened. initialize must run before any
 * tool, because it stores the JDBC settings that every connection uses and opens the listen
 * connection; shutdown closes it and forgets all subscriptions and buffered notifications. The
 * notify and setup_trigger tools open a separate short-lived connection per call. setup_trigger
 * installs a trigger that sends each row change as JSON on a channel, which poll then returns with
 * the JSON parsed.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Change-data-capture from PostgreSQL via {@code LISTEN / NOTIFY}.
 *
 * <p>Works on every PostgreSQL installation since 9.0 — managed or
 * self-hosted — with no server-side extensions to install. The
 * operator installs a trigger per watched table to {@code NOTIFY}
 * the JSON form of every row change. The plugin stays neutral on
 * which tables fire — the {@code postgres_cdc.setup_trigger} tool
 * automates the per-table trigger installation idempotently.
 *
 * <p><strong>Design</strong>: The plugin keeps a single dedicated
 * {@code LISTENing} connection that stays open across tool calls.
 * It tracks which channels it's listening on and drains
 * notifications via {@code poll}. Agents call {@code poll} on a loop.
 *
 * <p><strong>Security</strong>: the JDBC URL / credentials come from
 * the plugin's config. NOTIFY payloads are agent-supplied; a payload
 * of e.g. {@code {"role":"admin"}} just returns verbatim to every
 * listener — it is the agent's responsibility to interpret safely.
 */
public class PostgresCdcPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PostgresCdcPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Only letters, digits and underscores, not starting with a digit, so a matching name can be
     * spliced into LISTEN, UNLISTEN and trigger DDL text with no quoting and contains no quote
     * character; for example "orders_v2" passes while "my-chan" and "2fast" are rejected.
     */
    private static final Pattern IDENT = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

    /* ── config ─────────────────────────────────────────────── */

    private String jdbcUrl;
    /**
     * Set by initialize and read by openConnection on every call, including reconnects from
     * ensureAliveLocked, so they must be assigned before any tool runs.
     */
    private String username;
    private String password;

    /* ── runtime state ──────────────────────────────────────── */

    /** The single LISTENing connection. Locked because
     *  {@code execute} / {@code poll} / subscriptions may race. */
    private volatile Connection listenConnection;
    /**
     * Every read or change of the listen connection and of pendingNotifications goes through this
     * lock, and so do the LISTEN/UNLISTEN calls that update listeningChannels, keeping the
     * recorded set in step with what the server session is listening on.
     */
    private final ReentrantLock listenLock = new ReentrantLock();
    /**
     * The channels the plugin believes it is subscribed to; ensureAliveLocked replays this set on
     * a fresh connection. It is a concurrent set so ListeningTool can copy it without taking
     * listenLock.
     */
    private final Set<String> listeningChannels = ConcurrentHashMap.newKeySet();
    /** Notifications already drained from the driver but not yet returned by poll. Guarded by listenLock. */
    private final Deque<PGNotification> pendingNotifications = new ArrayDeque<>();

    @Override public String pluginId() { return "postgres-cdc"; }
    @Override public String displayName() { return "PostgreSQL CDC (LISTEN/NOTIFY)"; }

    @Override
    public String description() {
        return "Stream row-level changes from PostgreSQL via LISTEN / NOTIFY. "
                + "Works on every PostgreSQL 9.0+ deployment — managed or self-hosted — "
                + "with zero server-side extensions. Operators install a trigger per watched "
                + "table (setup_trigger automates this); agents react to the stream via postgres_cdc.poll.";
    }

    /**
     * Reads the volatile field once into a local, without the lock, so a concurrent shutdown that
     * nulls the field cannot cause a NullPointerException between the null check and isClosed.
     */
    @Override public boolean isConnected() {
        Connection c = listenConnection;
        try { return c != null && !c.isClosed(); }
        catch (SQLException e) { return false; }
    }

    /* ── config ─────────────────────────────────────────────── */

    @Override
    public List<ConfigField> getConfigFields() {
        return List.of(
                ConfigField.text("jdbcUrl", "JDBC URL", "jdbc:postgresql://host:5432/dbname"),
                ConfigField.text("username", "Username", "pulse"),
                ConfigField.password("password", "Password")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // trim maps a missing key to "", so an absent jdbcUrl fails the isEmpty check instead of
        // throwing NullPointerException.
        jdbcUrl = trim(config.get("jdbcUrl"));
        if (jdbcUrl.isEmpty()) throw new IllegalArgumentException("jdbcUrl is required");
        if (!jdbcUrl.startsWith("jdbc:postgresql://"))
            throw new IllegalArgumentException("jdbcUrl must start with 'jdbc:postgresql://'");

        username = trim(config.get("username"));
        if (username.isEmpty()) throw new IllegalArgumentException("username is required");
        // The password is taken untrimmed; when absent it becomes "", and openConnection then
        // leaves the password property out entirely.
        password = config.getOrDefault("password", "");

        // Opening the connection and running SELECT 1 here makes a bad URL, bad credentials or an
        // unreachable server fail initialize itself rather than the first tool call.
        listenConnection = openConnection();
        try (Statement s = listenConnection.createStatement()) {
            s.execute("SELECT 1");   // fail-fast probe
        }
        log.info("PostgreSQL CDC plugin initialised (jdbcUrl={})", jdbcUrl);
    }

    @Override
    public List<McpTool> getTools() {
        return List.of(
                new ListenTool(),
                new UnlistenTool(),
                new ListeningTool(),
                new PollTool(),
                new NotifyTool(),
                new SetupTriggerTool()
        );
    }

    @Override
    public void shutdown() {
        // Taking the lock waits for any in-flight listen, unlisten or poll to finish before the
        // connection is closed under it.
        listenLock.lock();
        try {
            Connection c = listenConnection;
            if (c != null) {
                try { c.close(); } catch (SQLException ignored) {}
                listenConnection = null;
            }
            // Clearing the channel set means a later reconnect via ensureAliveLocked starts with
            // no subscriptions to replay.
            listeningChannels.clear();
            pendingNotifications.clear();
        } finally {
            listenLock.unlock();
        }
        log.info("PostgreSQL CDC plugin shut down");
    }

    /* ── connection lifecycle ───────────────────────────────── */

    protected Connection openConnection() throws SQLException {
        // Builds a brand-new connection on every call. The listen connection keeps its result,
        // while the notify and setup_trigger tools close theirs through try-with-resources.
        Properties p = new Properties();
        p.put("user", username);
        if (!password.isEmpty()) p.put("password", password);
        p.put("ApplicationName", "pulse-mcp");
        // pgjdbc reads both timeouts in seconds: 10 s to log in and 30 s for a blocked socket
        // read.
        p.put("loginTimeout", "10");
        p.put("socketTimeout", "30");
        return DriverManager.getConnection(jdbcUrl, p);
    }

    /**
     * Callers must already hold listenLock, and every caller in this file does. If the current
     * connection is null or closed, it opens a new one, publishes it to the volatile field, and
     * re-issues LISTEN for each recorded channel. Notifications sent while no session was
     * listening are not recovered.
     */
    private Connection ensureAliveLocked() throws SQLException {
        Connection c = listenConnection;
        if (c != null && !c.isClosed()) return c;
        log.info("Re-opening PostgreSQL LISTEN connection (previous was closed)");
        c = openConnection();
        listenConnection = c;
        try (Statement s = c.createStatement()) {
            // Without this replay the new session would be subscribed to nothing, while
            // listeningChannels and the listening tool would still report the old subscriptions.
            for (String ch : listeningChannels) {
                s.execute("LISTEN " + ch);
            }
        }
        return c;
    }

    /* ── helpers ────────────────────────────────────────────── */

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    /**
     * Rejects null or blank input as missing, then trims and checks IDENT on the trimmed text, so
     * " orders " returns "orders" while "orders;drop" throws IllegalArgumentException, which the
     * tools report as a plain failure.
     */
    private static String requireIdent(String name, String field) {
        if (name == null || name.isBlank())
            throw new IllegalArgumentException(field + " is required");
        String t = name.trim();
        if (!IDENT.matcher(t).matches())
            throw new IllegalArgumentException(field + " must be a plain PostgreSQL identifier "
                    + "(letters, digits, underscore; cannot start with a digit). Got: " + t);
        return t;
    }

    private static String asString(Object v) { return v == null ? "" : String.valueOf(v); }

    /**
     * Numbers are truncated (2.9 becomes 2), strings are trimmed and parsed (" 250 " becomes 250),
     * and anything unparsable such as "abc" falls back to def.
     */
    private static int asIntOr(Object v, int def) {
        if (v == null) return def;
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(asString(v).trim()); }
        catch (NumberFormatException e) { return def; }
    }

    /**
     * Pins v into [min, max]; with min 1 and max 10000, 0 becomes 1 and 20000 becomes 10000.
     */
    private static int clamp(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    /**
     * Walks to the deepest cause, stopping on a self-referencing cause, so a wrapper around a
     * SocketTimeoutException reports the socket error. If that message is null or blank, the
     * cause's simple class name is used instead.
     */
    private static String rootCauseMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        String m = cur.getMessage();
        return m == null || m.isBlank() ? cur.getClass().getSimpleName() : m;
    }

    /**
     * Serialisation failures become a failed ToolResult rather than an exception, so tools can
     * return this result directly.
     */
    private static McpTool.ToolResult okJson(Map<String, Object> payload) {
        try { return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload)); }
        catch (Exception e) { return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage()); }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        return McpTool.ToolResult.fail("PostgreSQL error: " + rootCauseMessage(t));
    }

    /* ── tools ──────────────────────────────────────────────── */

    /** {@code postgres_cdc.listen} — subscribe to a NOTIFY channel. */
    final class ListenTool implements McpTool {
        @Override public String name() { return "postgres_cdc.listen"; }
        @Override public String description() {
            return "Start listening on a PostgreSQL NOTIFY channel. Idempotent — subscribing "
                    + "twice is harmless. Channel names must be plain PostgreSQL identifiers "
                    + "(no quoting, no hyphens).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("channel", "string", "NOTIFY channel name", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // Validation happens before the lock is taken, so a bad name fails fast and never
                // touches the connection.
                String channel = requireIdent(asString(params.get("channel")), "channel");
                listenLock.lock();
                try {
                    Connection c = ensureAliveLocked();
                    try (Statement s = c.createStatement()) {
                        s.execute("LISTEN " + channel);
                    }
                    // The channel is recorded only after LISTEN succeeds, so a failed LISTEN is
                    // never replayed on reconnect. Re-adding an existing channel leaves the set
                    // unchanged, which makes the tool idempotent.
                    listeningChannels.add(channel);
                } finally { listenLock.unlock(); }
                return okJson(Map.of("channel", channel, "listening", true));
            } catch (IllegalArgumentException e) {
                // Validation errors return their own message, while other exceptions go through
                // fail and get the "PostgreSQL error:" prefix and root cause.
                return ToolResult.fail(e.getMessage());
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** {@code postgres_cdc.unlisten} — stop listening on a channel. */
    final class UnlistenTool implements McpTool {
        @Override public String name() { return "postgres_cdc.unlisten"; }
        @Override public String description() { return "Stop listening on a NOTIFY channel."; }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("channel", "string",
                    "NOTIFY channel name, or '*' to unsubscribe from everything", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String channel = asString(params.get("channel"));
                // "*" is matched before requireIdent, since IDENT would reject it.
                if ("*".equals(channel)) {
                    listenLock.lock();
                    try {
                        Connection c = ensureAliveLocked();
                        try (Statement s = c.createStatement()) {
                            s.execute("UNLISTEN *");
                        }
                        // The count is taken before clearing, so it reports how many recorded
                        // channels were dropped; with three channels it returns removed 3.
                        int count = listeningChannels.size();
                        listeningChannels.clear();
                        return okJson(Map.of("channel", "*", "removed", count));
                    } finally { listenLock.unlock(); }
                }
                String ident = requireIdent(channel, "channel");
                listenLock.lock();
                try {
                    Connection c = ensureAliveLocked();
                    try (Statement s = c.createStatement()) {
                        s.execute("UNLISTEN " + ident);
                    }
                    // UNLISTEN of a channel that was never subscribed is not treated as an error
                    // here; removed is then false because the set did not contain it.
                    boolean removed = listeningChannels.remove(ident);
                    return okJson(Map.of("channel", ident, "removed", removed));
                } finally { listenLock.unlock(); }
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** {@code postgres_cdc.listening} — list currently-subscribed channels. */
    final class ListeningTool implements McpTool {
        @Override public String name() { return "postgres_cdc.listening"; }
        @Override public String description() {
            return "Return the list of channels the plugin is currently LISTENing on.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Copies the set into a sorted list, so two calls return channels in the same order
            // regardless of hash iteration order.
            List<String> channels = new ArrayList<>(listeningChannels);
            Collections.sort(channels);
            return okJson(Map.of("count", channels.size(), "channels", channels));
        }
    }

    /** {@code postgres_cdc.poll} — drain pending notifications. */
    final class PollTool implements McpTool {
        @Override public String name() { return "postgres_cdc.poll"; }
        @Override public String description() {
            return "Drain pending NOTIFY payloads. Returns an array of {channel, pid, payload} records. "
                    + "timeout_ms lets the call block up to that many ms waiting for a first notification "
                    + "(default 0 = return immediately). max_records caps the response size (default 100, "
                    + "max 10000).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("timeout_ms", "integer",
                            "How long to block waiting for the first notification (default 0)", false),
                    new ParameterDef("max_records", "integer",
                            "Upper bound on returned records (default 100, max 10000)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Negative or unparsable timeout values become 0, which selects the non-blocking fetch
            // below.
            int timeoutMs = Math.max(asIntOr(params.get("timeout_ms"), 0), 0);
            // Out-of-range values are clamped by clamp, so max_records 0 yields 1 and a missing
            // value yields 100.
            int maxRecords = clamp(asIntOr(params.get("max_records"), 100), 1, 10_000);

            try {
                PGNotification[] notifications;
                listenLock.lock();
                try {
                    Connection c = ensureAliveLocked();
                    PGConnection pg = c.unwrap(PGConnection.class);
                    // Blocks only when there is nothing buffered, so leftover records from a
                    // previous call come back at once. For example, timeout_ms 500 with an empty
                    // buffer waits up to 500 ms, while any buffered entry makes the fetch
                    // immediate.
                    PGNotification[] fetched = timeoutMs > 0 && pendingNotifications.isEmpty()
                            ? pg.getNotifications(timeoutMs) : pg.getNotifications();
                    if (fetched != null) Collections.addAll(pendingNotifications, fetched);
                    // Everything fetched is buffered first and at most maxRecords are taken. With
                    // 150 buffered and maxRecords 100, this call returns 100 and the next poll
                    // starts with the remaining 50 in their original order.
                    notifications = new PGNotification[Math.min(maxRecords, pendingNotifications.size())];
                    for (int i = 0; i < notifications.length; i++) notifications[i] = pendingNotifications.poll();
                } finally { listenLock.unlock(); }

                List<Map<String, Object>> out = new ArrayList<>();
                if (notifications != null) {
                    for (PGNotification n : notifications) {
                        if (out.size() >= maxRecords) break;
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("channel", n.getName());
                        row.put("pid", n.getPID());
                        row.put("payload", n.getParameter());
                        // If the payload looks like JSON, attempt to parse so the
                        // agent receives a structured object instead of a string.
                        String payload = n.getParameter();
                        // Only text starting with { or [ is parsed, so a payload like "42" stays a
                        // plain string. When parsing succeeds the record carries both payload and
                        // payload_json, and when it fails only payload is kept.
                        if (payload != null && !payload.isEmpty()
                                && (payload.startsWith("{") || payload.startsWith("["))) {
                            try {
                                row.put("payload_json", MAPPER.readValue(payload, Object.class));
                            } catch (Exception ignored) { /* leave payload as string */ }
                        }
                        out.add(row);
                    }
                }
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("count", out.size());
                body.put("notifications", out);
                return okJson(body);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** {@code postgres_cdc.notify} — publish a message (convenient for tests / agents). */
    final class NotifyTool implements McpTool {
        @Override public String name() { return "postgres_cdc.notify"; }
        @Override public String description() {
            return "Publish a NOTIFY message on a channel. Convenient for agent-side smoke tests "
                    + "and for agents that want to broadcast events to other listeners.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("channel", "string", "Target NOTIFY channel", true),
                    new ParameterDef("payload", "string", "UTF-8 message payload (Postgres caps at 8000 bytes — larger payloads are rejected)", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                // The channel is validated against IDENT before being bound as a parameter.
                String channel = requireIdent(asString(params.get("channel")), "channel");
                String payload = asString(params.get("payload"));
                // The limit counts UTF-8 bytes, not characters, so a multibyte character such as é
                // counts twice. A payload of 7501 bytes is refused before any connection is
                // opened.
                if (payload.getBytes(StandardCharsets.UTF_8).length > 7500)
                    return ToolResult.fail("payload too long — PostgreSQL caps NOTIFY at 8000 bytes, "
                            + "leave some slack for the channel name. Write to a row instead and "
                            + "publish the row id.");

                // Uses its own short-lived connection instead of the listen connection, so
                // publishing never waits on listenLock or on a blocking poll.
                try (Connection c = openConnection();
                     PreparedStatement s = c.prepareStatement("SELECT pg_notify(?, ?)")) {
                    // pg_notify() takes the payload as a bound parameter. Unquoted
                    // identifiers fold to lower case in LISTEN, so fold the channel too.
                    s.setString(1, channel.toLowerCase(Locale.ROOT));
                    s.setString(2, payload);
                    s.execute();
                }
                return okJson(Map.of("channel", channel, "sent", true));
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /** {@code postgres_cdc.setup_trigger} — installs a per-row-change trigger. */
    final class SetupTriggerTool implements McpTool {
        @Override public String name() { return "postgres_cdc.setup_trigger"; }
        @Override public String description() {
            return "Idempotently install a row-change trigger that NOTIFYs a channel with a JSON "
                    + "payload on every INSERT / UPDATE / DELETE of the target table. Creates the "
                    + "helper function 'pulse_cdc_notify' if it doesn't already exist. The operator "
                    + "must have CREATE and TRIGGER privileges on the schema.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("schema", "string", "Schema name (default 'public')", false),
                    new ParameterDef("table", "string", "Table to watch", true),
                    new ParameterDef("channel", "string", "NOTIFY channel name", true),
                    new ParameterDef("trigger_name", "string",
                            "Trigger name (default 'pulse_cdc_<table>')", false)
            );
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String schema = asString(params.get("schema"));
                // An empty or missing schema defaults to "public" before validation, so the
                // default also passes through requireIdent.
                if (schema.isEmpty()) schema = "public";
                schema = requireIdent(schema, "schema");

                String table = requireIdent(asString(params.get("table")), "table");
                String channel = requireIdent(asString(params.get("channel")), "channel");
                String triggerName = asString(params.get("trigger_name"));
                // The default is derived from the validated table name; for table orders the
                // trigger is named pulse_cdc_orders, which is then checked again since the prefix
                // can push it into a different name.
                if (triggerName.isEmpty()) triggerName = "pulse_cdc_" + table;
                triggerName = requireIdent(triggerName, "trigger_name");

                String functionSql =
                    "CREATE OR REPLACE FUNCTION pulse_cdc_notify() RETURNS trigger AS $$\n" +
                    "DECLARE\n" +
                    "  payload text;\n" +
                    "BEGIN\n" +
                    "  payload := json_build_object(\n" +
                    "    'op', TG_OP,\n" +
                    "    'schema', TG_TABLE_SCHEMA,\n" +
                    "    'table', TG_TABLE_NAME,\n" +
                    "    'new', CASE WHEN TG_OP IN ('INSERT','UPDATE') THEN row_to_json(NEW) ELSE NULL END,\n" +
                    "    'old', CASE WHEN TG_OP IN ('UPDATE','DELETE') THEN row_to_json(OLD) ELSE NULL END,\n" +
                    "    'ts', extract(epoch from now())\n" +
                    "  )::text;\n" +
                    "  PERFORM pg_notify(TG_ARGV[0], payload);\n" +
                    "  RETURN COALESCE(NEW, OLD);\n" +
                    "END;\n" +
                    "$$ LANGUAGE plpgsql;";

                // Dropping any existing trigger of the same name before creating it makes repeated
                // calls converge on one trigger, pointing at the latest channel.
                String dropTriggerSql =
                    "DROP TRIGGER IF EXISTS " + triggerName + " ON " +
                    schema + "." + table;

                // TG_ARGV[0] is the channel, passed at CREATE TRIGGER time.
                String createTriggerSql =
                    "CREATE TRIGGER " + triggerName +
                    " AFTER INSERT OR UPDATE OR DELETE ON " +
                    schema + "." + table +
                    " FOR EACH ROW EXECUTE PROCEDURE pulse_cdc_notify('" + channel.toLowerCase(Locale.ROOT) + "')";

                // The three statements run in order on a fresh connection. The function must exist
                // before CREATE TRIGGER references it, and each statement commits on its own under
                // JDBC's default auto-commit.
                try (Connection c = openConnection();
                     Statement s = c.createStatement()) {
                    // The function is created without a schema, so it lands in the connection's
                    // default schema; CREATE OR REPLACE lets every call rewrite it without error.
                    s.execute(functionSql);
                    s.execute(dropTriggerSql);
                    s.execute(createTriggerSql);
                }

                Map<String, Object> out = new LinkedHashMap<>();
                out.put("schema", schema);
                out.put("table", table);
                out.put("trigger", triggerName);
                out.put("channel", channel);
                out.put("installed", true);
                return okJson(out);
            } catch (IllegalArgumentException e) {
                return ToolResult.fail(e.getMessage());
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    @SuppressWarnings("unused")
    private long tearDownTimeout() { return TimeUnit.SECONDS.toMillis(5); }
}
