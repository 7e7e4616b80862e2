/*
 * Builds and owns the Kafka clients for REMOTE mode: one shared producer and one admin client,
 * each created lazily and cached, plus a fresh consumer per call. Every client's properties take
 * the same bootstrap list, request timeout and security wiring from the config, with applySecurity
 * adding the protocol, SASL and TLS keys last. producer() and admin() use double-checked locking
 * on volatile fields, with writes made only under the instance monitor. close() sets the closed
 * flag first, then swaps both cached clients out under that monitor and closes them outside it;
 * consumers are not tracked, so their callers must close them.
 */
package com.cydato.pulse.bridge.dataplane;

import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the {@code pulse-bridge}'s single {@link KafkaProducer} on
 * {@link EnterpriseDataPlaneConfig.Mode#REMOTE}.
 * Per-subscription {@link KafkaConsumer}s are built via
 * {@link #buildConsumer(String)} — the kafka-clients consumer API isn't
 * safe to share across threads, so each subscription gets its own.
 *
 * <h2>Security modes</h2>
 * Every client is given one of four security wirings based on
 * {@link EnterpriseDataPlaneConfig#remoteTls()} +
 * {@link EnterpriseDataPlaneConfig#remoteSaslMechanism()}:
 * <ul>
 *   <li>none → {@code PLAINTEXT}</li>
 *   <li>TLS only → {@code SSL}</li>
 *   <li>SASL only → {@code SASL_PLAINTEXT}</li>
 *   <li>TLS + SASL → {@code SASL_SSL}</li>
 * </ul>
 * With SASL, the configured mechanism is set and a JAAS config is
 * synthesised from
 * {@link EnterpriseDataPlaneConfig#remoteSaslUsername()} /
 * {@link EnterpriseDataPlaneConfig#remoteSaslPassword()} via
 * {@code sasl.jaas.config}.
 */
public final class RemoteStreamFlowConnection implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteStreamFlowConnection.class);

    private final EnterpriseDataPlaneConfig config;

    /**
     * Set once by close(). Every accessor checks it before building or returning a client, and
     * producer() and admin() check it again under the lock.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Volatile so the unlocked fast-path read in producer() sees a fully constructed instance; it
     * is only ever assigned inside synchronized(this).
     */
    private volatile KafkaProducer<String, byte[]> producer;
    private volatile org.apache.kafka.clients.admin.Admin admin;

    public RemoteStreamFlowConnection(EnterpriseDataPlaneConfig config) {
        this.config = Objects.requireNonNull(config, "config");
        // Only the mode is validated here; missing SASL credentials surface later, as
        // NoSuchElementException from applySecurity, when the first client is built.
        if (config.mode() != EnterpriseDataPlaneConfig.Mode.REMOTE) {
            throw new IllegalArgumentException(
                    "RemoteStreamFlowConnection requires mode=REMOTE, got " + config.mode());
        }
    }

    public EnterpriseDataPlaneConfig config() {
        return config;
    }

    /**
     * Lazy-init the shared producer on first use. Subsequent calls
     * return the same instance — kafka-clients producers are
     * thread-safe.
     */
    public KafkaProducer<String, byte[]> producer() {
        if (closed.get()) {
            throw new IllegalStateException("RemoteStreamFlowConnection is closed");
        }
        // Reads the volatile field once, so the null check and the return see the same instance.
        KafkaProducer<String, byte[]> p = producer;
        if (p != null) return p;
        synchronized (this) {
            // close() may have run between the first check and taking the lock; without this
            // recheck a new producer could be built after close and never closed.
            if (closed.get()) {
                throw new IllegalStateException("RemoteStreamFlowConnection is closed");
            }
            if (producer == null) {
                producer = buildProducer();
            }
            return producer;
        }
    }

    /**
     * Build a fresh consumer for the given group. Caller owns the
     * lifecycle.
     */
    public KafkaConsumer<String, byte[]> buildConsumer(String groupId) {
        if (closed.get()) {
            throw new IllegalStateException("RemoteStreamFlowConnection is closed");
        }
        Properties props = new Properties();
        // The producer's constant names the same bootstrap.servers key that the consumer reads.
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.remoteBootstrap());
        // A null group gets a random one, e.g. prefix "pulse" gives "pulse-<uuid>". Such a
        // consumer shares offsets with no one, so with the earliest reset below it reads each
        // partition from its oldest retained record.
        props.put(ConsumerConfig.GROUP_ID_CONFIG,
                groupId == null ? config.clientIdPrefix() + "-" + UUID.randomUUID() : groupId);
        // A random suffix keeps client ids distinct when several consumers run in one JVM.
        props.put(ConsumerConfig.CLIENT_ID_CONFIG, config.clientIdPrefix() + "-consumer-" + UUID.randomUUID());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        // Offsets are auto-committed every second.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "true");
        props.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // Short session timeout so a dead consumer triggers a rebalance
        // quickly.
        props.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "10000");
        // The admin constant names the common request.timeout.ms key, so this is the consumer's
        // own request timeout, passed as a millisecond string.
        props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(config.remoteRequestTimeout().toMillis()));

        applySecurity(props);
        return new KafkaConsumer<>(props);
    }

    /**
     * Lazily build (and cache) the AdminClient. Cached for the same
     * reason {@link #producer()} is — bootstrap is the expensive part.
     */
    public org.apache.kafka.clients.admin.Admin admin() {
        if (closed.get()) {
            throw new IllegalStateException("RemoteStreamFlowConnection is closed");
        }
        org.apache.kafka.clients.admin.Admin a = admin;
        if (a != null) return a;
        synchronized (this) {
            if (closed.get()) {
                throw new IllegalStateException("RemoteStreamFlowConnection is closed");
            }
            if (admin == null) {
                admin = buildAdmin();
            }
            return admin;
        }
    }

    private org.apache.kafka.clients.admin.Admin buildAdmin() {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, config.remoteBootstrap());
        props.put(AdminClientConfig.CLIENT_ID_CONFIG, config.clientIdPrefix() + "-admin-" + UUID.randomUUID());
        // The admin client gets int values where the producer gets strings; kafka-clients config
        // parsing accepts both. With a 30 s timeout this gives 30000 here and 60000 for the
        // default API timeout.
        props.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, (int) config.remoteRequestTimeout().toMillis());
        // Twice the request timeout, matching the producer's delivery
        // timeout.
        props.put(AdminClientConfig.DEFAULT_API_TIMEOUT_MS_CONFIG,
                (int) (config.remoteRequestTimeout().toMillis() * 2));
        applySecurity(props);
        LOG.info("RemoteStreamFlowConnection booting kafka-clients AdminClient bootstrap={} tls={} sasl={}",
                config.remoteBootstrap(),
                config.remoteTls(),
                config.remoteSaslMechanism().map(Enum::name).orElse("none"));
        return org.apache.kafka.clients.admin.Admin.create(props);
    }

    private KafkaProducer<String, byte[]> buildProducer() {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, config.remoteBootstrap());
        props.put(ProducerConfig.CLIENT_ID_CONFIG, config.clientIdPrefix() + "-producer-" + UUID.randomUUID());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        // acks=1: the leader's write is enough; followers are not awaited.
        props.put(ProducerConfig.ACKS_CONFIG, "1");
        // kafka-clients rejects idempotence unless acks is all, so it must be off with acks=1.
        props.put(ProducerConfig.ENABLE_IDEMPOTENCE_CONFIG, "false");
        // Without idempotence, a retried batch can land after a later batch sent on the same
        // connection, so order within a partition is not guaranteed on retries.
        props.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, "5");
        // Records are sent without waiting; the batch size only caps how much queued data for one
        // partition goes out in one request, 64 KiB.
        props.put(ProducerConfig.LINGER_MS_CONFIG, "0");
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, "65536");
        props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, String.valueOf(config.remoteRequestTimeout().toMillis()));
        // E.g. a 15 s request timeout gives 30000 ms. kafka-clients requires delivery.timeout.ms
        // to be at least linger.ms plus request.timeout.ms, which holds because linger is 0.
        props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, String.valueOf(config.remoteRequestTimeout().toMillis() * 2L));

        applySecurity(props);
        LOG.info("RemoteStreamFlowConnection booting kafka-clients producer bootstrap={} tls={} sasl={}",
                config.remoteBootstrap(),
                config.remoteTls(),
                config.remoteSaslMechanism().map(Enum::name).orElse("none"));
        return new KafkaProducer<>(props);
    }

    /**
     * Two booleans pick one of four protocols, e.g. TLS on with no SASL mechanism gives SSL, and
     * both on give SASL_SSL.
     */
    private void applySecurity(Properties props) {
        boolean tls = config.remoteTls();
        boolean sasl = config.remoteSaslMechanism().isPresent();
        String protocol;
        if (sasl && tls) {
            protocol = "SASL_SSL";
        } else if (sasl) {
            protocol = "SASL_PLAINTEXT";
        } else if (tls) {
            protocol = "SSL";
        } else {
            protocol = "PLAINTEXT";
        }
        props.put("security.protocol", protocol);
        if (sasl) {
            // Cannot throw, since sasl is true only when the mechanism is present; the switch
            // covers each enum constant, so it needs no default.
            EnterpriseDataPlaneConfig.SaslMechanism mech = config.remoteSaslMechanism().orElseThrow();
            String mechanismName = switch (mech) {
                case PLAIN -> "PLAIN";
                case SCRAM_SHA_256 -> "SCRAM-SHA-256";
                case SCRAM_SHA_512 -> "SCRAM-SHA-512";
            };
            props.put("sasl.mechanism", mechanismName);
            // PLAIN uses PlainLoginModule; both SCRAM variants use
            // ScramLoginModule.
            String loginModule = mech == EnterpriseDataPlaneConfig.SaslMechanism.PLAIN
                    ? "org.apache.kafka.common.security.plain.PlainLoginModule"
                    : "org.apache.kafka.common.security.scram.ScramLoginModule";
            // Builds e.g. ScramLoginModule required username="bob" password="p\"w"; for password
            // p"w; the trailing semicolon ends the JAAS entry.
            String jaas = loginModule
                    + " required username=\"" + escapeJaas(config.remoteSaslUsername().orElseThrow())
                    + "\" password=\"" + escapeJaas(config.remoteSaslPassword().orElseThrow()) + "\";";
            props.put("sasl.jaas.config", jaas);
        }
        if (tls) {
            // Keep hostname verification on.
            props.putIfAbsent("ssl.endpoint.identification.algorithm", "https");
        }
    }

    // SASL config string needs backslash-escaping of embedded "
    // and \ characters.
    private static String escapeJaas(String raw) {
        // Backslashes must be escaped first; reversing the order would double the backslashes just
        // added before quotes. E.g. a\"b becomes a\\\"b.
        return raw.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public void close() {
        // Only the first caller proceeds, so the clients are closed at most once.
        if (!closed.compareAndSet(false, true)) return;
        KafkaProducer<String, byte[]> p;
        org.apache.kafka.clients.admin.Admin a;
        // Taking the monitor means a producer() or admin() call already inside the lock either
        // finished building, so its client is captured here, or will see closed and throw.
        synchronized (this) {
            p = producer;
            producer = null;
            a = admin;
            admin = null;
        }
        // Closing happens outside the lock, since KafkaProducer.close() waits for earlier sends to
        // finish; each close's exception is only logged, so a failing producer close still lets
        // the admin client close.
        if (p != null) {
            try {
                p.close();
            } catch (RuntimeException ex) {
                LOG.warn("kafka-clients producer close threw", ex);
            }
        }
        if (a != null) {
            try {
                a.close();
            } catch (RuntimeException ex) {
                LOG.warn("kafka-clients admin close threw", ex);
            }
        }
    }
}
