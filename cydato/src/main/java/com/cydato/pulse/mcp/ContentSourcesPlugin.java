/*
 * Keeps a per-tenant catalogue of content sources in the pulse_content_sources table and offers it
 * both as Java methods and as the nine MCP tools built by getTools. setDataSource, or
 * setConnection, which wraps one Connection, must run first: it stores the DataSource and creates
 * or widens the table, and every read or write method checks for it before doing anything. Each
 * query runs on its own connection with the normalized tenant id bound into its WHERE clause or
 * INSERT, and SQLException is rethrown unchecked. The tool classes read loosely typed parameter
 * maps through strOrNull, call those methods and return JSON from the shared ObjectMapper, turning
 * exceptions into failed ToolResults.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.persistence.SingleConnectionDataSource;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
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
import java.util.Set;
import java.util.UUID;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * JDBC-backed plugin for the Content Feeds page — the durable registry of
 * YouTube channels and blog feeds that the content pipelines read on each
 * scheduler tick, so operators can add or remove a feed without touching SQL.
 *
 * <p>Schema lives in {@code pulse_content_sources} and is created and
 * migrated by this plugin itself.
 *
 * <p><b>Tenant isolation.</b> Every row carries a {@code tenant_id}
 * column (default {@value #DEFAULT_TENANT_ID} for single-tenant deploys).
 * All read / write paths inject the tenant filter at the SQL boundary —
 * callers never have to remember; the simpler overloads that omit
 * tenantId fall back to the default bucket.
 *
 * <p><b>Multi-type registry.</b> The same table stores sources of
 * several types — {@link #TYPE_YOUTUBE} (channelId required), {@link
 * #TYPE_BLOG} (feedUrl required), {@link #TYPE_NEWS_DOMAIN} (feedUrl
 * required, a domain or full URL), {@link #TYPE_GITHUB_REPO} (channelId
 * required, 'owner/name') and {@link #TYPE_TWITTER_HANDLE} (channelId
 * required, the @handle).
 *
 * <p><b>Tool surface.</b> {@code content-sources.list} / {@code .add} /
 * {@code .remove} / {@code .touch} / {@code .record_error} /
 * {@code .record_success} / {@code .set_tags} / {@code .set_frequency} /
 * {@code .import_opml} let an agent exercise the CRUD surface end-to-end.
 * Polling agents call {@code .list} FIRST and fan out over the result.
 */
public final class ContentSourcesPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(ContentSourcesPlugin.class);
    /**
     * Shared by all tools to turn result maps into JSON strings; an ObjectMapper that is never
     * reconfigured can serialize from many threads at once.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Tenant bucket used when a caller passes a null or blank tenant id (see normalizeTenant) and
     * by the tenant-less overloads; the DDL column default uses the same literal, so rows inserted
     * without a tenant land in the same bucket.
     */
    public static final String DEFAULT_TENANT_ID = "default";

    /**
     * Values stored in the type column, which is VARCHAR(16) and fits the longest of them;
     * addSource lower-cases the caller's type before matching, so mixed-case input is stored in
     * these lower-case forms.
     */
    public static final String TYPE_YOUTUBE          = "youtube";
    public static final String TYPE_BLOG             = "blog";
    public static final String TYPE_NEWS_DOMAIN      = "news-domain";
    public static final String TYPE_GITHUB_REPO      = "github-repo";
    public static final String TYPE_TWITTER_HANDLE   = "twitter-handle";
    /**
     * Membership set for addSource's type check; its iteration order, which Set.of leaves
     * unspecified, is also the order of names in the rejection message.
     */
    private static final Set<String> ALL_TYPES = Set.of(
            TYPE_YOUTUBE, TYPE_BLOG, TYPE_NEWS_DOMAIN,
            TYPE_GITHUB_REPO, TYPE_TWITTER_HANDLE);

    /**
     * Null until a setter runs; requireConnection and isConnected test it. Volatile so a
     * DataSource set on one thread is seen by tool calls running on other threads.
     */
    private volatile DataSource dataSource;

    @Deprecated
    public void setConnection(Connection connection) {
        // Wraps one caller-owned Connection in SingleConnectionDataSource so the rest of the class
        // can keep calling getConnection per operation; a null argument fails here with a
        // NullPointerException naming "connection".
        setDataSource(SingleConnectionDataSource.of(
                Objects.requireNonNull(connection, "connection")));
    }

    public void setDataSource(DataSource dataSource) {
        // The field is assigned before initSchema runs, so schema creation and migration happen at
        // injection time; if they fail the RuntimeException reaches the caller while isConnected
        // already reports true.
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
        initSchema();
    }

    /**
     * Also the prefix shared by every tool name returned from getTools.
     */
    @Override public String pluginId() { return "content-sources"; }
    @Override public String displayName() { return "Content Feeds"; }
    @Override public String description() {
        return "Durable per-tenant list of YouTube channels and blog / RSS feeds the "
                + "content-syndication / competitor-blog-digest / reaction-content-finder / "
                + "audience-comment-miner / brand-monitoring pipelines watch on each tick. "
                + "Add / remove / touch feeds without touching SQL.";
    }
    /**
     * Only reports that a DataSource was supplied, not that a connection can currently be opened.
     */
    @Override public boolean isConnected() { return dataSource != null; }
    /**
     * Configuration arrives through setDataSource rather than the config map, so no fields are
     * declared and initialize and shutdown do nothing.
     */
    @Override public List<ConfigField> getConfigFields() { return List.of(); }
    @Override public void initialize(Map<String, String> config) {}
    @Override public void shutdown() {}

    @Override
    public List<McpTool> getTools() {
        // Builds new tool instances on each call; they are inner classes, so every one of them
        // reads and writes through this plugin's dataSource.
        return List.of(new ListSources(), new AddSource(), new RemoveSource(),
                       new TouchSource(), new RecordError(), new RecordSuccess(),
                       new SetTags(), new SetFrequency(), new ImportOpml());
    }

    // ---- Schema -----------------------------------------------------------

    private void initSchema() {
        // One connection and statement run the whole DDL sequence: create the full table if
        // absent, add each column a pre-existing table lacks, then build the index. Every step is
        // guarded by IF NOT EXISTS or a hasColumn check, so running it again on each setDataSource
        // leaves an existing schema unchanged.
        try (Connection conn = dataSource.getConnection();
             Statement st = conn.createStatement()) {
            // Timestamps are epoch milliseconds in BIGINT; last_poll_at and the error columns stay
            // NULL until touch or record_error fill them, and a NULL poll_frequency_min means no
            // per-source cadence.
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pulse_content_sources (
                        id                   VARCHAR(36) PRIMARY KEY,
                        tenant_id            VARCHAR(64) NOT NULL DEFAULT 'default',
                        type                 VARCHAR(16) NOT NULL,
                        label                VARCHAR(255),
                        channel_id           VARCHAR(64),
                        feed_url             VARCHAR(1024),
                        tags                 VARCHAR(512),
                        poll_frequency_min   INT,
                        error_count          INT NOT NULL DEFAULT 0,
                        last_error_at        BIGINT,
                        last_error_message   VARCHAR(1024),
                        created_at           BIGINT NOT NULL,
                        last_poll_at         BIGINT
                    )
                    """);
            // Migration shim — older deploys may predate any of the
            // following columns; each is added only when missing.
            if (!hasColumn("pulse_content_sources", "tenant_id")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN tenant_id VARCHAR(64) NOT NULL DEFAULT 'default'");
                // Backfills any row whose tenant_id is NULL after the column was added, so every
                // pre-existing source falls into the default bucket that tenant-less calls read.
                st.execute("UPDATE pulse_content_sources SET tenant_id = 'default' "
                        + "WHERE tenant_id IS NULL");
            }
            if (!hasColumn("pulse_content_sources", "tags")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN tags VARCHAR(512)");
            }
            if (!hasColumn("pulse_content_sources", "poll_frequency_min")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN poll_frequency_min INT");
            }
            if (!hasColumn("pulse_content_sources", "error_count")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN error_count INT NOT NULL DEFAULT 0");
            }
            if (!hasColumn("pulse_content_sources", "last_error_at")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN last_error_at BIGINT");
            }
            if (!hasColumn("pulse_content_sources", "last_error_message")) {
                st.execute("ALTER TABLE pulse_content_sources "
                        + "ADD COLUMN last_error_message VARCHAR(1024)");
            }
            // Leading column matches the tenant_id = ? filter that every read and write applies.
            st.execute("""
                    CREATE INDEX IF NOT EXISTS idx_pulse_content_sources_tenant_type
                    ON pulse_content_sources (tenant_id, type)
                    """);
        } catch (SQLException e) {
            // Rethrown unchecked so setDataSource needs no throws clause; the SQLException is kept
            // as the cause.
            throw new RuntimeException("Failed to init pulse_content_sources", e);
        }
    }

    /**
     * Asks JDBC metadata rather than querying the table, on a separate connection from
     * initSchema's. Both names are upper-cased before the lookup because getColumns matches
     * against the stored identifier form, and SQL folds unquoted identifiers to upper case; any
     * returned row means the column exists. Locale.ROOT keeps a locale such as Turkish from
     * mapping 'i' to a dotted capital.
     */
    private boolean hasColumn(String table, String column) throws SQLException {
        try (Connection conn = dataSource.getConnection()) {
            DatabaseMetaData md = conn.getMetaData();
            try (ResultSet rs = md.getColumns(null, null, table.toUpperCase(Locale.ROOT),
                                              column.toUpperCase(Locale.ROOT))) {
                return rs.next();
            }
        }
    }

    // ---- Public surface ---------------------------------------------------

    public List<Map<String, Object>> listSources(String tenantId) {
        // Returns every row of the tenant, newest created_at first, each shaped by rowToMap; a
        // tenant with no rows yields an empty list, never null, and a null or blank tenantId reads
        // the default bucket.
        requireConnection();
        String tid = normalizeTenant(tenantId);
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, tenant_id, type, label, channel_id, feed_url, "
                     + "tags, poll_frequency_min, error_count, last_error_at, "
                     + "last_error_message, created_at, last_poll_at "
                     + "FROM pulse_content_sources WHERE tenant_id = ? "
                     + "ORDER BY created_at DESC")) {
            ps.setString(1, tid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) rows.add(rowToMap(rs));
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to list content sources", e);
        }
        return rows;
    }

    /** Fetch a single source by id, scoped to the given tenant. Returns
     *  null when the id doesn't exist OR belongs to another tenant —
     *  callers can't tell the difference, which is correct: probing
     *  another tenant's source ids must not be a side-channel. */
    public Map<String, Object> getSource(String tenantId, String id) {
        // Both id and tenant must match; a blank id returns null before any query runs.
        requireConnection();
        if (id == null || id.isBlank()) return null;
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT id, tenant_id, type, label, channel_id, feed_url, "
                     + "tags, poll_frequency_min, error_count, last_error_at, "
                     + "last_error_message, created_at, last_poll_at "
                     + "FROM pulse_content_sources "
                     + "WHERE id = ? AND tenant_id = ?")) {
            ps.setString(1, id);
            ps.setString(2, tid);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rowToMap(rs) : null;
            }
        } catch (SQLException e) {
            throw new RuntimeException("Failed to get content source", e);
        }
    }

    public Map<String, Object> addSource(String tenantId, String type, String label,
                                          String channelId, String feedUrl) {
        // Leaves tags and poll frequency unset; the AddSource tool and the tenant-less overload
        // both come through here.
        return addSource(tenantId, type, label, channelId, feedUrl, null, null);
    }

    /**
     * Validates, inserts one row and returns a map with rowToMap's keys, built from the inputs
     * rather than re-read. Checks run in order: connection, type membership, the type's required
     * field, then frequency, so a bad type is reported before a missing field. channelId and
     * feedUrl are stored as given, untrimmed, and a field the type does not require may still be
     * filled.
     */
    public Map<String, Object> addSource(String tenantId, String type, String label,
                                          String channelId, String feedUrl,
                                          List<String> tags, Integer pollFrequencyMinutes) {
        requireConnection();
        String tid = normalizeTenant(tenantId);
        // Null becomes the empty string so it fails the membership check with the list of valid
        // types rather than a NullPointerException; 'BLOG' becomes 'blog'.
        String normType = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (!ALL_TYPES.contains(normType))
            throw new IllegalArgumentException(
                    "type must be one of: " + String.join(", ", ALL_TYPES));
        // Per-type shape validation so each type gets the right error
        // when its required field is missing.
        if (TYPE_YOUTUBE.equals(normType) && (channelId == null || channelId.isBlank()))
            throw new IllegalArgumentException("YouTube sources require a channelId");
        // TYPE_BLOG and TYPE_NEWS_DOMAIN need feedUrl, the other three need channelId; only
        // non-blankness is checked, so the 'owner/name' and @handle shapes named in the messages
        // are guidance to the caller.
        if (TYPE_BLOG.equals(normType) && (feedUrl == null || feedUrl.isBlank()))
            throw new IllegalArgumentException("Blog sources require a feedUrl");
        if (TYPE_NEWS_DOMAIN.equals(normType) && (feedUrl == null || feedUrl.isBlank()))
            throw new IllegalArgumentException(
                    "News-domain sources require a feedUrl (domain or full URL)");
        if (TYPE_GITHUB_REPO.equals(normType) && (channelId == null || channelId.isBlank()))
            throw new IllegalArgumentException(
                    "GitHub-repo sources require a channelId in 'owner/name' format");
        if (TYPE_TWITTER_HANDLE.equals(normType) && (channelId == null || channelId.isBlank()))
            throw new IllegalArgumentException(
                    "Twitter-handle sources require a channelId (the @handle)");
        // Zero or negative is rejected; null means inherit the global tick and is stored as SQL
        // NULL.
        if (pollFrequencyMinutes != null && pollFrequencyMinutes < 1)
            throw new IllegalArgumentException(
                    "pollFrequencyMinutes must be >= 1 when set");
        // Same cleanup as setTags; an empty or all-blank list stores NULL.
        String tagsCsv = serializeTags(tags);
        // A random UUID's string form is exactly 36 characters, the width of the id primary key.
        String id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ins = conn.prepareStatement(
                     "INSERT INTO pulse_content_sources "
                     + "(id, tenant_id, type, label, channel_id, feed_url, "
                     + "tags, poll_frequency_min, created_at) "
                     + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            ins.setString(1, id);
            ins.setString(2, tid);
            ins.setString(3, normType);
            ins.setString(4, label);
            ins.setString(5, channelId);
            ins.setString(6, feedUrl);
            ins.setString(7, tagsCsv);
            // setNull keeps the column NULL instead of 0, so rowToMap later omits the key.
            if (pollFrequencyMinutes == null) ins.setNull(8, java.sql.Types.INTEGER);
            else ins.setInt(8, pollFrequencyMinutes);
            ins.setLong(9, now);
            ins.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("Failed to add content source", e);
        }
        // Tags are parsed back from the stored CSV, so ['a,b', ' c '] returns ['a b', 'c'];
        // pollFrequencyMinutes is left out when null, errorCount is 0, and lastPollAt and the
        // last-error keys are absent because a new row has none.
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("tenantId", tid);
        row.put("type", normType);
        row.put("label", label);
        row.put("channelId", channelId);
        row.put("feedUrl", feedUrl);
        row.put("tags", parseTags(tagsCsv));
        if (pollFrequencyMinutes != null) row.put("pollFrequencyMinutes", pollFrequencyMinutes);
        row.put("errorCount", 0);
        row.put("createdAt", now);
        return row;
    }

    /**
     * Record a polling failure on a source. Increments {@code error_count}
     * + stamps {@code last_error_at} + saves {@code last_error_message}.
     * Pair with {@link #recordSuccess} on a clean poll to reset.
     */
    public boolean recordError(String tenantId, String id, String message) {
        // Returns false without a query for a blank id, and false when no row matches both id and
        // tenant. The increment is done in SQL, so concurrent failures on one source each add one
        // instead of overwriting each other's count.
        requireConnection();
        if (id == null || id.isBlank()) return false;
        String tid = normalizeTenant(tenantId);
        long now = System.currentTimeMillis();
        // Cap message length so a runaway exception stack trace doesn't
        // blow out the column.
        String trimmed = message == null ? null
                : message.length() > 1023 ? message.substring(0, 1023) : message;
        try (Connection conn = dataSource.getConnection();
             PreparedStatement up = conn.prepareStatement(
                     "UPDATE pulse_content_sources "
                     + "SET error_count = error_count + 1, "
                     + "last_error_at = ?, last_error_message = ? "
                     + "WHERE id = ? AND tenant_id = ?")) {
            up.setLong(1, now);
            up.setString(2, trimmed);
            up.setString(3, id);
            up.setString(4, tid);
            return up.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to record error on content source", e);
        }
    }

    /**
     * Clear error counters on a clean poll. Polling agents call this
     * after a successful fetch so a transient blip doesn't stick
     * forever — next failure starts the count from zero. Idempotent.
     */
    public boolean recordSuccess(String tenantId, String id) {
        // Leaves last_poll_at untouched, since touchSource records that separately; returns false
        // for a blank id or when no row matches id and tenant.
        requireConnection();
        if (id == null || id.isBlank()) return false;
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement up = conn.prepareStatement(
                     "UPDATE pulse_content_sources "
                     + "SET error_count = 0, last_error_at = NULL, "
                     + "last_error_message = NULL "
                     + "WHERE id = ? AND tenant_id = ?")) {
            up.setString(1, id);
            up.setString(2, tid);
            return up.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to record success on content source", e);
        }
    }

    /** Set / replace a source's tags. Pass an empty list to clear. */
    public boolean setTags(String tenantId, String id, List<String> tags) {
        // Replaces the whole column rather than merging; an empty list or one holding only blanks
        // serializes to NULL, which reads back as an empty list.
        requireConnection();
        if (id == null || id.isBlank()) return false;
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement up = conn.prepareStatement(
                     "UPDATE pulse_content_sources SET tags = ? "
                     + "WHERE id = ? AND tenant_id = ?")) {
            up.setString(1, serializeTags(tags));
            up.setString(2, id);
            up.setString(3, tid);
            return up.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set tags on content source", e);
        }
    }

    /** Override the global polling cadence for one source. Pass null
     *  or omit to clear and inherit the global tick. */
    public boolean setFrequency(String tenantId, String id, Integer pollFrequencyMinutes) {
        requireConnection();
        if (id == null || id.isBlank()) return false;
        // Runs after the blank-id check but before the tenant is normalized or any connection
        // opens, so an invalid value throws even for an id that does not exist.
        if (pollFrequencyMinutes != null && pollFrequencyMinutes < 1)
            throw new IllegalArgumentException(
                    "pollFrequencyMinutes must be >= 1 when set");
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement up = conn.prepareStatement(
                     "UPDATE pulse_content_sources SET poll_frequency_min = ? "
                     + "WHERE id = ? AND tenant_id = ?")) {
            if (pollFrequencyMinutes == null) up.setNull(1, java.sql.Types.INTEGER);
            else up.setInt(1, pollFrequencyMinutes);
            up.setString(2, id);
            up.setString(3, tid);
            return up.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to set frequency on content source", e);
        }
    }

    /**
     * Bulk-import an OPML document — the standard interchange format
     * every feed reader exports — into the tenant's catalogue. Walks
     * every {@code <outline xmlUrl="…">} element recursively, creates
     * a TYPE_BLOG source per outline, and returns a structured summary
     * (created / skipped counts plus the created rows and the skipped
     * entries with reasons).
     *
     * <p>The per-row try/catch ensures one bad entry doesn't abort the
     * whole batch; the summary makes skipped rows visible so the operator
     * can investigate.
     *
     * <p><b>Defaults applied.</b> Every imported source gets:
     * <ul>
     *   <li>{@code type} = TYPE_BLOG</li>
     *   <li>{@code label} = the OPML {@code text} or {@code title}
     *       attribute</li>
     *   <li>{@code feedUrl} = the OPML {@code xmlUrl}</li>
     *   <li>{@code tags} = {@code defaultTags}</li>
     * </ul>
     */
    public Map<String, Object> importOpml(String tenantId, String opmlXml, List<String> defaultTags) {
        // The whole document is parsed before any insert, so malformed XML writes nothing; after
        // that each outline goes through addSource on its own, so rows created before a later
        // failure stay in the table.
        requireConnection();
        if (opmlXml == null || opmlXml.isBlank())
            throw new IllegalArgumentException("opmlXml is required");
        String tid = normalizeTenant(tenantId);

        Document doc;
        try {
            // setFeature throws ParserConfigurationException when the parser implementation lacks
            // a feature; that lands in the catch below and is reported as a parse failure.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Disable DOCTYPE and external entity processing to keep the
            // parser safe against XXE attempts.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setExpandEntityReferences(false);
            dbf.setXIncludeAware(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(new ByteArrayInputStream(
                    opmlXml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // Any parse or setup failure becomes IllegalArgumentException, so the tool returns the
            // parser's message without its generic "OPML import failed" prefix.
            throw new IllegalArgumentException("Could not parse OPML: " + e.getMessage(), e);
        }

        List<Map<String, Object>> created = new ArrayList<>();
        List<Map<String, Object>> skipped = new ArrayList<>();
        // getElementsByTagName returns every outline at any depth in document order, which
        // flattens nested folders without explicit recursion.
        NodeList outlines = doc.getElementsByTagName("outline");
        for (int i = 0; i < outlines.getLength(); i++) {
            Element el = (Element) outlines.item(i);
            // DOM getAttribute returns an empty string, not null, for a missing attribute, so the
            // isBlank test is what drops outlines that carry no feed URL.
            String xmlUrl = el.getAttribute("xmlUrl");
            if (xmlUrl == null || xmlUrl.isBlank()) continue;     // skip folder-only <outline>
            // Label prefers text and falls back to title; when both are blank the source is stored
            // with a null label.
            String text = el.getAttribute("text");
            if (text == null || text.isBlank()) text = el.getAttribute("title");
            try {
                // Passes the already-normalized tenant and the same defaultTags list for each row;
                // each call validates, inserts on its own connection and returns the created row.
                Map<String, Object> row = addSource(tid, TYPE_BLOG,
                        text == null || text.isBlank() ? null : text,
                        null, xmlUrl, defaultTags, null);
                created.add(row);
            } catch (Exception e) {
                // A failure on one outline, such as a database error on its insert, is recorded
                // with the raw URL, the chosen label text and the exception message, and the loop
                // continues.
                Map<String, Object> sk = new LinkedHashMap<>();
                sk.put("xmlUrl", xmlUrl);
                sk.put("text", text);
                sk.put("reason", e.getMessage());
                skipped.add(sk);
            }
        }
        // Counts equal the list sizes, and outlines without xmlUrl appear in neither list.
        // Example: five outlines, two of them folders, one insert failing, gives createdCount 2
        // and skippedCount 1.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("createdCount", created.size());
        summary.put("skippedCount", skipped.size());
        summary.put("created", created);
        summary.put("skipped", skipped);
        return summary;
    }

    /** Internal — joins a list of tags into the comma-separated tags
     *  column. Tags are trimmed; blank entries dropped; commas and
     *  newlines inside a tag are replaced with spaces. */
    private static String serializeTags(List<String> tags) {
        // Returns null rather than an empty string so the column stays NULL. Example: [' news ',
        // null, '', 'x,y', 'p\nq'] gives "news,x y,p q"; a tag made only of commas, such as ',,',
        // turns into spaces, trims to empty and is dropped by the second check.
        if (tags == null || tags.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        for (String t : tags) {
            if (t == null) continue;
            String trimmed = t.trim();
            if (trimmed.isEmpty()) continue;
            String safe = trimmed.replace(',', ' ').replace('\n', ' ').trim();
            if (safe.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(safe);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** Internal — parses the comma-separated tags column back into a
     *  List<String>. Empty / null → empty list (not null). */
    private static List<String> parseTags(String csv) {
        // The empty case returns an immutable List.of() while other input returns a mutable
        // ArrayList. Example: "a b, ,c" gives ['a b', 'c'], since the blank middle piece is
        // dropped after trimming.
        if (csv == null || csv.isBlank()) return List.of();
        List<String> out = new ArrayList<>();
        for (String t : csv.split(",")) {
            String s = t.trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    public boolean removeSource(String tenantId, String id) {
        // Deletes the row outright, scoped by tenant; returns false for a blank id or when no row
        // matches, so removing another tenant's id reports false rather than an error.
        requireConnection();
        if (id == null || id.isBlank()) return false;
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement del = conn.prepareStatement(
                     "DELETE FROM pulse_content_sources WHERE id = ? AND tenant_id = ?")) {
            del.setString(1, id);
            del.setString(2, tid);
            return del.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to remove content source", e);
        }
    }

    public boolean touchSource(String tenantId, String id, long timestamp) {
        // Stores the caller's timestamp as given, with no check that it moves forward, so an older
        // value moves last_poll_at back; error counters are left alone.
        requireConnection();
        if (id == null || id.isBlank()) return false;
        String tid = normalizeTenant(tenantId);
        try (Connection conn = dataSource.getConnection();
             PreparedStatement up = conn.prepareStatement(
                     "UPDATE pulse_content_sources SET last_poll_at = ? "
                     + "WHERE id = ? AND tenant_id = ?")) {
            up.setLong(1, timestamp);
            up.setString(2, id);
            up.setString(3, tid);
            return up.executeUpdate() > 0;
        } catch (SQLException e) {
            throw new RuntimeException("Failed to touch content source", e);
        }
    }

    // Convenience overloads for the default tenant.
    public List<Map<String, Object>> listSources() { return listSources(DEFAULT_TENANT_ID); }
    public Map<String, Object> addSource(String type, String label,
                                          String channelId, String feedUrl) {
        // Passes DEFAULT_TENANT_ID, which normalizeTenant returns unchanged.
        return addSource(DEFAULT_TENANT_ID, type, label, channelId, feedUrl);
    }
    public boolean removeSource(String id) { return removeSource(DEFAULT_TENANT_ID, id); }
    public boolean touchSource(String id, long timestamp) {
        return touchSource(DEFAULT_TENANT_ID, id, timestamp);
    }

    private void requireConnection() {
        // Called first by each data method so a missing DataSource fails with
        // IllegalStateException instead of a NullPointerException from dataSource.getConnection().
        if (dataSource == null)
            throw new IllegalStateException(
                    "ContentSourcesPlugin has no JDBC connection — call setConnection() first.");
    }

    private static String normalizeTenant(String tenantId) {
        // Example: ' acme ' becomes 'acme'; null, '' and '   ' all become 'default'. Case is kept,
        // so 'Acme' and 'acme' are separate tenants.
        if (tenantId == null) return DEFAULT_TENANT_ID;
        String trimmed = tenantId.trim();
        return trimmed.isEmpty() ? DEFAULT_TENANT_ID : trimmed;
    }

    /**
     * getInt and getLong return 0 for SQL NULL, so wasNull is checked right after each nullable
     * numeric read and the key is left out instead of reporting 0. error_count and created_at are
     * NOT NULL and so are always present; lastErrorMessage is omitted when NULL.
     */
    private static Map<String, Object> rowToMap(ResultSet rs) throws SQLException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", rs.getString("id"));
        m.put("tenantId", rs.getString("tenant_id"));
        m.put("type", rs.getString("type"));
        m.put("label", rs.getString("label"));
        m.put("channelId", rs.getString("channel_id"));
        m.put("feedUrl", rs.getString("feed_url"));
        m.put("tags", parseTags(rs.getString("tags")));
        int freq = rs.getInt("poll_frequency_min");
        if (!rs.wasNull()) m.put("pollFrequencyMinutes", freq);
        m.put("errorCount", rs.getInt("error_count"));
        long lastErr = rs.getLong("last_error_at");
        if (!rs.wasNull()) m.put("lastErrorAt", lastErr);
        String lastErrMsg = rs.getString("last_error_message");
        if (lastErrMsg != null) m.put("lastErrorMessage", lastErrMsg);
        m.put("createdAt", rs.getLong("created_at"));
        long lastPoll = rs.getLong("last_poll_at");
        if (!rs.wasNull()) m.put("lastPollAt", lastPoll);
        return m;
    }

    // ---- Tools ------------------------------------------------------------

    private final class ListSources implements McpTool {
        @Override public String name() { return "content-sources.list"; }
        @Override public String description() {
            return "Return every registered content source for the caller's tenant — "
                    + "YouTube channels and blog / RSS feeds the content pipelines watch on "
                    + "each tick. Call this FIRST in the Source Watcher, then fan out over "
                    + "the list with content-extractor.watch_youtube_channel / watch_blog_feed. "
                    + "Pass tenantId to scope the read; omit for the default tenant "
                    + "(single-tenant deploys).";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("tenantId", "string",
                    "Tenant id to scope the list to (defaults to 'default')", false));
        }
        /**
         * Null params or a missing tenantId read the default tenant; any failure, including the
         * IllegalStateException when no DataSource is set, becomes a failed result carrying the
         * exception message, and success returns {"sources": [...]}.
         */
        @Override public ToolResult execute(Map<String, Object> params) {
            try {
                String tid = strOrNull(params == null ? null : params.get("tenantId"));
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("sources", listSources(tid))));
            } catch (Exception e) {
                return ToolResult.fail("Could not list content sources: " + e.getMessage());
            }
        }
    }

    private final class AddSource implements McpTool {
        @Override public String name() { return "content-sources.add"; }
        @Override public String description() {
            return "Register a new content source for the caller's tenant. For YouTube "
                    + "pass type='youtube' and channelId (UC…); for blogs pass type='blog' "
                    + "and feedUrl (any RSS or Atom URL). Pass tenantId to scope the add; "
                    + "omit for the default tenant. Returns the generated id so the "
                    + "caller can later remove the source without re-discovering it.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("type", "string",
                            "One of: 'youtube' (channelId=UC…), 'blog' (feedUrl=RSS/Atom URL), "
                            + "'news-domain' (feedUrl=domain or full URL), "
                            + "'github-repo' (channelId=owner/name), "
                            + "'twitter-handle' (channelId=@handle)", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false),
                    new ParameterDef("label", "string",
                            "Human-readable name shown in the Content Feeds UI", false),
                    new ParameterDef("channelId", "string",
                            "YouTube channel ID (UC…); required for type=youtube", false),
                    new ParameterDef("feedUrl", "string",
                            "RSS / Atom feed URL; required for type=blog", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // Uses the five-argument addSource, so sources created here start with no tags or
            // frequency until set_tags or set_frequency runs. Validation messages from
            // IllegalArgumentException pass through unprefixed; other failures get a generic
            // prefix.
            if (params == null) return ToolResult.fail("parameters are required");
            try {
                Map<String, Object> row = addSource(
                        strOrNull(params.get("tenantId")),
                        strOrNull(params.get("type")),
                        strOrNull(params.get("label")),
                        strOrNull(params.get("channelId")),
                        strOrNull(params.get("feedUrl")));
                return ToolResult.ok(MAPPER.writeValueAsString(row));
            } catch (IllegalArgumentException iae) {
                return ToolResult.fail(iae.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("Could not add content source: " + e.getMessage());
            }
        }
    }

    private final class RemoveSource implements McpTool {
        @Override public String name() { return "content-sources.remove"; }
        @Override public String description() {
            return "Delete a source by id (the id returned from content-sources.add "
                    + "or listed by content-sources.list). Scoped to the caller's tenant — "
                    + "no-op when the id isn't owned by that tenant. Pass tenantId to scope; "
                    + "omit for the default tenant.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("id", "string", "Source id to remove", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            // The id is checked before anything else, so a missing id fails without needing a
            // DataSource; the reply echoes the id with removed false when nothing matched.
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            try {
                String tid = strOrNull(params == null ? null : params.get("tenantId"));
                boolean removed = removeSource(tid, id);
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("removed", removed, "id", id)));
            } catch (Exception e) {
                return ToolResult.fail("Could not remove source: " + e.getMessage());
            }
        }
    }

    private final class TouchSource implements McpTool {
        @Override public String name() { return "content-sources.touch"; }
        @Override public String description() {
            return "Record the last-poll timestamp on a source so the next scheduler tick "
                    + "passes that value as sinceTimestamp to watch_youtube_channel / "
                    + "watch_blog_feed, avoiding duplicate items across runs. Scoped to the "
                    + "caller's tenant. Pass tenantId to scope; omit for the default tenant.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Source id", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false),
                    new ParameterDef("timestamp", "integer",
                            "Epoch millis high-water mark (defaults to now)", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            String tid = strOrNull(params == null ? null : params.get("tenantId"));
            long ts = System.currentTimeMillis();
            // Only a numeric value is honored; a missing or string timestamp leaves the current
            // time, and a Double such as 1234.9 is truncated to 1234.
            if (params != null && params.get("timestamp") instanceof Number n) ts = n.longValue();
            try {
                boolean touched = touchSource(tid, id, ts);
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("touched", touched, "id", id, "timestamp", ts)));
            } catch (Exception e) {
                return ToolResult.fail("Could not touch source: " + e.getMessage());
            }
        }
    }

    private final class RecordError implements McpTool {
        @Override public String name() { return "content-sources.record_error"; }
        @Override public String description() {
            return "Record a poll failure on a source — increments errorCount and "
                    + "saves lastErrorAt + lastErrorMessage. Polling agents call this on "
                    + "a non-2xx HTTP / RSS-parse failure / channel-deleted / API-quota "
                    + "exception. The Content Feeds UI surfaces sources with errorCount > 0 "
                    + "with a red badge so the operator notices dead feeds. Pair with "
                    + "content-sources.record_success on the next successful poll to clear "
                    + "transient failures.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Source id", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false),
                    new ParameterDef("message", "string",
                            "Short error description (≤ 1024 chars). Truncated if longer.", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            String tid = strOrNull(params == null ? null : params.get("tenantId"));
            // Passes through strOrNull, so a blank or literal "null" message is stored as NULL;
            // length capping happens in recordError.
            String msg = strOrNull(params == null ? null : params.get("message"));
            try {
                boolean recorded = recordError(tid, id, msg);
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("recorded", recorded, "id", id)));
            } catch (Exception e) {
                return ToolResult.fail("Could not record error: " + e.getMessage());
            }
        }
    }

    private final class RecordSuccess implements McpTool {
        @Override public String name() { return "content-sources.record_success"; }
        @Override public String description() {
            return "Reset errorCount to 0 + clear lastErrorAt / lastErrorMessage on a "
                    + "source. Polling agents call this after a successful fetch so a "
                    + "blip doesn't keep the red badge forever. Pairs with "
                    + "content-sources.touch (which records lastPollAt) — typical "
                    + "post-poll sequence is touch + record_success.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Source id", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            String tid = strOrNull(params == null ? null : params.get("tenantId"));
            try {
                // cleared is false when no row with that id exists in the tenant, or for an id
                // that strOrNull turns into null.
                boolean cleared = recordSuccess(tid, id);
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("cleared", cleared, "id", id)));
            } catch (Exception e) {
                return ToolResult.fail("Could not record success: " + e.getMessage());
            }
        }
    }

    private final class SetTags implements McpTool {
        @Override public String name() { return "content-sources.set_tags"; }
        @Override public String description() {
            return "Replace the tags on a source. Tags are operator-curated labels "
                    + "('competitor', 'industry', 'niche-coffee', 'high-priority') the "
                    + "Content Feeds UI uses for filtering when the catalogue grows past "
                    + "20-30 entries. Pass an empty array to clear all tags.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Source id", true),
                    new ParameterDef("tags", "array",
                            "Array of tag strings; commas inside each string are stripped", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            String tid = strOrNull(params == null ? null : params.get("tenantId"));
            Object rawTags = params == null ? null : params.get("tags");
            // Accepts a JSON array, keeping only its string elements, or a comma-separated string;
            // anything else, including an absent value, leaves the list empty, and setTags then
            // clears the tags.
            List<String> tags = new ArrayList<>();
            if (rawTags instanceof List<?> list) {
                for (Object t : list) if (t instanceof String s) tags.add(s);
            } else if (rawTags instanceof String s && !s.isBlank()) {
                // CSV string fallback — agent emitted "a,b,c" instead of a JSON array.
                for (String part : s.split(",")) tags.add(part.trim());
            }
            try {
                boolean updated = setTags(tid, id, tags);
                // The echoed tags are the list as received, before serializeTags trims and
                // rewrites commas, so they can differ from what a later list call returns.
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("updated", updated, "id", id, "tags", tags)));
            } catch (Exception e) {
                return ToolResult.fail("Could not set tags: " + e.getMessage());
            }
        }
    }

    private final class SetFrequency implements McpTool {
        @Override public String name() { return "content-sources.set_frequency"; }
        @Override public String description() {
            return "Override the global polling cadence for a single source. Default "
                    + "polling fires on every scheduler tick; setting "
                    + "pollFrequencyMinutes = 60 means this source only re-polls when "
                    + "60 minutes have passed since lastPollAt (the polling agent reads "
                    + "this field). Useful when some feeds warrant hourly checks "
                    + "(news domains during a crisis) and others can stretch to daily "
                    + "(a quarterly newsletter). Pass null or omit to clear and inherit "
                    + "the global tick.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("id", "string", "Source id", true),
                    new ParameterDef("pollFrequencyMinutes", "integer",
                            "Minimum minutes between polls; null = inherit global tick",
                            false),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false));
        }
        @Override public ToolResult execute(Map<String, Object> params) {
            String id = strOrNull(params == null ? null : params.get("id"));
            if (id == null) return ToolResult.fail("id is required");
            String tid = strOrNull(params == null ? null : params.get("tenantId"));
            Integer freq = null;
            // A non-numeric or absent value leaves freq null, which clears the override; intValue
            // truncates fractions, so 90.5 becomes 90 and 0.5 becomes 0, which setFrequency then
            // rejects.
            if (params != null && params.get("pollFrequencyMinutes") instanceof Number n)
                freq = n.intValue();
            try {
                boolean updated = setFrequency(tid, id, freq);
                // Map.of rejects null values, so a cleared frequency is reported as the string
                // "null".
                return ToolResult.ok(MAPPER.writeValueAsString(
                        Map.of("updated", updated, "id", id,
                                "pollFrequencyMinutes",
                                freq == null ? "null" : freq)));
            } catch (IllegalArgumentException iae) {
                return ToolResult.fail(iae.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("Could not set frequency: " + e.getMessage());
            }
        }
    }

    private final class ImportOpml implements McpTool {
        @Override public String name() { return "content-sources.import_opml"; }
        @Override public String description() {
            return "Bulk-import an OPML 1.0 / 2.0 file (the standard feed-reader interchange "
                    + "format every reader exports). Walks every "
                    + "<outline xmlUrl=...> element recursively and registers each as a "
                    + "TYPE_BLOG source. Folders are flattened. Returns a structured summary "
                    + "(createdCount + skippedCount + the lists of each) so the operator "
                    + "sees what worked and what didn't — a single bad URL doesn't abort "
                    + "the whole batch.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("opmlXml", "string",
                            "The OPML document body as a string (XML 1.0)", true),
                    new ParameterDef("tenantId", "string",
                            "Tenant id (defaults to 'default')", false),
                    new ParameterDef("defaultTags", "array",
                            "Tags applied to every created source (e.g. ['imported-2026-04'])", false));
        }
        @Override
        public ToolResult execute(Map<String, Object> params) {
            // defaultTags is read only as an array of strings, without set_tags' comma-string
            // fallback; tags passed any other way are ignored and the sources get none.
            if (params == null) return ToolResult.fail("parameters are required");
            String opml = strOrNull(params.get("opmlXml"));
            if (opml == null) return ToolResult.fail("opmlXml is required");
            String tid = strOrNull(params.get("tenantId"));
            List<String> tags = new ArrayList<>();
            Object rawTags = params.get("defaultTags");
            if (rawTags instanceof List<?> list) {
                for (Object t : list) if (t instanceof String s) tags.add(s);
            }
            try {
                Map<String, Object> summary = importOpml(tid, opml, tags);
                return ToolResult.ok(MAPPER.writeValueAsString(summary));
            } catch (IllegalArgumentException iae) {
                return ToolResult.fail(iae.getMessage());
            } catch (Exception e) {
                return ToolResult.fail("OPML import failed: " + e.getMessage());
            }
        }
    }

    /**
     * Converts any parameter value with String.valueOf and trims it; empty text and the literal
     * "null" both become null, which is how every tool treats missing arguments. Example: 42 gives
     * "42", "  x " gives "x", "  " gives null.
     */
    private static String strOrNull(Object v) {
        if (v == null) return null;
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equals(s) ? null : s;
    }
}
