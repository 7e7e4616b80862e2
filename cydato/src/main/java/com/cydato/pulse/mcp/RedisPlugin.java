/*
 * Exposes a Redis server as a set of agent tools, speaking the RESP2 wire protocol over one
 * socket. initialize validates the config, opens a connection (with AUTH and SELECT when
 * configured) and checks that PING answers PONG. Each tool's execute validates its parameters,
 * builds an argument vector and sends it through callLocked. callLocked serialises every exchange
 * on connLock and reopens a dead connection lazily. RedisConnection decodes each reply into null,
 * String, Long or List, and the tools map that into a JSON result. callLocked and openConnection
 * read the settings stored by initialize, so initialize must run before any tool is used; shutdown
 * closes the socket under the same lock.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis plugin — fast cache and pub/sub coordination layer.
 *
 * <h2>Tools</h2>
 * <ul>
 *   <li>{@code redis.get} — read a value by key</li>
 *   <li>{@code redis.set} — store a value (optional TTL)</li>
 *   <li>{@code redis.delete} — delete one or more keys</li>
 *   <li>{@code redis.exists} — test whether a key exists</li>
 *   <li>{@code redis.expire} — set or refresh a TTL on a key</li>
 *   <li>{@code redis.incr} — atomic integer increment</li>
 *   <li>{@code redis.publish} — fan out a message on a pub/sub channel</li>
 *   <li>{@code redis.lpush} — push values onto the head of a list</li>
 *   <li>{@code redis.rpop} — pop from the tail of a list</li>
 * </ul>
 *
 * <h2>Configuration</h2>
 * <ul>
 *   <li><strong>host</strong> — Redis hostname or IP (required)</li>
 *   <li><strong>port</strong> — defaults to 6379</li>
 *   <li><strong>password</strong> — optional AUTH password</li>
 *   <li><strong>database</strong> — SELECT db index (default 0)</li>
 *   <li><strong>tls</strong> — {@code true} to wrap the socket in TLS
 *       (uses the JVM default trust store)</li>
 * </ul>
 *
 * <h2>Implementation note</h2>
 * <p>The plugin speaks RESP2 directly over a plain {@link Socket}
 * with blocking I/O. No Jedis / Lettuce / Redisson dependency.
 *
 * <p>The plugin uses only these commands: GET, SET, DEL, EXISTS,
 * EXPIRE, INCR, PUBLISH, LPUSH, RPOP, AUTH, SELECT, PING.
 */
public final class RedisPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(RedisPlugin.class);
    /**
     * Shared by okJson to serialise every tool's result map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final int DEFAULT_PORT = 6379;
    /**
     * Bounds only the TCP connect in openConnection; reads are bounded separately by the socket
     * timeout.
     */
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    /**
     * Applied as SO_TIMEOUT, so it limits each blocking read while a reply is awaited, not the
     * whole command.
     */
    private static final int READ_TIMEOUT_MS    = 10_000;

    /**
     * Connection settings written once by initialize and read again by openConnection on every
     * reconnect.
     */
    private String host;
    private int    port;
    private String password;
    private int    database;
    private boolean tls;

    /** Reused socket; recreated if it dies. Single connection; every
     *  command is serialised behind {@link #connLock}. */
    private volatile RedisConnection conn;
    /**
     * Guards both the conn reference and the single request/reply exchange, so two tools never
     * interleave bytes on the same socket.
     */
    private final ReentrantLock connLock = new ReentrantLock();

    // ── Identity ─────────────────────────────────────────────────────

    @Override public String pluginId()    { return "redis"; }

    @Override public String displayName() { return "Redis (Cache / Pub-Sub)"; }

    @Override public String description() {
        return "Fast shared cache, pub/sub and list queues via Redis. Lets agents deduplicate work, "
                + "coordinate across processes, and buffer asynchronous side-effects. Speaks RESP2 "
                + "natively — works with Redis 6+, KeyDB, Dragonfly and Valkey.";
    }

    /**
     * Reads the volatile conn without taking the lock. It reports false after shutdown, and after
     * callLocked has discarded a connection following an I/O failure.
     */
    @Override public boolean isConnected() {
        return conn != null && conn.isAlive();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The tls field is a text field rather than a boolean, and initialize interprets its
        // string value.
        return List.of(
                ConfigField.text("host",   "Host", "e.g. localhost, redis.internal, 10.0.0.12"),
                ConfigField.number("port",  "Port", String.valueOf(DEFAULT_PORT)),
                new ConfigField("password", "Password (optional)", "password", false,
                        "leave blank if AUTH is disabled"),
                ConfigField.number("database", "Database index (0-15)", "0"),
                new ConfigField("tls", "TLS (true / false)", "text", false, "false")
        );
    }

    // ── Lifecycle ────────────────────────────────────────────────────

    @Override public void initialize(Map<String, String> config) throws Exception {
        // trim maps a missing host to "", so the empty check rejects both absent and blank values.
        this.host = trim(config.get("host"));
        if (host.isEmpty()) throw new IllegalArgumentException("host is required");

        // parseInt falls back to the default for missing or non-numeric input, so "abc" silently
        // becomes 6379. Only numeric out-of-range values such as "70000" reach the range check
        // below.
        this.port = parseInt(config.get("port"), DEFAULT_PORT);
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("port must be in 1..65535 (got " + port + ")");
        }

        // Kept verbatim, not trimmed, so any surrounding spaces are part of the AUTH password. An
        // empty string makes openConnection skip AUTH entirely.
        this.password = config.getOrDefault("password", "");
        // Same fallback as the port: "x" becomes db 0, while "16" or "-1" is rejected by the range
        // check.
        this.database = parseInt(config.get("database"), 0);
        if (database < 0 || database > 15) {
            throw new IllegalArgumentException("database must be in 0..15 (got " + database + ")");
        }

        // Only a case-insensitive "true" enables TLS; any other text, such as "yes" or "1", means
        // a plain socket.
        this.tls = "true".equalsIgnoreCase(trim(config.get("tls")));

        // Eagerly open + auth so initialize() fails loudly on bad creds
        this.conn = openConnection();
        // PING is sent directly on the new connection rather than through callLocked. Any reply
        // other than the simple string PONG, including null, fails initialisation.
        Object pong = conn.call("PING");
        if (!"PONG".equals(String.valueOf(pong))) {
            throw new IOException("Unexpected PING reply: " + pong);
        }
        log.info("Redis plugin initialised ({}:{}, db={}, tls={})",
                host, port, database, tls);
    }

    /**
     * Each call builds fresh tool instances. They are inner classes, so all of them share this
     * plugin's connection and lock.
     */
    @Override public List<McpTool> getTools() {
        return List.of(
                new GetTool(), new SetTool(), new DeleteTool(),
                new ExistsTool(), new ExpireTool(), new IncrTool(),
                new PublishTool(), new LPushTool(), new RPopTool());
    }

    @Override public void shutdown() {
        // Taking the lock makes shutdown wait for any command in flight before closing the socket
        // under it.
        connLock.lock();
        try {
            if (conn != null) {
                try { conn.close(); } catch (Exception ignored) { }
                // Clearing conn makes isConnected report false. A later callLocked would open a
                // new connection from the stored settings.
                conn = null;
            }
        } finally {
            connLock.unlock();
        }
        log.info("Redis plugin shut down");
    }

    // ── Connection helpers ───────────────────────────────────────────

    /** Run {@code parts} as a single RESP-encoded command. A socket that
     *  has died is replaced on the next call. */
    private Object callLocked(String... parts) throws Exception {
        // The lock is held across both reconnecting and the exchange, so a reconnect never races a
        // command on another thread.
        connLock.lock();
        try {
            RedisConnection c = conn;
            // Reconnects lazily when conn was cleared by shutdown or by an earlier failure, or
            // when the local socket is already closed.
            if (c == null || !c.isAlive()) {
                c = openConnection();
                conn = c;
            }
            try {
                // An -ERR reply also surfaces from call as an IOException. A command error such as
                // a wrong-type reply therefore also closes and discards the connection, just like
                // a network fault.
                return c.call(parts);
            } catch (IOException e) {
                // The command may already have run on the server, so it is not resent here;
                // the next call opens a fresh connection.
                try { c.close(); } catch (Exception ignored) { }
                log.info("Redis connection dropped ({}), reconnecting on next call", e.getMessage());
                // Nulling conn while still holding the lock guarantees that the next caller opens
                // a new socket instead of reusing the broken one.
                conn = null;
                throw e;
            }
        } finally {
            connLock.unlock();
        }
    }

    private RedisConnection openConnection() throws IOException {
        Socket s;
        if (tls) {
            // The JVM default SSL factory supplies the default trust store. Setting the endpoint
            // identification algorithm to HTTPS makes the handshake check the server certificate
            // against the configured host name.
            SSLSocket ss = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
            SSLParameters sslParams = ss.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            ss.setSSLParameters(sslParams);
            s = ss;
        } else {
            s = new Socket();
        }
        // For a TLS socket the handshake happens on first I/O, so it runs during AUTH, SELECT or
        // the first command, under the read timeout rather than this one.
        s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
        // The read timeout is set before AUTH and SELECT, so those replies are bounded too. A
        // reply that takes longer than 10 s raises an IOException, and callLocked treats it as a
        // dropped connection and reports the failure without resending.
        s.setSoTimeout(READ_TIMEOUT_MS);
        // Disables Nagle's algorithm. Each request is small and the caller blocks waiting for its
        // reply, so delaying the send would only add latency.
        s.setTcpNoDelay(true);

        RedisConnection c = new RedisConnection(s);
        try {
            // Uses the single-argument AUTH form, which carries only the password and no user
            // name.
            if (!password.isEmpty()) {
                Object authReply;
                try {
                    authReply = c.call("AUTH", password);
                } catch (IOException e) {
                    // An -ERR reply to AUTH arrives here as an IOException and is re-wrapped with
                    // an "AUTH failed" prefix. A non-error reply other than OK is reported as
                    // "AUTH refused" instead.
                    throw new IOException("AUTH failed: " + e.getMessage(), e);
                }
                if (!"OK".equals(String.valueOf(authReply))) {
                    throw new IOException("AUTH refused: " + authReply);
                }
            }
            // A new connection already starts on db 0, so SELECT is sent only for other indexes.
            if (database != 0) {
                Object selectReply = c.call("SELECT", String.valueOf(database));
                if (!"OK".equals(String.valueOf(selectReply))) {
                    throw new IOException("SELECT " + database + " refused: " + selectReply);
                }
            }
            return c;
        } catch (Exception e) {
            // Closing on any failure keeps a half-set-up socket from leaking. Non-I/O exceptions
            // are wrapped so callers only ever see an IOException.
            try { c.close(); } catch (Exception ignored) { }
            throw e instanceof IOException io ? io : new IOException(e.getMessage(), e);
        }
    }

    /** Minimal RESP2 client. Not thread-safe — external lock required. */
    static final class RedisConnection implements AutoCloseable {

        private final Socket socket;
        private final OutputStream out;
        private final BufferedInputStream in;

        RedisConnection(Socket socket) throws IOException {
            this.socket = socket;
            this.out    = socket.getOutputStream();
            // An 8 KiB buffer lets readLine's byte-at-a-time reads come from memory instead of one
            // system call per byte.
            this.in     = new BufferedInputStream(socket.getInputStream(), 8 * 1024);
        }

        boolean isAlive() {
            // Checks only the local socket state. A server-side close is noticed when a read fails
            // or hits EOF, which callLocked then turns into a reconnect.
            return !socket.isClosed() && socket.isConnected();
        }

        /**
         * Performs a strictly synchronous exchange: write the request, flush it, then read exactly
         * one reply. This relies on no earlier reply still being unread on the stream.
         */
        Object call(String... parts) throws IOException {
            writeArray(parts);
            out.flush();
            Object reply = readReply();
            // Only a top-level error is converted into an exception here. Error elements nested
            // inside an array reply stay in the returned List as RuntimeException objects.
            if (reply instanceof RuntimeException err) {
                // -ERR ... surface as a checked IOException so callers
                // can branch uniformly
                throw new IOException(err.getMessage());
            }
            return reply;
        }

        /** RESP-encode an array of strings (the canonical client request form). */
        private void writeArray(String[] parts) throws IOException {
            // For example, call("GET","k") writes "*2\r\n$3\r\nGET\r\n$1\r\nk\r\n". Each length is
            // the UTF-8 byte count rather than the char count, so "é" is sent as $2.
            StringBuilder sb = new StringBuilder();
            sb.append('*').append(parts.length).append("\r\n");
            for (String p : parts) {
                byte[] bytes = p.getBytes(StandardCharsets.UTF_8);
                sb.append('$').append(bytes.length).append("\r\n");
                // The header is flushed to the stream and the builder reset for each part, and the
                // payload bytes are then written raw. This way arbitrary UTF-8 content is never
                // re-encoded.
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                sb.setLength(0);
                out.write(bytes);
                out.write('\r'); out.write('\n');
            }
        }

        /** Read a single RESP value. Returns one of:
         *  <ul>
         *    <li>{@code null} for the null bulk reply ({@code $-1\r\n})</li>
         *    <li>{@link String} for simple-string and bulk-string replies</li>
         *    <li>{@link Long} for integer replies</li>
         *    <li>{@link List} for array replies</li>
         *    <li>{@link RuntimeException} for -ERR replies (caller surfaces as IOException)</li>
         *  </ul>
         *  One blocking read per command — call wrapped under {@link RedisPlugin#callLocked}. */
        Object readReply() throws IOException {
            int marker = in.read();
            if (marker < 0) throw new IOException("Connection closed by server");
            return switch ((char) marker) {
                case '+' -> readLine();                  // simple string
                // The error is returned as a value, not thrown, so that call decides how to
                // surface it.
                case '-' -> new RuntimeException(readLine()); // error
                // A malformed integer line throws NumberFormatException, which is not an
                // IOException, so callLocked's catch does not discard the connection in that case.
                case ':' -> Long.parseLong(readLine());  // integer
                case '$' -> readBulk();                  // bulk string
                case '*' -> readArray();                 // array
                default  -> throw new IOException("Unknown RESP marker: " + (char) marker);
            };
        }

        /**
         * Each byte is written one step late, only once its successor arrives, so the \r of the
         * terminating CRLF is never copied while a lone \r inside the line is kept. For example,
         * "OK\r\n" writes O when K arrives, K when \r arrives, then breaks on \n, giving "OK".
         */
        private String readLine() throws IOException {
            ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
            int b;
            int prev = -1;
            while ((b = in.read()) != -1) {
                if (prev == '\r' && b == '\n') break;
                if (prev != -1) buf.write(prev);
                prev = b;
            }
            // Reaching EOF before a CRLF discards the partial line and is reported as an error.
            if (b == -1) throw new IOException("Unexpected EOF reading RESP line");
            return buf.toString(StandardCharsets.UTF_8);
        }

        private String readBulk() throws IOException {
            // "$-1" yields null (a missing key), and "$0\r\n\r\n" yields the empty string.
            int len = Integer.parseInt(readLine());
            if (len < 0) return null;            // null bulk
            byte[] buf = new byte[len];
            int off = 0;
            // InputStream.read may return fewer bytes than requested, so the loop keeps reading
            // until exactly len bytes have arrived.
            while (off < len) {
                int n = in.read(buf, off, len - off);
                if (n < 0) throw new IOException("Unexpected EOF in bulk string");
                off += n;
            }
            // Consume trailing CRLF
            if (in.read() != '\r' || in.read() != '\n') {
                throw new IOException("Missing CRLF after bulk string");
            }
            return new String(buf, StandardCharsets.UTF_8);
        }

        private List<Object> readArray() throws IOException {
            // Elements are decoded recursively with readReply. "*-1" gives null and "*0" gives an
            // empty list.
            int count = Integer.parseInt(readLine());
            if (count < 0) return null;          // null array
            List<Object> out = new ArrayList<>(count);
            for (int i = 0; i < count; i++) out.add(readReply());
            return out;
        }

        @Override public void close() throws IOException {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    // ── Helpers and tools ────────────────────────────────────────────

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    /**
     * Any missing, blank or unparsable text returns the default rather than throwing, so callers
     * range-check the result themselves.
     */
    private static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) return def;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return def; }
    }

    /**
     * Maps null to "", so each tool's isEmpty check covers both absent and empty parameters.
     * Non-strings are converted with String.valueOf, so 42 becomes "42".
     */
    private static String asString(Object v) {
        if (v == null) return "";
        if (v instanceof String s) return s;
        return String.valueOf(v);
    }

    /**
     * A serialisation failure becomes a failed result instead of an exception escaping execute.
     */
    private static McpTool.ToolResult okJson(Map<String, Object> payload) {
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }

    private static McpTool.ToolResult fail(Throwable t) {
        String msg = t.getMessage();
        // Falls back to the exception's simple class name when there is no message, for example
        // "Redis error: NullPointerException".
        if (msg == null || msg.isBlank()) msg = t.getClass().getSimpleName();
        return McpTool.ToolResult.fail("Redis error: " + msg);
    }

    final class GetTool implements McpTool {
        @Override public String name()        { return "redis.get"; }
        @Override public String description() {
            return "Look up a key in Redis. Returns the string value, or null if the key is absent.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("key", "string", "Redis key to read", true));
        }
        /**
         * A LinkedHashMap is used because Map.of rejects null values, and "value" is null when the
         * key is absent. Insertion order also keeps the JSON field order stable.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            try {
                Object reply = callLocked("GET", key);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("key", key);
                out.put("value", reply);
                out.put("present", reply != null);
                return okJson(out);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class SetTool implements McpTool {
        @Override public String name()        { return "redis.set"; }
        @Override public String description() {
            return "Store a string value under a key. Optional ttl_seconds sets an expiry.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("key",   "string", "Redis key to write", true),
                    new ParameterDef("value", "string", "Value to store (any UTF-8 string)", true),
                    new ParameterDef("ttl_seconds", "integer",
                            "Optional — expire the key after this many seconds", false));
        }
        /**
         * A missing value becomes "" through asString, so the key is set to an empty string rather
         * than the call failing.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            String key   = asString(params.get("key"));
            String value = asString(params.get("value"));
            if (key.isEmpty()) return ToolResult.fail("key is required");

            Object ttl = params.get("ttl_seconds");
            try {
                Object reply;
                // A numeric TTL is truncated by longValue, so 2.9 becomes "EX 2". Zero, negative
                // and non-numeric types all fall through to a plain SET with no expiry.
                if (ttl instanceof Number n && n.longValue() > 0) {
                    reply = callLocked("SET", key, value, "EX", String.valueOf(n.longValue()));
                } else if (ttl instanceof String s && !s.isBlank()) {
                    // Unparsable text such as "soon" throws NumberFormatException, which the catch
                    // below turns into a failed result.
                    long parsed = Long.parseLong(s.trim());
                    if (parsed > 0) {
                        reply = callLocked("SET", key, value, "EX", String.valueOf(parsed));
                    } else {
                        reply = callLocked("SET", key, value);
                    }
                } else {
                    reply = callLocked("SET", key, value);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("key", key);
                // Reports true only for the simple-string OK reply.
                out.put("ok", "OK".equals(String.valueOf(reply)));
                return okJson(out);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class DeleteTool implements McpTool {
        @Override public String name()        { return "redis.delete"; }
        @Override public String description() {
            return "Delete one or more keys. Returns the number of keys that actually existed.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("keys", "array",
                            "Single key (string) or array of keys to delete", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            List<String> keys = asStringList(params.get("keys"));
            if (keys.isEmpty()) return ToolResult.fail("keys is required (string or array of strings)");
            try {
                // Builds the argument vector with the command first, so keys ["a","b"] becomes DEL
                // a b.
                String[] argv = new String[keys.size() + 1];
                argv[0] = "DEL";
                for (int i = 0; i < keys.size(); i++) argv[i + 1] = keys.get(i);
                Object reply = callLocked(argv);
                // The server's count includes only keys that existed, so it can be lower than the
                // number of keys sent.
                long deleted = (reply instanceof Number n) ? n.longValue() : 0L;
                return okJson(Map.of(
                        "deleted", deleted,
                        "keys", keys));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class ExistsTool implements McpTool {
        @Override public String name()        { return "redis.exists"; }
        @Override public String description() {
            return "Check whether a key currently exists in Redis.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("key", "string", "Redis key to test", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            try {
                Object reply = callLocked("EXISTS", key);
                // The server replies with a count of matching keys, and any count above zero means
                // the key exists.
                boolean exists = (reply instanceof Number n) && n.longValue() > 0;
                return okJson(Map.of("key", key, "exists", exists));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class ExpireTool implements McpTool {
        @Override public String name()        { return "redis.expire"; }
        @Override public String description() {
            return "Set a TTL (in seconds) on an existing key. Returns whether the TTL was applied — "
                    + "0 means the key doesn't exist.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("key",     "string",  "Redis key", true),
                    new ParameterDef("seconds", "integer", "TTL in seconds (>= 1)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            Object s = params.get("seconds");
            long seconds;
            // Numbers are truncated, so 1.9 becomes 1. A missing value becomes "" and fails to
            // parse, and so does text like "2.5".
            if (s instanceof Number n) seconds = n.longValue();
            else {
                try { seconds = Long.parseLong(asString(s)); }
                catch (NumberFormatException e) { return ToolResult.fail("seconds must be an integer"); }
            }
            if (seconds < 1) return ToolResult.fail("seconds must be >= 1");
            try {
                Object reply = callLocked("EXPIRE", key, String.valueOf(seconds));
                // A zero reply means the key did not exist, so no TTL was set.
                boolean applied = (reply instanceof Number n) && n.longValue() > 0;
                return okJson(Map.of("key", key, "seconds", seconds, "applied", applied));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class IncrTool implements McpTool {
        @Override public String name()        { return "redis.incr"; }
        @Override public String description() {
            return "Atomically increment the integer stored under a key. Creates the key at 1 if absent. "
                    + "Returns the new value.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("key", "string", "Counter key", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            try {
                // A non-integer value stored under the key comes back as an error reply, which
                // callLocked throws and fail reports.
                Object reply = callLocked("INCR", key);
                long value = (reply instanceof Number n) ? n.longValue() : 0L;
                return okJson(Map.of("key", key, "value", value));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class PublishTool implements McpTool {
        @Override public String name()        { return "redis.publish"; }
        @Override public String description() {
            return "Publish a message to a pub/sub channel. Returns the number of subscribers that "
                    + "received it (0 if nobody was listening — not an error).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("channel", "string", "Target pub/sub channel name", true),
                    new ParameterDef("message", "string", "Message payload (any UTF-8 string)", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String channel = asString(params.get("channel"));
            String message = asString(params.get("message"));
            if (channel.isEmpty()) return ToolResult.fail("channel is required");
            try {
                // An empty message is allowed and published as is; only the channel is required.
                Object reply = callLocked("PUBLISH", channel, message);
                long receivers = (reply instanceof Number n) ? n.longValue() : 0L;
                return okJson(Map.of("channel", channel, "receivers", receivers));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class LPushTool implements McpTool {
        @Override public String name()        { return "redis.lpush"; }
        @Override public String description() {
            return "Prepend one or more values to a list. Creates the list if absent. Pair with "
                    + "redis.rpop for a FIFO queue. Returns the list's new length.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("key", "string", "List key", true),
                    new ParameterDef("values", "array",
                            "Single value (string) or array of values to push", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            List<String> values = asStringList(params.get("values"));
            if (values.isEmpty()) return ToolResult.fail("values is required (string or array of strings)");
            try {
                // Layout is LPUSH, key, then the values. Each value is pushed onto the head in
                // turn, so ["a","b"] leaves b at the head and a at the tail, where redis.rpop
                // takes it first.
                String[] argv = new String[values.size() + 2];
                argv[0] = "LPUSH";
                argv[1] = key;
                for (int i = 0; i < values.size(); i++) argv[i + 2] = values.get(i);
                Object reply = callLocked(argv);
                long length = (reply instanceof Number n) ? n.longValue() : 0L;
                return okJson(Map.of("key", key, "length", length));
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    final class RPopTool implements McpTool {
        @Override public String name()        { return "redis.rpop"; }
        @Override public String description() {
            return "Remove and return the tail of a list, or null if the list is empty. Pair with "
                    + "redis.lpush for a FIFO queue.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("key", "string", "List key", true));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String key = asString(params.get("key"));
            if (key.isEmpty()) return ToolResult.fail("key is required");
            try {
                // RPOP replies with a null bulk string for an empty or missing list, which gives
                // present=false. The LinkedHashMap is needed because the value is null in that
                // case.
                Object reply = callLocked("RPOP", key);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("key", key);
                out.put("value", reply);
                out.put("present", reply != null);
                return okJson(out);
            } catch (Exception e) {
                return fail(e);
            }
        }
    }

    /**
     * Normalises a string-or-array parameter into a list. List elements are trimmed, and null or
     * blank elements are dropped.
     */
    private static List<String> asStringList(Object v) {
        if (v == null) return List.of();
        if (v instanceof List<?> l) {
            List<String> out = new ArrayList<>(l.size());
            for (Object o : l) {
                if (o == null) continue;
                String s = o.toString().trim();
                if (!s.isEmpty()) out.add(s);
            }
            return out;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) return List.of();
        // A single string containing a comma is split, so " a , b,,c" becomes [a, b, c]. To keep a
        // comma inside one key or value, pass an array instead.
        if (s.contains(",")) {
            return Arrays.stream(s.split("\\s*,\\s*"))
                    .filter(e -> !e.isEmpty()).toList();
        }
        return List.of(s);
    }
}
