/*
 * Exposes a Kafka cluster to MCP callers as four tools: produce one record, read a bounded batch
 * once, list topics and describe one topic. initialize() reads and validates the connection
 * settings, stores them in fields, and proves them with a topic listing through the shared admin
 * client. The tools later read those fields through baseProps() when they build clients. The
 * producer and admin client are created lazily under their own locks and reused until shutdown()
 * closes them, while each consume call builds and closes its own consumer under a random group id.
 * Every tool converts its parameters with lenient helpers, returns results as JSON text, and turns
 * any exception into a failure message built from the deepest cause.
 */
package com.cydato.pulse.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Apache Kafka -- produce records, consume-once on demand, inspect cluster
 * metadata. Deliberately NOT a long-running stream consumer: this fits the
 * request/response shape of MCP tool calls.
 *
 * <p>Transport is configured from the connection form alone -- bootstrap
 * servers plus optional SASL/TLS -- so the plugin works on every managed
 * Kafka provider (Confluent Cloud, AWS MSK, Aiven, Upstash, Redpanda) as
 * well as self-hosted clusters. For managed providers the typical config
 * is {@code securityProtocol=SASL_SSL} with the provider's API key /
 * secret in {@code saslUsername} / {@code saslPassword}.
 *
 * <p>Records travel as {@code (String key, String value)}. The caller is
 * responsible for encoding JSON payloads as text -- keeps agent UX
 * predictable (no schema negotiation surprises).
 */
public class KafkaPlugin implements McpPlugin {

    private static final Logger log = LoggerFactory.getLogger(KafkaPlugin.class);
    /**
     * Shared by okJson for every tool result and never reconfigured after construction, so
     * concurrent tool calls can serialise through the same instance.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Cap on how long {@code kafka.produce} waits for the cluster to ack. */
    private static final Duration SEND_TIMEOUT = Duration.ofSeconds(30);

    /** Cap on a single consume-once poll. We stop pulling when a poll
     *  inside this window returns nothing, then return what we have. */
    private static final Duration POLL_TIMEOUT = Duration.ofSeconds(5);

    // ---- Connection state ---------------------------------------------

    private String bootstrapServers;
    /**
     * Set only by initialize(), where blank input falls back to pulse-mcp; it is also the prefix
     * of each consume call's throwaway group id.
     */
    private String clientId;
    /**
     * Upper-cased in initialize() so the SASL_ prefix checks there and in baseProps() match values
     * typed in any case.
     */
    private String securityProtocol;
    /**
     * Trimmed and empty when absent; a SCRAM- prefix selects the SCRAM login module in
     * baseProps().
     */
    private String saslMechanism;
    private String saslUsername;
    /**
     * Embedded into sasl.jaas.config by baseProps() only after escapeJaas has escaped quotes and
     * backslashes.
     */
    private String saslPassword;

    // ---- Lazy clients --------------------------------------------------
    // Producer + admin clients are heavyweight; create on first use and
    // tear down on shutdown. Consumers are created per-call because we
    // don't own offsets -- each consume_once uses a fresh group id so we
    // never commit and never step on the user's own consumer groups.
    private volatile Producer<String, String> producer;
    /**
     * Volatile so the unlocked fast-path reads in getOrCreateProducer and getOrCreateAdmin see a
     * fully built client that another thread published under its lock.
     */
    private volatile Admin admin;

    /**
     * Separate locks mean creating or closing the producer never waits on the admin client, and
     * vice versa.
     */
    private final Object producerLock = new Object();
    private final Object adminLock = new Object();

    @Override public String pluginId()    { return "kafka"; }
    @Override public String displayName() { return "Apache Kafka"; }

    @Override
    public String description() {
        return "Produce records, consume-once on demand, and list / describe topics on any "
             + "Kafka cluster (self-hosted, Confluent Cloud, AWS MSK, Aiven, Upstash, Redpanda). "
             + "String key + string value — agents pass JSON or plain text verbatim.";
    }

    @Override
    public boolean isConnected() {
        // Reflects only stored state; no network call is made, so a cluster that has become
        // unreachable still reports connected.
        return bootstrapServers != null && !bootstrapServers.isBlank();
    }

    @Override
    public List<ConfigField> getConfigFields() {
        // These six keys are exactly the ones initialize() reads, and saslPassword is the only one
        // given the password type.
        return List.of(
                ConfigField.text(
                        "bootstrapServers",
                        "Bootstrap servers",
                        "host1:9092,host2:9092 — at least one broker",
                        "https://kafka.apache.org/documentation/#producerconfigs_bootstrap.servers"),
                new ConfigField("clientId", "Client id", "text", false, "pulse-mcp"),
                new ConfigField("securityProtocol", "Security protocol", "text", false,
                        "PLAINTEXT — or SSL / SASL_PLAINTEXT / SASL_SSL"),
                new ConfigField("saslMechanism", "SASL mechanism", "text", false,
                        "PLAIN / SCRAM-SHA-256 / SCRAM-SHA-512 (blank if no SASL)"),
                new ConfigField("saslUsername", "SASL username", "text", false,
                        "API key for Confluent Cloud / Aiven"),
                new ConfigField("saslPassword", "SASL password", "password", false, ""));
    }

    @Override
    public void initialize(Map<String, String> config) throws Exception {
        // trim() maps a missing key to an empty string, so an absent key and a blank value both
        // hit the required check below.
        bootstrapServers = trim(config.get("bootstrapServers"));
        if (bootstrapServers.isEmpty()) {
            throw new IllegalArgumentException("bootstrapServers is required");
        }
        // or() trims and substitutes the default for null or blank input, e.g. a clientId of three
        // spaces becomes pulse-mcp.
        clientId         = or(config.get("clientId"),         "pulse-mcp");
        // e.g. sasl_ssl becomes SASL_SSL, which then requires a mechanism, username and password
        // below.
        securityProtocol = or(config.get("securityProtocol"), "PLAINTEXT").toUpperCase();
        saslMechanism    = trim(config.get("saslMechanism"));
        saslUsername     = trim(config.get("saslUsername"));
        // getOrDefault covers only a missing key; the value is kept untrimmed so whitespace inside
        // a secret is preserved.
        saslPassword     = config.getOrDefault("saslPassword", "");

        // Sanity-check SASL config early so a half-configured form fails at
        // initialize() instead of at the first produce.
        boolean needsSasl = securityProtocol.startsWith("SASL_");
        // Only protocols starting with SASL_ are checked; SSL or PLAINTEXT skip these checks, and
        // baseProps() ignores any SASL fields entered with them.
        if (needsSasl) {
            if (saslMechanism.isEmpty()) {
                throw new IllegalArgumentException(
                        "saslMechanism is required when securityProtocol is " + securityProtocol);
            }
            if (saslUsername.isEmpty() || saslPassword.isEmpty()) {
                throw new IllegalArgumentException(
                        "saslUsername and saslPassword are required when securityProtocol is " + securityProtocol);
            }
        }

        // Prove the credentials with a lightweight metadata call before
        // building the full producer -- gives a clearer error than a
        // later produce() timeout.
        try {
            // The admin client built here is cached in the admin field and reused by the list and
            // describe tools.
            Admin probe = getOrCreateAdmin();
            // Waits at most 10 seconds for the names; a timeout or broker error surfaces as an
            // exception and is reported through rootCauseMessage.
            probe.listTopics().names().get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Uses the deepest cause's message, e.g. an authentication error nested inside an
            // ExecutionException, rather than the wrapper's text.
            throw new RuntimeException("Kafka connection failed: " + rootCauseMessage(e), e);
        }
        log.info("Kafka plugin initialised (bootstrap={}, security={}, clientId={})",
                bootstrapServers, securityProtocol, clientId);
    }

    @Override
    public List<McpTool> getTools() {
        // Builds fresh tool instances on each call; as inner classes they reach this plugin's
        // fields and lazily created clients.
        return List.of(
                new ProduceTool(),
                new ConsumeOnceTool(),
                new ListTopicsTool(),
                new DescribeTopicTool());
    }

    @Override
    public void shutdown() {
        // Each client is closed under its own lock so a concurrent getOrCreate call cannot hand
        // out a client that is being closed. Close errors are swallowed so the admin client is
        // still closed when the producer's close throws.
        synchronized (producerLock) {
            if (producer != null) {
                try { producer.close(Duration.ofSeconds(5)); } catch (Exception ignored) { }
                // Nulling the field lets a later tool call lazily build a new client from the
                // stored settings.
                producer = null;
            }
        }
        synchronized (adminLock) {
            if (admin != null) {
                try { admin.close(Duration.ofSeconds(5)); } catch (Exception ignored) { }
                admin = null;
            }
        }
        log.info("Kafka plugin shut down");
    }

    // ---- Client factories ----------------------------------------------

    private Properties baseProps() {
        // Rebuilt from the fields on every call, so each client created after initialize() shares
        // the same transport settings.
        Properties p = new Properties();
        p.put("bootstrap.servers", bootstrapServers);
        p.put("client.id", clientId);
        p.put("security.protocol", securityProtocol);
        // Protocols without the SASL_ prefix get no SASL keys at all.
        if (securityProtocol.startsWith("SASL_")) {
            p.put("sasl.mechanism", saslMechanism);
            // SCRAM mechanisms need the SCRAM login module; everything else
            // goes through the PLAIN login module.
            String jaasClass = saslMechanism.startsWith("SCRAM-")
                    ? "org.apache.kafka.common.security.scram.ScramLoginModule"
                    : "org.apache.kafka.common.security.plain.PlainLoginModule";
            // For username u and password p this yields PlainLoginModule required username="u"
            // password="p"; with the module's package prefix, and the trailing semicolon ends the
            // JAAS entry.
            p.put("sasl.jaas.config",
                    jaasClass + " required username=\"" + escapeJaas(saslUsername)
                            + "\" password=\"" + escapeJaas(saslPassword) + "\";");
        }
        return p;
    }

    /** Producer factory. Protected so subclasses can supply a different
     *  producer.
     *
     *  Timeouts are tight on purpose: tool calls are interactive, so a bad
     *  bootstrap URL should surface as a fast error. */
    protected Producer<String, String> createProducer() {
        Properties p = baseProps();
        p.put("key.serializer", StringSerializer.class.getName());
        p.put("value.serializer", StringSerializer.class.getName());
        // acks=all waits for every in-sync replica, so the offset ProduceTool returns belongs to a
        // record the leader and its in-sync followers have stored.
        p.put("acks", "all");
        // max.block.ms bounds how long send() itself blocks, e.g. while fetching metadata from an
        // unreachable bootstrap list.
        p.put("max.block.ms", 15_000);
        // delivery.timeout.ms (30s) must not fall below linger.ms plus request.timeout.ms (15s),
        // which the client checks when it is constructed.
        p.put("delivery.timeout.ms", 30_000);
        p.put("request.timeout.ms", 15_000);
        return new KafkaProducer<>(p);
    }

    /** Consumer factory -- protected so subclasses can override. Callers
     *  pass a unique group id per call so the tool never disturbs existing
     *  consumer groups on the cluster. Timeouts kept tight for the same
     *  reason as {@link #createProducer()}. */
    protected Consumer<String, String> createConsumer(String groupId) {
        Properties p = baseProps();
        p.put("key.deserializer", StringDeserializer.class.getName());
        p.put("value.deserializer", StringDeserializer.class.getName());
        p.put("group.id", groupId);
        // A never-seen group id has no committed offsets, so earliest makes a subscribed consumer
        // begin at the start of each partition.
        p.put("auto.offset.reset", "earliest");
        // With auto commit off, the throwaway group never records offsets on the cluster.
        p.put("enable.auto.commit", "false");
        p.put("request.timeout.ms", 15_000);
        // Bounds blocking consumer calls that take no explicit timeout, such as the seeks and
        // position lookups.
        p.put("default.api.timeout.ms", 15_000);
        return new KafkaConsumer<>(p);
    }

    protected Admin createAdmin() {
        // Uses the shared transport settings with no extra keys, and can be overridden like the
        // other factories.
        return AdminClient.create(baseProps());
    }

    private Producer<String, String> getOrCreateProducer() {
        // Double-checked locking: the volatile read serves the common case without a lock, and the
        // recheck inside the lock stops two first callers from each building a producer.
        Producer<String, String> p = producer;
        if (p != null) return p;
        synchronized (producerLock) {
            if (producer == null) producer = createProducer();
            return producer;
        }
    }

    private Admin getOrCreateAdmin() {
        // Same double-checked pattern as getOrCreateProducer, guarded by adminLock.
        Admin a = admin;
        if (a != null) return a;
        synchronized (adminLock) {
            if (admin == null) admin = createAdmin();
            return admin;
        }
    }

    // ---- Tool: kafka.produce ------------------------------------------

    final class ProduceTool implements McpTool {
        @Override public String name()        { return "kafka.produce"; }
        @Override public String description() {
            return "Publish a record to a Kafka topic. Blocks until the cluster acknowledges "
                 + "(acks=all) so the caller sees the assigned partition and offset. Use for "
                 + "idempotent operational events where losing the write is unacceptable.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic",     "string",
                            "Destination topic — must exist or auto-create is on", true),
                    new ParameterDef("value",     "string",
                            "Record value (UTF-8 — pass JSON as a string)",          true),
                    new ParameterDef("key",       "string",
                            "Optional key for partition routing + log compaction",    false),
                    new ParameterDef("partition", "integer",
                            "Optional explicit partition (otherwise the key/round-robin picks one)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // asString turns a missing parameter into an empty string, so null and an empty value
            // both fail the checks below.
            String topic = asString(params.get("topic"));
            String value = asString(params.get("value"));
            if (topic.isEmpty()) return ToolResult.fail("topic is required");
            if (value.isEmpty()) return ToolResult.fail("value is required (empty strings aren't accepted — pass a space if you truly want one)");

            String key = asString(params.get("key"));
            // Accepts a JSON number or numeric text; an unparseable value becomes null and the
            // record is sent without an explicit partition.
            Integer partition = asInteger(params.get("partition"));

            try {
                Producer<String, String> p = getOrCreateProducer();
                // An empty key is sent as a null key so the partitioner does no key hashing; an
                // explicit partition overrides key-based routing.
                ProducerRecord<String, String> record = partition != null
                        ? new ProducerRecord<>(topic, partition, key.isEmpty() ? null : key, value)
                        : new ProducerRecord<>(topic, key.isEmpty() ? null : key, value);
                // Blocks for the broker ack for up to SEND_TIMEOUT; a timeout or send error lands
                // in the catch below.
                RecordMetadata meta = p.send(record)
                        .get(SEND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
                // LinkedHashMap keeps the JSON fields in insertion order: topic, partition,
                // offset, timestamp.
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("topic",     meta.topic());
                out.put("partition", meta.partition());
                out.put("offset",    meta.offset());
                out.put("timestamp", meta.timestamp());
                return okJson(out);
            } catch (Exception e) {
                return ToolResult.fail("Kafka produce failed: " + rootCauseMessage(e));
            }
        }
    }

    // ---- Tool: kafka.consume_once -------------------------------------

    final class ConsumeOnceTool implements McpTool {
        @Override public String name()        { return "kafka.consume_once"; }
        @Override public String description() {
            return "Pull up to max_records from a topic and return them as JSON. Transient "
                 + "consumer — uses a fresh group id every call so it never disturbs existing "
                 + "consumer groups. Starts at the earliest offset unless from_offset is set. "
                 + "Useful for one-shot agent drains, replay-and-summarise workflows, and "
                 + "debugging.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(
                    new ParameterDef("topic",       "string",  "Topic to consume from",                                  true),
                    new ParameterDef("max_records", "integer", "Upper bound on returned records (default 10, max 1000)", false),
                    new ParameterDef("partition",   "integer", "Optional — restrict to a single partition",              false),
                    new ParameterDef("from_offset", "integer", "Optional — start at this offset instead of earliest (requires partition)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String topic = asString(params.get("topic"));
            if (topic.isEmpty()) return ToolResult.fail("topic is required");
            // e.g. max_records 0 becomes 1, 5000 becomes 1000, and a missing or unparseable value
            // gives 10.
            int maxRecords = clamp(asIntegerOrDefault(params.get("max_records"), 10), 1, 1000);
            Integer partition = asInteger(params.get("partition"));
            Long fromOffset = asLong(params.get("from_offset"));

            // A seek needs an assigned partition, and only the partition branch below assigns one.
            if (fromOffset != null && partition == null) {
                return ToolResult.fail("from_offset requires partition — Kafka can only seek on a specific (topic, partition)");
            }

            // A random UUID per call makes the group id unique, so committed offsets and group
            // membership never touch existing groups.
            String groupId = clientId + "-consume-" + UUID.randomUUID();
            // try-with-resources closes the consumer on every exit path, including failures and
            // early returns.
            try (Consumer<String, String> c = createConsumer(groupId)) {
                if (partition != null) {
                    TopicPartition tp = new TopicPartition(topic, partition);
                    // assign() skips group coordination, so the seek that follows applies directly
                    // to this partition.
                    c.assign(List.of(tp));
                    if (fromOffset != null) c.seek(tp, fromOffset);
                    else                    c.seekToBeginning(List.of(tp));
                } else {
                    // Without a partition the consumer joins its fresh group and receives
                    // partitions through rebalancing during poll.
                    c.subscribe(List.of(topic));
                }

                List<Map<String, Object>> rows = new ArrayList<>();
                // Stop pulling when maxRecords is hit, a poll comes back empty,
                // or the overall deadline (twice POLL_TIMEOUT) has passed.
                long deadline = System.nanoTime() + (POLL_TIMEOUT.toNanos() * 2);
                // The deadline is checked only before each poll, so a poll starting just before it
                // can run up to POLL_TIMEOUT longer, about 15 seconds in total at most.
                while (rows.size() < maxRecords && System.nanoTime() < deadline) {
                    ConsumerRecords<String, String> batch = c.poll(POLL_TIMEOUT);
                    for (ConsumerRecord<String, String> r : batch) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("topic",     r.topic());
                        row.put("partition", r.partition());
                        row.put("offset",    r.offset());
                        row.put("timestamp", r.timestamp());
                        row.put("key",       r.key());
                        row.put("value",     r.value());
                        rows.add(row);
                        // Stops mid-batch once full; the outer condition then ends the loop, and
                        // the rest of the batch is left unread and uncommitted.
                        if (rows.size() >= maxRecords) break;
                    }
                    // An empty poll ends the read even when time remains before the deadline.
                    if (batch.isEmpty()) break;
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("topic",   topic);
                // May be below max_records when the topic ran dry or the deadline passed.
                out.put("count",   rows.size());
                out.put("records", rows);
                return okJson(out);
            } catch (Exception e) {
                return ToolResult.fail("Kafka consume failed: " + rootCauseMessage(e));
            }
        }
    }

    // ---- Tool: kafka.list_topics --------------------------------------

    final class ListTopicsTool implements McpTool {
        @Override public String name()        { return "kafka.list_topics"; }
        @Override public String description() {
            return "List the user-visible topics on the cluster. Internal topics (names "
                 + "starting with '__') are filtered out unless include_internal is true.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("include_internal", "boolean",
                    "Include __consumer_offsets and other internal topics (default false)", false));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            // asBool treats true, 1 and yes in any case as true; any other present value is false.
            boolean includeInternal = asBool(params.get("include_internal"), false);
            try {
                // listInternal asks the broker to include internal topics; in the default case the
                // prefix filter below also drops names starting with two underscores.
                Set<String> names = getOrCreateAdmin()
                        .listTopics(new ListTopicsOptions().listInternal(includeInternal)).names()
                        .get(10, TimeUnit.SECONDS);
                List<String> filtered = new ArrayList<>(names);
                if (!includeInternal) filtered.removeIf(n -> n.startsWith("__"));
                // Sorted so output order does not depend on the set's iteration order.
                Collections.sort(filtered);
                // Map.of gives no fixed key order, unlike the LinkedHashMap results built by the
                // other tools.
                return okJson(Map.of("count", filtered.size(), "topics", filtered));
            } catch (Exception e) {
                return ToolResult.fail("Kafka listTopics failed: " + rootCauseMessage(e));
            }
        }
    }

    // ---- Tool: kafka.describe_topic -----------------------------------

    final class DescribeTopicTool implements McpTool {
        @Override public String name()        { return "kafka.describe_topic"; }
        @Override public String description() {
            return "Return partition count, leader per partition, and in-sync replica count. "
                 + "Use before kafka.produce when you need to pick a partition explicitly.";
        }
        @Override public List<ParameterDef> parameters() {
            return List.of(new ParameterDef("topic", "string", "Topic to describe", true));
        }

        @Override
        public ToolResult execute(Map<String, Object> params) {
            String topic = asString(params.get("topic"));
            if (topic.isEmpty()) return ToolResult.fail("topic is required");
            try {
                // allTopicNames() fails its future for an unknown topic, which the catch reports;
                // the null check below covers a map that lacks the entry.
                Map<String, TopicDescription> desc = getOrCreateAdmin()
                        .describeTopics(List.of(topic))
                        .allTopicNames()
                        .get(10, TimeUnit.SECONDS);
                TopicDescription td = desc.get(topic);
                if (td == null) return ToolResult.fail("topic not found: " + topic);

                List<Map<String, Object>> parts = new ArrayList<>();
                for (TopicPartitionInfo p : td.partitions()) {
                    Map<String, Object> part = new LinkedHashMap<>();
                    part.put("partition", p.partition());
                    // A partition with no current leader yields null here rather than a broker id.
                    part.put("leader",    p.leader() != null ? p.leader().id() : null);
                    part.put("replicas",  p.replicas().stream().map(Node::id).toList());
                    // Lists the in-sync replica broker ids; its size is the in-sync count the tool
                    // description promises.
                    part.put("isr",       p.isr().stream().map(Node::id).toList());
                    parts.add(part);
                }
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("topic",          td.name());
                out.put("internal",       td.isInternal());
                // Equals the size of the partitions list, so callers can pick a partition in 0 to
                // partitionCount minus 1 for kafka.produce.
                out.put("partitionCount", td.partitions().size());
                out.put("partitions",     parts);
                return okJson(out);
            } catch (Exception e) {
                return ToolResult.fail("Kafka describeTopics failed: " + rootCauseMessage(e));
            }
        }
    }

    // ---- Helpers -------------------------------------------------------

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static String or(String s, String fallback) {
        String t = trim(s);
        // e.g. null, empty and whitespace all give the fallback, and surrounding spaces are
        // removed from anything else.
        return t.isEmpty() ? fallback : t;
    }

    private static String asString(Object v) {
        if (v == null) return "";
        if (v instanceof String s) return s;
        // Non-strings go through String.valueOf, e.g. the number 3 becomes "3", so a numeric topic
        // name still works.
        return String.valueOf(v);
    }

    private static Integer asInteger(Object v) {
        if (v == null) return null;
        // intValue() truncates, e.g. 2.9 becomes 2, and a long outside int range wraps; text must
        // parse as a whole decimal int or the result is null.
        if (v instanceof Number n) return n.intValue();
        try { return Integer.parseInt(asString(v)); }
        catch (NumberFormatException e) { return null; }
    }

    private static int asIntegerOrDefault(Object v, int def) {
        Integer i = asInteger(v);
        // Only a missing or unparseable value gets the default; an explicit 0 or negative passes
        // through for the caller to clamp.
        return i == null ? def : i;
    }

    private static Long asLong(Object v) {
        if (v == null) return null;
        // Same rules as asInteger, but with long range so offsets above the int maximum are kept.
        if (v instanceof Number n) return n.longValue();
        try { return Long.parseLong(asString(v)); }
        catch (NumberFormatException e) { return null; }
    }

    private static boolean asBool(Object v, boolean def) {
        if (v == null) return def;
        if (v instanceof Boolean b) return b;
        // Strings are trimmed and lower-cased first, e.g. " YES " is true; a present value such as
        // "no" yields false rather than the default.
        String s = asString(v).trim().toLowerCase();
        return "true".equals(s) || "1".equals(s) || "yes".equals(s);
    }

    private static int clamp(int v, int min, int max) {
        // Raises v to min, then caps it at max, and expects min to be at most max.
        return Math.min(Math.max(v, min), max);
    }

    /**
     * JAAS config is quoted -- a literal {@code "} in the username/password
     * must be escaped. Backslashes also need escaping. Keeps the generated
     * config safe against hostile secret values.
     */
    private static String escapeJaas(String s) {
        // Backslashes are doubled before quotes are escaped, because escaping quotes first would
        // have their added backslashes doubled again; e.g. a"b becomes a\"b and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String rootCauseMessage(Throwable t) {
        Objects.requireNonNull(t);
        Throwable cur = t;
        // seen ends the walk on a cause cycle longer than one step; the getCause() != cur test
        // covers a throwable that is its own cause.
        Set<Throwable> seen = new HashSet<>();
        // seen.add returns false on a revisit, stopping the loop at the first repeated throwable.
        while (cur.getCause() != null && cur.getCause() != cur && seen.add(cur)) {
            cur = cur.getCause();
        }
        String msg = cur.getMessage();
        // Falls back to the simple class name when the deepest message is null or blank, e.g. a
        // TimeoutException thrown without text.
        return msg == null || msg.isBlank() ? cur.getClass().getSimpleName() : msg;
    }

    private static McpTool.ToolResult okJson(Map<String, Object> payload) {
        // Serialisation errors become a failure result instead of an exception, so every tool's
        // execute() still returns a ToolResult.
        try {
            return McpTool.ToolResult.ok(MAPPER.writeValueAsString(payload));
        } catch (Exception e) {
            return McpTool.ToolResult.fail("JSON encoding failed: " + e.getMessage());
        }
    }
}
