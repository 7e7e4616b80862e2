package com.cydato.sdk.nativeclient;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.config.SaslConfigs;

import java.util.Objects;
import java.util.Properties;

/**
 * Cluster bootstrap for the native clients: the seed broker they speak Kafka's wire protocol to,
 * and the bearer token (sent as SASL/PLAIN password of user {@code token}, over TLS when
 * {@code tls} is set) when one is set. Each client builds its own metadata view from these
 * properties.
 */
public final class NativeMetadataProvider {

    private final String seedHost;
    private final int seedPort;
    private final String authToken;
    private final boolean tls;

    public NativeMetadataProvider(String seedHost, int seedPort, String authToken, boolean tls) {
        this.seedHost = Objects.requireNonNull(seedHost, "seedHost");
        this.seedPort = seedPort;
        this.authToken = authToken;
        this.tls = tls;
    }

    /** Connection properties shared by producers and consumers. */
    Properties clientProperties() {
        Properties props = new Properties();
        props.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, seedHost + ":" + seedPort);
        if (authToken != null && !authToken.isBlank()) {
            props.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, tls ? "SASL_SSL" : "SASL_PLAINTEXT");
            props.put(SaslConfigs.SASL_MECHANISM, "PLAIN");
            props.put(SaslConfigs.SASL_JAAS_CONFIG,
                    "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"token\" password=\""
                            + authToken.replace("\"", "\\\"") + "\";");
        }
        return props;
    }
}
