/*
 * Stores text chunks with embeddings and access lists in one Postgres table and serves them to MCP
 * callers through four tool objects. initialize must run first: it reads and checks the config,
 * opens the single JDBC connection, registers the pgvector type on it, and creates the extension,
 * table and indexes. Every tool then shares that one connection and the configured dimension.
 * Upsert turns auto-commit off for its batch and back on in finally, while the other tools run in
 * auto-commit. Coercion helpers at the bottom turn raw maps, JSON strings and lists into the typed
 * values the SQL binds, and shutdown closes and clears the connection.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pgvector.PGvector;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * pgvector MCP adapter exposing four operations for a RAG workflow:
 *
 *   - pgvector.upsert_chunks  — idempotent (source, documentId, chunkIndex) upsert
 *   - pgvector.search_similar — cosine top-K with server-side ACL filter
 *   - pgvector.delete_by_doc  — purge a document's chunks
 *   - pgvector.get_stats      — per-source row counts + freshness
 *
 * Schema (created on initialize when absent):
 *
 * <pre>
 *   CREATE EXTENSION IF NOT EXISTS vector;
 *   CREATE TABLE IF NOT EXISTS pulse_rag_chunks (
 *     id            BIGSERIAL PRIMARY KEY,
 *     source        VARCHAR(64)  NOT NULL,
 *     document_id   VARCHAR(255) NOT NULL,
 *     chunk_index   INT          NOT NULL,
 *     text          TEXT         NOT NULL,
 *     url           VARCHAR(2048),
 *     title         VARCHAR(1024),
 *     heading_path  TEXT,                       -- JSON-encoded
 *     viewer_groups TEXT[],
 *     viewer_emails TEXT[],
 *     metadata      JSONB,
 *     embedding     vector(&lt;dim&gt;) NOT NULL,
 *     updated_at    TIMESTAMPTZ NOT NULL DEFAULT now(),
 *     UNIQUE (source, document_id, chunk_index)
 *   );
 *   CREATE INDEX IF NOT EXISTS pulse_rag_chunks_groups_idx
 *     ON pulse_rag_chunks USING GIN (viewer_groups);
 *   CREATE INDEX IF NOT EXISTS pulse_rag_chunks_doc_idx
 *     ON pulse_rag_chunks (source, document_id);
 *   CREATE INDEX IF NOT EXISTS pulse_rag_chunks_embedding_hnsw
 *     ON pulse_rag_chunks USING hnsw (embedding vector_cosine_ops);  -- best effort
 * </pre>
 *
 * Config fields:
 *   - jdbcUrl       (required) e.g. {@code jdbc:postgresql://localhost:5432/pulse_rag}
 *   - username      (required)
 *   - password      (optional)
 *   - dimension     (required) embedding vector dimension, in (0, 16000]
 */
public final class PgVectorPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(PgVectorPlugin.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The table name is concatenated into every SQL string and every index name, so changing it
     * renames both; it is a constant rather than a bound parameter because identifiers cannot be
     * bound.
     */
    private static final String TABLE = "pulse_rag_chunks";

    /**
     * Connection settings copied from the config map by initialize; password falls back to an
     * empty string when the key is absent.
     */
    private String jdbcUrl;
    private String username;
    private String password;
    /**
     * Embedding width fixed at initialize; it sizes the vector(n) column when the table is first
     * created and rejects upsert and search vectors of any other length before they reach the
     * database.
     */
    private int dimension;

    /**
     * Single JDBC connection shared by all four tools; volatile so threads calling isConnected or
     * a tool see the reference set by initialize or cleared by shutdown.
     */
    private volatile Connection connection;
    /**
     * Lock held only around the extension and schema DDL in initialize.
     */
    private final Object initLock = new Object();
    private final ConcurrentHashMap<String, String> stats = new ConcurrentHashMap<>();

    @Override public String pluginId() { return "pgvector"; }
    @Override public String displayName() { return "pgvector (Postgres)"; }
    @Override public String description() {
        return "Postgres + pgvector backend for the knowledge-base-rag template. "
                + "Stores chunks with embeddings, ACL metadata and per-tenant JSONB; exposes "
                + "cosine-similarity search with server-side ACL filtering.";
    }
    /**
     * Reports false both when no connection exists, before initialize or after shutdown, and when
     * the driver throws while checking isClosed.
     */
    @Override public boolean isConnected() {
        try { return connection != null && !connection.isClosed(); } catch (SQLException e) { return false; }
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // The last entry uses the full constructor to give dimension a number type and a 1536
        // default, which the range check in initialize accepts.
        return List.of(
                ConfigField.text("jdbcUrl", "JDBC URL (e.g. jdbc:postgresql://host:5432/pulse_rag)",
                        "jdbc:postgresql://localhost:5432/pulse_rag"),
                ConfigField.text("username", "Database username", "pulse"),
                ConfigField.password("password", "Database password"),
                new ConfigField("dimension", "Embedding dimension (1536 for OpenAI small, 3072 for large, 768 for Ollama nomic-embed-text)",
                        "number", true, "1536")
        );
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // Required keys go through require, so a missing or blank value fails with
        // IllegalArgumentException before any connection is opened.
        this.jdbcUrl    = require(config, "jdbcUrl");
        this.username   = require(config, "username");
        this.password   = config.getOrDefault("password", "");
        String dimStr   = require(config, "dimension");
        // Whitespace is trimmed before parsing; a non-numeric value makes parseInt throw
        // NumberFormatException out of initialize. The range check then allows 1 through 16000, so
        // 0 or 20000 is rejected.
        this.dimension  = Integer.parseInt(dimStr.trim());
        if (dimension <= 0 || dimension > 16000) {
            throw new IllegalArgumentException("dimension must be in (0, 16000]");
        }

        // The connection opens only after validation. Auto-commit is set explicitly because
        // search, delete and stats rely on each statement committing itself, and upsert restores
        // this state after its own transaction.
        this.connection = DriverManager.getConnection(jdbcUrl, username, password);
        this.connection.setAutoCommit(true);

        // Register the pgvector types on this connection.
        PGvector.addVectorType(connection);

        // The extension must exist before the table is created, because the embedding column uses
        // its vector type.
        synchronized (initLock) {
            ensureExtension();
            ensureSchema();
        }

        // Only the URL and dimension are logged; username and password are left out.
        log.info("PgVector plugin initialized (jdbcUrl={}, dimension={})",
                jdbcUrl, dimension);
    }

    @Override
    public List<McpTool> getTools() {
        // New tool instances are built on each call; as inner classes they read this plugin's
        // connection and dimension when they execute, not when they are created.
        return List.of(new UpsertChunksTool(), new SearchSimilarTool(), new DeleteByDocTool(), new GetStatsTool());
    }

    @Override
    public void shutdown() {
        // Close errors are logged and swallowed, and the field is nulled either way so isConnected
        // reports false afterwards.
        try { if (connection != null) connection.close(); } catch (SQLException e) {
            log.warn("Error closing PgVector connection: {}", e.getMessage());
        }
        this.connection = null;
    }

    // ─── Schema ──────────────────────────────────────────────────

    private static String require(Map<String, String> config, String key) {
        // Blank counts as missing, so a jdbcUrl of only spaces fails here just like an absent key.
        String v = config.get(key);
        if (v == null || v.isBlank()) {
            throw new IllegalArgumentException("PgVector plugin requires '" + key + "'");
        }
        return v;
    }

    private void ensureExtension() throws SQLException {
        // Any SQLException here, such as the extension not being available on the server,
        // propagates out of initialize and aborts it.
        try (Statement s = connection.createStatement()) {
            s.execute("CREATE EXTENSION IF NOT EXISTS vector");
        }
    }

    private void ensureSchema() throws SQLException {
        // The dimension is concatenated into the DDL because a column type cannot be a bind
        // parameter; it was range-checked in initialize. Because of IF NOT EXISTS, an existing
        // table keeps its original vector width, while the Java length checks use the configured
        // value.
        String createTable =
                "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                        "  id            BIGSERIAL PRIMARY KEY," +
                        "  source        VARCHAR(64)  NOT NULL," +
                        "  document_id   VARCHAR(255) NOT NULL," +
                        "  chunk_index   INT          NOT NULL," +
                        "  text          TEXT         NOT NULL," +
                        "  url           VARCHAR(2048)," +
                        "  title         VARCHAR(1024)," +
                        "  heading_path  TEXT," +
                        "  viewer_groups TEXT[]," +
                        "  viewer_emails TEXT[]," +
                        "  metadata      JSONB," +
                        "  embedding     vector(" + dimension + ") NOT NULL," +
                        "  updated_at    TIMESTAMPTZ NOT NULL DEFAULT now()," +
                        "  UNIQUE (source, document_id, chunk_index)" +
                        ")";
        // GIN index on viewer_groups supports the && overlap test in the search ACL filter.
        String idxAcl =
                "CREATE INDEX IF NOT EXISTS " + TABLE + "_groups_idx " +
                        "ON " + TABLE + " USING GIN (viewer_groups)";
        // Matches the WHERE clause of delete_by_doc; the UNIQUE constraint separately backs the ON
        // CONFLICT target in upsert.
        String idxDoc =
                "CREATE INDEX IF NOT EXISTS " + TABLE + "_doc_idx " +
                        "ON " + TABLE + " (source, document_id)";
        // Cosine-ops HNSW index that can serve ORDER BY embedding <=> ? in search, since both use
        // the cosine operator.
        String idxVec =
                "CREATE INDEX IF NOT EXISTS " + TABLE + "_embedding_hnsw " +
                        "ON " + TABLE + " USING hnsw (embedding vector_cosine_ops)";

        // Statements run in order on one Statement. A failure creating the table or the first two
        // indexes propagates and aborts initialize; only a failure on the vector index is
        // tolerated.
        try (Statement s = connection.createStatement()) {
            s.execute(createTable);
            s.execute(idxAcl);
            s.execute(idxDoc);
            try {
                s.execute(idxVec);
            } catch (SQLException e) {
                // Older pgvector versions may not support HNSW. Continue without the
                // index — search will still work, just slower.
                log.warn("Could not create HNSW index (pgvector too old?): {}. "
                        + "Run CREATE INDEX ... USING ivfflat manually for fast search.", e.getMessage());
            }
        }
    }

    // ─── Inner tools ─────────────────────────────────────────────

    /** Idempotent upsert of N chunks for one document in a single transaction. */
    private class UpsertChunksTool implements McpTool {
        @Override public String name() { return "pgvector.upsert_chunks"; }
        @Override public String description() {
            return "Insert or update chunks. Each chunk is keyed by (source, documentId, chunkIndex). "
                    + "Existing rows are overwritten in a single transaction.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("source", "string",
                            "Source identifier (e.g. 'notion', 'confluence', 'gdrive')", true),
                    new ParameterDef("documentId", "string",
                            "Unique id of the document within the source", true),
                    new ParameterDef("chunks", "array",
                            "Array of { chunkIndex, text, url, title, headingPath, viewerGroups[], viewerEmails[], metadata{}, embedding[] }", true)
            );
        }
        /**
         * Validates source and documentId and normalizes chunks, then binds one batch row per
         * chunk inside a manual transaction, so the document's chunks are committed together or
         * not at all.
         */
        @Override @SuppressWarnings("unchecked")
        public ToolResult execute(Map<String, Object> params) {
            String source = asString(params.get("source"));
            String documentId = asString(params.get("documentId"));
            Object chunksObj = params.get("chunks");
            if (source == null || source.isBlank())       return ToolResult.fail("source is required");
            if (documentId == null || documentId.isBlank()) return ToolResult.fail("documentId is required");

            List<Map<String, Object>> chunks;
            // A List is cast without checking its elements, so a chunk that is not a map fails
            // later with ClassCastException, which the generic handler catches. A String is parsed
            // as a JSON array, so callers may pass chunks either decoded or as text.
            if (chunksObj instanceof List<?> l)               chunks = (List<Map<String, Object>>) l;
            else if (chunksObj instanceof String s) {
                try { chunks = MAPPER.readValue(s, new TypeReference<List<Map<String, Object>>>() {}); }
                catch (Exception e) { return ToolResult.fail("chunks must be an array or JSON-encoded array string"); }
            } else return ToolResult.fail("chunks is required");
            // An empty list is rejected before any transaction starts.
            if (chunks.isEmpty()) return ToolResult.fail("chunks must not be empty");

            // The statement lists twelve columns but has eleven placeholders, because updated_at
            // uses now() on insert and again in the update branch. The metadata placeholder is
            // cast to jsonb so a plain string parameter can fill it. ON CONFLICT on the unique key
            // replaces every payload column, so repeating a chunkIndex overwrites that row rather
            // than adding another.
            String sql = "INSERT INTO " + TABLE + " "
                    + "(source, document_id, chunk_index, text, url, title, heading_path, "
                    + "viewer_groups, viewer_emails, metadata, embedding, updated_at) "
                    + "VALUES (?,?,?,?,?,?,?,?,?,?::jsonb,?, now()) "
                    + "ON CONFLICT (source, document_id, chunk_index) DO UPDATE SET "
                    + "text = EXCLUDED.text, "
                    + "url = EXCLUDED.url, "
                    + "title = EXCLUDED.title, "
                    + "heading_path = EXCLUDED.heading_path, "
                    + "viewer_groups = EXCLUDED.viewer_groups, "
                    + "viewer_emails = EXCLUDED.viewer_emails, "
                    + "metadata = EXCLUDED.metadata, "
                    + "embedding = EXCLUDED.embedding, "
                    + "updated_at = now()";

            try {
                // Turning auto-commit off starts the transaction; the finally block turns it back
                // on at every exit, including the early dimension-mismatch return.
                connection.setAutoCommit(false);
                int affected = 0;
                try (PreparedStatement ps = connection.prepareStatement(sql)) {
                    for (int i = 0; i < chunks.size(); i++) {
                        Map<String, Object> c = chunks.get(i);
                        // Per-chunk field errors throw IllegalArgumentException naming the chunk,
                        // for example chunks[2].text is required; the generic catch below rolls
                        // back and returns that message.
                        int chunkIndex = asIntRequired(c.get("chunkIndex"), "chunks[" + i + "].chunkIndex");
                        String text    = asStringRequired(c.get("text"), "chunks[" + i + "].text");
                        // Each length is checked before binding. With dimension 1536, a 768-long
                        // vector rolls back and returns at once; the batch has not been executed
                        // yet, so no rows change.
                        float[] emb    = toFloatArray(c.get("embedding"));
                        if (emb.length != dimension) {
                            connection.rollback();
                            return ToolResult.fail("chunks[" + i + "].embedding has dimension "
                                    + emb.length + " but plugin was initialized with dimension " + dimension);
                        }
                        ps.setString(1, source);
                        ps.setString(2, documentId);
                        ps.setInt(3, chunkIndex);
                        ps.setString(4, text);
                        // Optional url and title become SQL NULL when absent or empty, because
                        // asString maps both to null.
                        ps.setString(5, asString(c.get("url")));
                        ps.setString(6, asString(c.get("title")));
                        // headingPath and metadata are stored as JSON text; a list such as Intro,
                        // Setup is written as a JSON array and decoded back into a list by search.
                        ps.setString(7, jsonOrNull(c.get("headingPath")));
                        // Empty or missing access lists bind NULL rather than an empty array;
                        // search treats both forms as having no ACL.
                        ps.setArray(8, toTextArray(c.get("viewerGroups")));
                        ps.setArray(9, toTextArray(c.get("viewerEmails")));
                        ps.setString(10, jsonOrNull(c.get("metadata")));
                        // Bound as a PGvector object, which works because addVectorType registered
                        // the type on this connection.
                        ps.setObject(11, new PGvector(emb));
                        ps.addBatch();
                    }
                    // The whole batch executes here, only after every chunk has passed validation.
                    int[] results = ps.executeBatch();
                    for (int r : results) if (r >= 0) affected += r;
                }
                // Commit happens only after the batch succeeds. upsertedCount reports the number
                // of chunks submitted, not row counts from the driver.
                connection.commit();
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("source", source);
                out.put("documentId", documentId);
                out.put("upsertedCount", chunks.size());
                out.put("dimension", dimension);
                log.info("pgvector.upsert_chunks: source={}, doc={}, chunks={}",
                        source, documentId, chunks.size());
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (SQLException e) {
                // Rollback failures are ignored, so the caller sees the original error message.
                try { connection.rollback(); } catch (SQLException ignored) {}
                return ToolResult.fail("Upsert failed: " + e.getMessage());
            } catch (Exception e) {
                // Validation errors from the helpers and JSON failures land here and get the same
                // rollback as database errors.
                try { connection.rollback(); } catch (SQLException ignored) {}
                return ToolResult.fail("Upsert failed: " + e.getMessage());
            } finally {
                // Restores auto-commit so the other tools, which share this connection, keep
                // committing per statement.
                try { connection.setAutoCommit(true); } catch (SQLException ignored) {}
            }
        }
    }

    /** Cosine-similarity top-K search with ACL filtering. */
    private class SearchSimilarTool implements McpTool {
        @Override public String name() { return "pgvector.search_similar"; }
        @Override public String description() {
            return "Cosine-similarity top-K search with server-side ACL filtering. Returns chunks "
                    + "the asker is allowed to see (viewer_emails match OR any of askerGroups overlaps "
                    + "viewer_groups OR the chunk has no ACL set, meaning it is public within the "
                    + "collection).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("queryEmbedding", "array",
                            "Query vector (same dimension as indexed vectors)", true),
                    new ParameterDef("topK", "int", "Number of results (default 6)", false),
                    new ParameterDef("askerEmail", "string", "Email of the user asking (for ACL)", false),
                    new ParameterDef("askerGroups", "array", "Groups the asker belongs to (for ACL)", false),
                    new ParameterDef("sourceFilter", "array", "Restrict to these sources only", false),
                    new ParameterDef("minScore", "number", "Minimum cosine similarity (1 - distance). Default 0 (no filter).", false)
            );
        }
        /**
         * Validates the query vector and limits, then builds SQL while collecting its parameters
         * in args in the same order as their placeholders. It binds them by position and maps each
         * row to a JSON-ready map.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            Object embRaw = params.get("queryEmbedding");
            if (embRaw == null) return ToolResult.fail("queryEmbedding is required");
            float[] query;
            try { query = toFloatArray(embRaw); }
            catch (Exception e) { return ToolResult.fail("queryEmbedding invalid: " + e.getMessage()); }
            if (query.length != dimension) {
                return ToolResult.fail("queryEmbedding has dimension " + query.length
                        + " but plugin was initialized with dimension " + dimension);
            }
            // topK defaults to 6 when missing or unparsable. A value like 2.9 truncates to 2
            // through intValue, and anything outside 1 to 1000 is rejected.
            int topK = asInt(params.get("topK"), 6);
            if (topK < 1 || topK > 1000) return ToolResult.fail("topK must be in [1, 1000]");
            String askerEmail    = asString(params.get("askerEmail"));
            List<String> askerGroups  = asStringList(params.get("askerGroups"));
            List<String> sourceFilter = asStringList(params.get("sourceFilter"));
            // minScore falls back to 0 on null or bad input; only a value above 0 adds a score
            // filter.
            double minScore      = asDouble(params.get("minScore"), 0.0);

            // Server-side ACL filter: a chunk is visible iff
            //   1. it has no ACL set (public within the collection), OR
            //   2. askerEmail is in viewer_emails, OR
            //   3. askerGroups intersect viewer_groups
            StringBuilder sql = new StringBuilder(
                    "SELECT id, source, document_id, chunk_index, text, url, title, heading_path, "
                            + "viewer_groups, viewer_emails, metadata, updated_at, "
                            + "1 - (embedding <=> ?) AS score "
                            + "FROM " + TABLE + " "
                            + "WHERE 1=1");
            List<Object> args = new ArrayList<>();
            // The first placeholder is the vector in the score expression of the SELECT list, so
            // it is added before any WHERE argument.
            args.add(new PGvector(query));

            // createArrayOf for the group and source lists can throw SQLException, which is why
            // building the query is wrapped.
            try {
                // array_length(..., 1) is NULL for an empty array, so both NULL and empty lists
                // count as unset, and a chunk is public only when both lists are unset. With no
                // email and no groups, the filter reduces to this public branch.
                sql.append(" AND (")
                        .append("  ((viewer_groups IS NULL OR array_length(viewer_groups, 1) IS NULL) AND ")
                        .append("   (viewer_emails IS NULL OR array_length(viewer_emails, 1) IS NULL))");
                if (askerEmail != null && !askerEmail.isBlank()) {
                    // The email is compared with = against the array elements, so it must match
                    // one element exactly, including case.
                    sql.append("  OR (viewer_emails IS NOT NULL AND ? = ANY(viewer_emails))");
                    args.add(askerEmail);
                }
                if (!askerGroups.isEmpty()) {
                    // && is array overlap: asker groups eng and ops match a chunk whose
                    // viewer_groups contains ops.
                    sql.append("  OR (viewer_groups IS NOT NULL AND viewer_groups && ?)");
                    args.add(stringArray(askerGroups));
                }
                // Closing the ACL group makes the following AND conditions apply to the whole OR
                // chain, not just its last branch.
                sql.append(")");

                // The source filter is applied after the ACL group and passed as one text array.
                if (!sourceFilter.isEmpty()) {
                    sql.append(" AND source = ANY(?)");
                    args.add(stringArray(sourceFilter));
                }
                if (minScore > 0.0) {
                    // The score filter repeats the distance expression with its own vector
                    // placeholder; minScore 0.75 keeps rows whose cosine distance is at most 0.25.
                    sql.append(" AND (1 - (embedding <=> ?)) >= ?");
                    args.add(new PGvector(query));
                    args.add(minScore);
                }

                // ORDER BY distance ASC = score DESC. Use the cosine operator for the index.
                sql.append(" ORDER BY embedding <=> ? ASC LIMIT ?");
                // Example: with only an email and defaults, args are vector, email, vector, 6,
                // matching the four placeholders in order.
                args.add(new PGvector(query));
                args.add(topK);
            } catch (SQLException e) {
                // Returned as a failed result so a query that cannot be built never reaches
                // prepareStatement.
                return ToolResult.fail("Search query build failed: " + e.getMessage());
            }

            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                // setObject relies on each argument's runtime type: PGvector, String,
                // java.sql.Array, Double or Integer.
                for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
                List<Map<String, Object>> hits = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("id", rs.getLong("id"));
                        row.put("source", rs.getString("source"));
                        row.put("documentId", rs.getString("document_id"));
                        row.put("chunkIndex", rs.getInt("chunk_index"));
                        row.put("text", rs.getString("text"));
                        row.put("url", rs.getString("url"));
                        row.put("title", rs.getString("title"));
                        String hp = rs.getString("heading_path");
                        // Stored JSON is decoded back into plain lists and maps, so the output
                        // nests real JSON rather than a quoted string; a null column leaves the
                        // key out of the row.
                        if (hp != null) row.put("headingPath", MAPPER.readValue(hp, new TypeReference<Object>() {}));
                        // Null arrays come back as empty lists, so viewerGroups and viewerEmails
                        // are present in every hit.
                        row.put("viewerGroups", arrayToList(rs.getArray("viewer_groups")));
                        row.put("viewerEmails", arrayToList(rs.getArray("viewer_emails")));
                        String meta = rs.getString("metadata");
                        if (meta != null) row.put("metadata", MAPPER.readValue(meta, new TypeReference<Object>() {}));
                        Timestamp ts = rs.getTimestamp("updated_at");
                        // Timestamps are rendered as ISO-8601 UTC instants.
                        if (ts != null) row.put("updatedAt", ts.toInstant().toString());
                        // score is 1 minus the cosine distance: a distance of 0.2 gives 0.8, and
                        // vectors pointing the same way give 1.
                        row.put("score", rs.getDouble("score"));
                        hits.add(row);
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("count", hits.size());
                out.put("hits", hits);
                // Logs ANON when no email was given; an empty email string also arrives here as
                // null through asString.
                log.info("pgvector.search_similar: topK={}, hits={}, asker={}",
                        topK, hits.size(), askerEmail == null ? "ANON" : askerEmail);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                // Any failure, including SQL errors and decoding stored JSON, becomes a failed
                // result rather than an exception.
                return ToolResult.fail("Search failed: " + e.getMessage());
            }
        }
    }

    /** Bulk delete every chunk of a document. Idempotent. */
    private class DeleteByDocTool implements McpTool {
        @Override public String name() { return "pgvector.delete_by_doc"; }
        @Override public String description() {
            return "Delete every chunk of a document. Idempotent: absent rows are a no-op. "
                    + "Returns { deleted: N }.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("source", "string", "Source identifier", true),
                    new ParameterDef("documentId", "string", "Document id within the source", true)
            );
        }
        /**
         * Validates both keys, then deletes every row for that source and documentId pair in one
         * auto-committed statement; an absent document returns deleted 0.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String source = asString(params.get("source"));
            String documentId = asString(params.get("documentId"));
            if (source == null || source.isBlank()) return ToolResult.fail("source is required");
            if (documentId == null || documentId.isBlank()) return ToolResult.fail("documentId is required");
            String sql = "DELETE FROM " + TABLE + " WHERE source = ? AND document_id = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, source);
                ps.setString(2, documentId);
                int deleted = ps.executeUpdate();
                log.info("pgvector.delete_by_doc: source={}, doc={}, deleted={}",
                        source, documentId, deleted);
                // Map.of accepts these values because both strings were checked non-null above and
                // deleted is a boxed int.
                return ToolResult.ok(MAPPER.writeValueAsString(Map.of(
                        "source", source,
                        "documentId", documentId,
                        "deleted", deleted)));
            } catch (SQLException e) {
                return ToolResult.fail("Delete failed: " + e.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("Delete failed: " + e.getMessage());
            }
        }
    }

    /** Per-source counts + freshness so operators can see what is in the index. */
    private class GetStatsTool implements McpTool {
        @Override public String name() { return "pgvector.get_stats"; }
        @Override public String description() {
            return "Returns per-source counts, total row count, configured dimension and freshness.";
        }
        @Override public List<ParameterDef> parameters() { return List.of(); }
        /**
         * Runs a grouped per-source query and a table-wide total on two statements, then combines
         * them with the configured dimension.
         */
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // Sources are ordered by chunk count, largest first; most_recent is the latest
            // updated_at within each source.
            String perSource =
                    "SELECT source, COUNT(*) AS chunks, COUNT(DISTINCT document_id) AS documents, "
                            + "MAX(updated_at) AS most_recent FROM " + TABLE + " "
                            + "GROUP BY source ORDER BY chunks DESC";
            // Documents are counted as distinct source and document_id pairs, so the same id under
            // two sources counts twice in the total.
            String totalQ = "SELECT COUNT(*) AS chunks, COUNT(DISTINCT (source, document_id)) AS documents FROM " + TABLE;
            try (Statement s = connection.createStatement();
                 Statement s2 = connection.createStatement()) {
                List<Map<String, Object>> bySource = new ArrayList<>();
                try (ResultSet rs = s.executeQuery(perSource)) {
                    while (rs.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("source", rs.getString("source"));
                        row.put("chunks",  rs.getLong("chunks"));
                        row.put("documents", rs.getLong("documents"));
                        Timestamp ts = rs.getTimestamp("most_recent");
                        if (ts != null) row.put("mostRecent", ts.toInstant().toString());
                        bySource.add(row);
                    }
                }
                // These zeros would stand only if no row came back; COUNT over an empty table
                // still returns one row of zeros, and bySource is then empty.
                long totalChunks = 0, totalDocs = 0;
                try (ResultSet rs = s2.executeQuery(totalQ)) {
                    if (rs.next()) {
                        totalChunks = rs.getLong("chunks");
                        totalDocs   = rs.getLong("documents");
                    }
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("dimension", dimension);
                out.put("totalChunks", totalChunks);
                out.put("totalDocuments", totalDocs);
                out.put("bySource", bySource);
                return ToolResult.ok(MAPPER.writeValueAsString(out));
            } catch (Exception e) {
                return ToolResult.fail("Stats failed: " + e.getMessage());
            }
        }
    }

    // ─── Helpers (loose coercion of tool parameters) ─

    private static String asString(Object v) {
        // Empty strings map to null so optional fields store SQL NULL. Whitespace-only strings are
        // kept, which is why callers also check isBlank. Non-strings go through toString, so 42
        // becomes the text 42.
        if (v == null) return null;
        String s = v.toString();
        return s.isEmpty() ? null : s;
    }
    private static String asStringRequired(Object v, String name) {
        String s = asString(v);
        if (s == null) throw new IllegalArgumentException(name + " is required");
        return s;
    }
    /**
     * Numbers are truncated by intValue and strings are trimmed and parsed; anything unparsable
     * quietly yields the default.
     */
    private static int asInt(Object v, int defaultValue) {
        if (v == null) return defaultValue;
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(v.toString().trim()); }
        catch (NumberFormatException e) { return defaultValue; }
    }
    /**
     * Same coercion as asInt, but a missing or unparsable value throws with the caller-supplied
     * field name instead of using a default.
     */
    private static int asIntRequired(Object v, String name) {
        if (v == null) throw new IllegalArgumentException(name + " is required");
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(v.toString().trim()); }
        catch (NumberFormatException e) { throw new IllegalArgumentException(name + " is not a valid integer: " + v); }
    }
    /**
     * Parse failures return the default, so a minScore of high behaves like 0.
     */
    private static double asDouble(Object v, double defaultValue) {
        if (v == null) return defaultValue;
        if (v instanceof Number n) return n.doubleValue();
        try { return Double.parseDouble(v.toString().trim()); }
        catch (NumberFormatException e) { return defaultValue; }
    }
    /**
     * Lists keep their order and drop null and blank entries. A string is first tried as a JSON
     * array of strings; otherwise it becomes a one-element list, so eng gives [eng]. Any other
     * type gives an empty list.
     */
    private static List<String> asStringList(Object v) {
        if (v == null) return List.of();
        if (v instanceof List<?> l) {
            List<String> out = new ArrayList<>(l.size());
            for (Object o : l) {
                if (o != null) {
                    String s = o.toString();
                    if (!s.isBlank()) out.add(s);
                }
            }
            return out;
        }
        if (v instanceof String s) {
            try { return MAPPER.readValue(s, new TypeReference<List<String>>() {}); }
            catch (Exception ignored) { return List.of(s); }
        }
        return List.of();
    }
    /**
     * Any value is JSON-encoded, including a bare string, which is stored with quotes around it
     * and decoded back to a plain string by search.
     */
    private static String jsonOrNull(Object v) {
        if (v == null) return null;
        try { return MAPPER.writeValueAsString(v); }
        catch (Exception e) { throw new IllegalArgumentException("Cannot serialize to JSON: " + e.getMessage()); }
    }

    /**
     * Returns null for an empty list so the column is stored as NULL, not an empty array; it needs
     * the live connection because that connection creates the JDBC array.
     */
    private Array toTextArray(Object v) throws SQLException {
        List<String> list = asStringList(v);
        if (list.isEmpty()) return null;
        return stringArray(list);
    }
    private Array stringArray(List<String> values) throws SQLException {
        return connection.createArrayOf("text", values.toArray(new String[0]));
    }
    /**
     * The driver may return text[] as String[] or as a wider Object[]; the second path drops null
     * elements, and a null column gives an empty list.
     */
    private static List<String> arrayToList(Array array) throws SQLException {
        if (array == null) return List.of();
        Object arr = array.getArray();
        if (arr instanceof String[] ss) return List.of(ss);
        if (arr instanceof Object[] oo) {
            List<String> out = new ArrayList<>(oo.length);
            for (Object o : oo) if (o != null) out.add(o.toString());
            return out;
        }
        return List.of();
    }

    /**
     * Convert a JSON-decoded list of numbers (or raw float[] / double[]) into a {@code float[]}, which
     * is what the pgvector JDBC driver wants. Throws on any non-numeric element.
     */
    static float[] toFloatArray(Object raw) {
        // A float[] is returned as the same array without copying, and a double[] is narrowed
        // element by element.
        if (raw instanceof float[] f) return f;
        if (raw instanceof double[] d) {
            float[] f = new float[d.length];
            for (int i = 0; i < d.length; i++) f[i] = (float) d[i];
            return f;
        }
        // JSON decoding yields lists of Integer or Double, each narrowed with floatValue; for
        // example, 1 and 0.5 become 1.0f and 0.5f.
        if (raw instanceof List<?> list) {
            float[] f = new float[list.size()];
            for (int i = 0; i < list.size(); i++) {
                Object o = list.get(i);
                if (!(o instanceof Number n)) {
                    throw new IllegalArgumentException("Embedding element at index " + i
                            + " is not numeric: " + o);
                }
                f[i] = n.floatValue();
            }
            return f;
        }
        // null and any other shape, including a string of numbers, fall through to this error.
        throw new IllegalArgumentException("Unsupported embedding shape: "
                + (raw == null ? "null" : raw.getClass()));
    }

    /** Inverse for callers that want the result back as a JSON-friendly list. */
    static List<Double> toDoubleList(float[] v) {
        // Widens each float to double, so values keep float precision: 0.1f comes back as
        // 0.10000000149011612.
        List<Double> out = new ArrayList<>(v.length);
        for (float f : v) out.add((double) f);
        return out;
    }
}
