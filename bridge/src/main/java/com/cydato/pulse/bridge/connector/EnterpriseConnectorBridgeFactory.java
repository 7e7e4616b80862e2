/*
 * Maps connector type ids to newly built bridge objects. supportedSinkTypes and
 * supportedSourceTypes advertise the ids, and createSink and createSource turn one of those ids
 * into a new bridge instance through a string switch. Each id in a set needs a case in the
 * matching switch, because an id that reaches the default branch throws. Several ids are aliases
 * for the same bridge class. They are kept as constants so one value can be both a set element and
 * a case label. The class holds no state, so its methods can be called in any order.
 */
package com.cydato.pulse.bridge.connector;

import com.cydato.pulse.bridge.connector.amqp.AmqpSinkBridge;
import com.cydato.pulse.bridge.connector.amqp.AmqpSourceBridge;
import com.cydato.pulse.bridge.connector.analytics.AmplitudeSinkBridge;
import com.cydato.pulse.bridge.connector.analytics.CustomerIoSinkBridge;
import com.cydato.pulse.bridge.connector.analytics.Ga4SinkBridge;
import com.cydato.pulse.bridge.connector.analytics.HeapSinkBridge;
import com.cydato.pulse.bridge.connector.analytics.MixpanelSinkBridge;
import com.cydato.pulse.bridge.connector.analytics.PostHogSinkBridge;
import com.cydato.pulse.bridge.connector.analytics.PostHogSourceBridge;
import com.cydato.pulse.bridge.connector.analytics.SegmentSinkBridge;
import com.cydato.pulse.bridge.connector.bi.PowerBiSinkBridge;
import com.cydato.pulse.bridge.connector.bigquery.BigQuerySinkBridge;
import com.cydato.pulse.bridge.connector.cdc.CdcSourceBridge;
import com.cydato.pulse.bridge.connector.crm.FreshdeskSinkBridge;
import com.cydato.pulse.bridge.connector.crm.HubSpotSinkBridge;
import com.cydato.pulse.bridge.connector.crm.IntercomSinkBridge;
import com.cydato.pulse.bridge.connector.crm.PipedriveSinkBridge;
import com.cydato.pulse.bridge.connector.crm.SalesforceSinkBridge;
import com.cydato.pulse.bridge.connector.crm.ZendeskSinkBridge;
import com.cydato.pulse.bridge.connector.databricks.DatabricksSinkBridge;
import com.cydato.pulse.bridge.connector.datadog.DatadogSinkBridge;
import com.cydato.pulse.bridge.connector.elasticsearch.ElasticsearchSinkBridge;
import com.cydato.pulse.bridge.connector.http.HttpMultiStepSinkBridge;
import com.cydato.pulse.bridge.connector.http.HttpSinkBridge;
import com.cydato.pulse.bridge.connector.http.HttpSourceBridge;
import com.cydato.pulse.bridge.connector.jdbc.JdbcSinkBridge;
import com.cydato.pulse.bridge.connector.jdbc.JdbcSourceBridge;
import com.cydato.pulse.bridge.connector.kafka.KafkaSinkBridge;
import com.cydato.pulse.bridge.connector.kafka.KafkaSourceBridge;
import com.cydato.pulse.bridge.connector.mongodb.MongoDbSinkBridge;
import com.cydato.pulse.bridge.connector.mqtt.MqttSinkBridge;
import com.cydato.pulse.bridge.connector.mqtt.MqttSourceBridge;
import com.cydato.pulse.bridge.connector.observability.DatadogLogsSinkBridge;
import com.cydato.pulse.bridge.connector.observability.HoneycombSinkBridge;
import com.cydato.pulse.bridge.connector.observability.LokiSinkBridge;
import com.cydato.pulse.bridge.connector.observability.NewRelicSinkBridge;
import com.cydato.pulse.bridge.connector.observability.SplunkHecSinkBridge;
import com.cydato.pulse.bridge.connector.olap.ClickHouseSinkBridge;
import com.cydato.pulse.bridge.connector.olap.InfluxDbSinkBridge;
import com.cydato.pulse.bridge.connector.olap.QuestDbSinkBridge;
import com.cydato.pulse.bridge.connector.rabbitmq.RabbitMqSinkBridge;
import com.cydato.pulse.bridge.connector.redis.RedisSinkBridge;
import com.cydato.pulse.bridge.connector.s3.S3SinkBridge;
import com.cydato.pulse.bridge.connector.s3.S3SourceBridge;
import com.cydato.pulse.bridge.connector.saas.AirtableSinkBridge;
import com.cydato.pulse.bridge.connector.saas.ClickUpSinkBridge;
import com.cydato.pulse.bridge.connector.snowflake.SnowflakeSinkBridge;
import com.cydato.pulse.component.bridge.ConnectorBridgeFactory;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.source.SourceConnector;

import java.util.Set;

/**
 * A {@link ConnectorBridgeFactory} that creates every bridge-backed sink and
 * source connector of the enterprise build by its type id.
 *
 * <p>The descriptor metadata ({@code displayName}, {@code configFields})
 * comes from the bridge itself, so each bridge-backed connector exposes a
 * {@code ConnectorField} schema.</p>
 *
 * <p>Sinks: Redis · Elasticsearch · MongoDB · RabbitMQ · Datadog ·
 * Segment · Amplitude · Mixpanel · PostHog · Customer.io · GA4 ·
 * Heap · Snowflake · BigQuery · Databricks · Power BI · Splunk HEC ·
 * Datadog-logs · Loki · New Relic · Honeycomb · ClickHouse ·
 * InfluxDB · QuestDB · Zendesk · Intercom · HubSpot · Freshdesk ·
 * Salesforce · Pipedrive · Airtable · ClickUp · AMQP · HTTP ·
 * HTTP-multi-step · Kafka · MQTT · S3 · JDBC · Postgres.</p>
 *
 * <p>Sources: CDC · AMQP · HTTP · PostHog · Kafka · MQTT · S3 · JDBC.</p>
 */
public final class EnterpriseConnectorBridgeFactory implements ConnectorBridgeFactory {

    /** Alternative id for the Kafka source, answered alongside {@code "kafka-source"}. */
    static final String KAFKA_SOURCE_ALIAS = "kafka-consumer";

    /** Legacy id for the S3 source, answered alongside {@code "s3-source"}. */
    static final String S3_SOURCE_LEGACY_ALIAS = "s3-reader";

    /** Legacy id for the JDBC sink, answered alongside {@code "jdbc"}. */
    static final String POSTGRES_SINK_LEGACY_ALIAS = "postgres";

    /** Postgres ids for the JDBC polling source, answered alongside {@code "jdbc-source"}. */
    static final String POSTGRES_SOURCE_LEGACY_ALIAS = "postgres-poll";
    /**
     * Like the other alias constants, this is a compile-time constant String. That lets it be a
     * case label in the switches below as well as an element of the supported-type sets.
     */
    static final String POSTGRES_SOURCE_FORWARD_ALIAS = "postgres-source";

    /**
     * Returns a fixed priority of 100. This class does not read the value itself; it only reports
     * it through the ConnectorBridgeFactory contract.
     */
    @Override
    public int priority() {
        return 100;
    }

    @Override
    public Set<String> supportedSinkTypes() {
        // Set.of builds a new immutable set on each call and throws IllegalArgumentException if
        // any element repeats. Adding an id that is already listed, for example by reusing an
        // alias value, makes this method fail when called. Its iteration order is unspecified, and
        // that order also appears in createSink's error message. Every id here needs a matching
        // case in createSink, and every case needs an id here.
        return Set.of(
                // Data stores and messaging
                "redis",
                "elasticsearch",
                "mongodb",
                "rabbitmq",
                // Monitoring and product analytics
                "datadog",
                "segment",
                "amplitude",
                "mixpanel",
                "posthog",
                "customerio",
                "ga4",
                "heap",
                // Warehouses and BI
                "snowflake",
                "bigquery",
                "databricks",
                "powerbi",
                // Logs and APM
                "splunk",
                "datadog-logs",
                "loki",
                "newrelic",
                "honeycomb",
                // Time-series and OLAP
                "clickhouse",
                "influxdb",
                "questdb",
                // CRM and support
                "zendesk",
                "intercom",
                "hubspot",
                "freshdesk",
                "salesforce",
                "pipedrive",
                // Ops tooling
                "airtable",
                "clickup",
                // Transport
                "amqp",
                // HTTP + Kafka + MQTT + S3 + JDBC
                "http",
                "http-multistep",
                "kafka",
                "mqtt",
                "s3",
                "jdbc",
                // Legacy alias served by JdbcSinkBridge
                POSTGRES_SINK_LEGACY_ALIAS
        );
    }

    @Override
    public Set<String> supportedSourceTypes() {
        // The same rule against duplicate elements applies as in the sink set. Most source ids end
        // in "-source", but "cdc", "mqtt-stream" and the alias constants do not. Three ids,
        // "jdbc-source" and the two Postgres aliases, all resolve to the JDBC polling source in
        // createSource.
        return Set.of(
                "cdc",
                "amqp-source",
                "http-source",
                "posthog-source",
                "kafka-source",
                KAFKA_SOURCE_ALIAS,
                "mqtt-stream",
                "s3-source",
                S3_SOURCE_LEGACY_ALIAS,
                "jdbc-source",
                // Postgres aliases served by JdbcSourceBridge
                POSTGRES_SOURCE_LEGACY_ALIAS,
                POSTGRES_SOURCE_FORWARD_ALIAS
        );
    }

    /**
     * A String switch compares with equals, so ids are case-sensitive: "Redis" or " redis" fall to
     * the default branch. A null type makes the switch throw NullPointerException before any case
     * is tested. Each call constructs a new bridge, and nothing is cached, so the caller owns that
     * instance and its lifecycle.
     */
    @Override
    public SinkConnector createSink(String type) {
        return switch (type) {
            case "redis" -> new RedisSinkBridge();
            case "elasticsearch" -> new ElasticsearchSinkBridge();
            case "mongodb" -> new MongoDbSinkBridge();
            case "rabbitmq" -> new RabbitMqSinkBridge();
            case "datadog" -> new DatadogSinkBridge();
            case "segment" -> new SegmentSinkBridge();
            case "amplitude" -> new AmplitudeSinkBridge();
            case "mixpanel" -> new MixpanelSinkBridge();
            case "posthog" -> new PostHogSinkBridge();
            case "customerio" -> new CustomerIoSinkBridge();
            case "ga4" -> new Ga4SinkBridge();
            case "heap" -> new HeapSinkBridge();
            case "snowflake" -> new SnowflakeSinkBridge();
            case "bigquery" -> new BigQuerySinkBridge();
            case "databricks" -> new DatabricksSinkBridge();
            case "powerbi" -> new PowerBiSinkBridge();
            case "splunk" -> new SplunkHecSinkBridge();
            case "datadog-logs" -> new DatadogLogsSinkBridge();
            case "loki" -> new LokiSinkBridge();
            case "newrelic" -> new NewRelicSinkBridge();
            case "honeycomb" -> new HoneycombSinkBridge();
            case "clickhouse" -> new ClickHouseSinkBridge();
            case "influxdb" -> new InfluxDbSinkBridge();
            case "questdb" -> new QuestDbSinkBridge();
            case "zendesk" -> new ZendeskSinkBridge();
            case "intercom" -> new IntercomSinkBridge();
            case "hubspot" -> new HubSpotSinkBridge();
            case "freshdesk" -> new FreshdeskSinkBridge();
            case "salesforce" -> new SalesforceSinkBridge();
            case "pipedrive" -> new PipedriveSinkBridge();
            case "airtable" -> new AirtableSinkBridge();
            case "clickup" -> new ClickUpSinkBridge();
            case "amqp" -> new AmqpSinkBridge();
            case "http" -> new HttpSinkBridge();
            case "http-multistep" -> new HttpMultiStepSinkBridge();
            case "kafka" -> new KafkaSinkBridge();
            case "mqtt" -> new MqttSinkBridge();
            case "s3" -> new S3SinkBridge();
            // Both "jdbc" and the "postgres" alias build the same JdbcSinkBridge, so configs
            // written with either id end up on one implementation.
            case "jdbc", POSTGRES_SINK_LEGACY_ALIAS -> new JdbcSinkBridge();
            // Unknown ids fail at once with IllegalArgumentException. Its message quotes the
            // rejected id and the advertised sink ids from supportedSinkTypes.
            default -> throw new IllegalArgumentException(
                    "EnterpriseConnectorBridgeFactory has no bridge-backed sink connector for type '"
                            + type + "'. Supported: " + supportedSinkTypes());
        };
    }

    @Override
    public SourceConnector createSource(String type) {
        return switch (type) {
            case "cdc" -> new CdcSourceBridge();
            case "amqp-source" -> new AmqpSourceBridge();
            case "http-source" -> new HttpSourceBridge();
            case "posthog-source" -> new PostHogSourceBridge();
            // Both "kafka-source" and "kafka-consumer" yield a KafkaSourceBridge. The next case
            // likewise maps both "s3-source" and "s3-reader" to an S3SourceBridge.
            case "kafka-source", KAFKA_SOURCE_ALIAS -> new KafkaSourceBridge();
            case "mqtt-stream" -> new MqttSourceBridge();
            case "s3-source", S3_SOURCE_LEGACY_ALIAS -> new S3SourceBridge();
            // Three ids share one implementation: a config naming "postgres-poll" gets the same
            // JdbcSourceBridge as one naming "jdbc-source".
            case "jdbc-source", POSTGRES_SOURCE_FORWARD_ALIAS,
                 POSTGRES_SOURCE_LEGACY_ALIAS -> new JdbcSourceBridge();
            // As with sinks, an unknown or miscased id throws IllegalArgumentException whose
            // message lists the advertised source ids.
            default -> throw new IllegalArgumentException(
                    "EnterpriseConnectorBridgeFactory has no bridge-backed source connector for type '"
                            + type + "'. Supported: " + supportedSourceTypes());
        };
    }
}
