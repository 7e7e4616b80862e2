/*
 * Writes records to Redis through a Jedis client chosen by topology. initialize reads and checks
 * every setting, start builds the client and pings it, and put maps each record to one operation
 * of the configured mode. start, put and close synchronize on the object and share the client
 * field: close releases the client, and put refuses to run until start has set it.
 */
package com.cydato.connect.redis;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import redis.clients.jedis.AbstractPipeline;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.RedisClusterClient;
import redis.clients.jedis.RedisSentinelClient;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.UnifiedJedis;

/**
 * Writes records to Redis (standalone, cluster or sentinel, through Jedis) in one
 * of five modes: kv (SET key value), stream (XADD), list (RPUSH), hash (HSET) or
 * pubsub (PUBLISH). The key (kv) or hash field is the payload's key field, else the
 * record key, else topic:offset; streams, lists, hashes and channels are named by
 * {@code redis.target} or else the record's topic. Each put is one pipeline.
 */
public class RedisSinkConnector {

    private String topology;
    private String mode;
    private String host;
    private int port;
    private Set<HostAndPort> nodes;
    private String sentinelMaster;
    private DefaultJedisClientConfig clientConfig;
    private String keyPrefix;
    private String keyField;
    private String target;
    /**
     * Null until start, and again after close; put checks it first.
     */
    private UnifiedJedis client;

    public void initialize(ConnectorConfig c) {
        topology = c.getString("redis.topology", "standalone");
        mode = c.getString("redis.mode", "kv");
        // Unknown modes fail here, so put's switch can treat its default branch as pubsub.
        if (!List.of("kv", "stream", "list", "hash", "pubsub").contains(mode)) {
            throw new IllegalArgumentException("Redis sink: unknown redis.mode '" + mode + "'");
        }
        host = c.getString("redis.host", "localhost");
        port = c.getInt("redis.port", 6379);
        String n = c.getString("redis.nodes");
        // redis.nodes is a comma list of host:port entries: "h1:7000, h2:7001" gives two nodes,
        // blanks are skipped, and an absent key gives an empty set.
        nodes = n == null ? Set.of() : Arrays.stream(n.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(HostAndPort::from).collect(Collectors.toSet());
        switch (topology) {
            // Standalone uses redis.host and redis.port and ignores redis.nodes, while cluster and
            // sentinel ignore host and port.
            case "standalone" -> { }
            case "cluster" -> { if (nodes.isEmpty()) throw new IllegalArgumentException("Redis sink: cluster needs 'redis.nodes'"); }
            case "sentinel" -> {
                if (nodes.isEmpty()) throw new IllegalArgumentException("Redis sink: sentinel needs 'redis.nodes'");
                // Only sentinel reads the master name, and it is mandatory there.
                sentinelMaster = c.require("redis.sentinel.master");
            }
            default -> throw new IllegalArgumentException("Redis sink: unknown redis.topology '" + topology + "'");
        }
        DefaultJedisClientConfig.Builder b = DefaultJedisClientConfig.builder()
                .ssl(c.getBoolean("redis.ssl.enabled", false));
        String user = c.getString("redis.username");
        String password = c.getSecret("redis.password", "REDIS_PASSWORD");
        if (user != null) b.user(user);
        if (password != null) b.password(password);
        clientConfig = b.build();
        keyPrefix = c.getString("redis.key.prefix", "");
        keyField = c.getString("redis.key.field");
        target = c.getString("redis.target");
    }

    public synchronized void start() {
        // topology was validated in initialize, so the default branch is standalone.
        client = switch (topology) {
            case "cluster" -> RedisClusterClient.builder().nodes(nodes).clientConfig(clientConfig).build();
            case "sentinel" -> RedisSentinelClient.builder().masterName(sentinelMaster).sentinels(nodes)
                    .clientConfig(clientConfig).build();
            default -> RedisClient.builder().hostAndPort(host, port).clientConfig(clientConfig).build();
        };
        // Pinging here makes connection or authentication problems surface from start rather than
        // from the first put.
        client.ping();
    }

    public synchronized void put(Collection<SinkRecord> records) throws Exception {
        if (client == null) throw new IllegalStateException("RedisSinkConnector is not started");
        // All operations are built before the pipeline opens, so a failure while reading a record
        // sends nothing.
        List<String[]> ops = new ArrayList<>();
        for (SinkRecord r : records) {
            // A null value is stored as the text null; other values are decoded as UTF-8.
            String value = r.value() == null ? "null" : new String(r.value(), StandardCharsets.UTF_8);
            String id = keyField == null ? null : HttpBatchSinkConnector.field(HttpBatchSinkConnector.payload(r), keyField);
            // When no key field is configured or it yields null, the record key is used, else
            // topic:offset; topic orders at offset 42 with prefix app: gives app:orders:42.
            if (id == null) id = r.key() != null ? r.key() : r.topic() + ":" + r.offset();
            // Each op is {destination, prefixed key, value}. The destination serves stream, list,
            // hash and pubsub, while the key serves kv and hash and is also stored inside stream
            // entries.
            ops.add(new String[] {target != null ? target : r.topic(), keyPrefix + id, value});
        }
        try (AbstractPipeline p = client.pipelined()) {
            for (String[] op : ops) {
                switch (mode) {
                    case "kv" -> p.set(op[1], op[2]);
                    case "stream" -> {
                        Map<String, String> fields = new LinkedHashMap<>();
                        fields.put("key", op[1]);
                        fields.put("value", op[2]);
                        // NEW_ENTRY lets Redis assign the entry ID, the * form of XADD.
                        p.xadd(op[0], StreamEntryID.NEW_ENTRY, fields);
                    }
                    case "list" -> p.rpush(op[0], op[2]);
                    // Hash mode writes the prefixed key as a field of the hash named by the
                    // destination.
                    case "hash" -> p.hset(op[0], op[1], op[2]);
                    default -> p.publish(op[0], op[2]);
                }
            }
            // sync sends the queued commands and waits for their replies; try-with-resources
            // closes the pipeline even when a command fails.
            p.sync();
        }
    }

    public void flush(Map<String, Object> offsets) {
    }

    public void stop() {
    }

    public synchronized void close() {
        if (client != null) {
            client.close();
            // Clearing the field makes later puts fail with IllegalStateException and lets start
            // build a fresh client.
            client = null;
        }
    }
}
