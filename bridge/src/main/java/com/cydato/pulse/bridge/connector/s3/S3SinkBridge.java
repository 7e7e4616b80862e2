package com.cydato.pulse.bridge.connector.s3;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.s3.S3SinkConnector;
import com.cydato.connect.sink.SinkRecord;
import com.cydato.pulse.component.ConnectorField;
import com.cydato.pulse.component.sink.SinkConnector;
import com.cydato.pulse.component.sink.SinkEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge that lets pulse-server use {@code streamflow-connect-s3}'s
 * {@link S3SinkConnector} unchanged.
 *
 * <h3>Lifecycle</h3>
 *
 * <ol>
 *   <li>{@code new S3SinkBridge()}.
 *   <li>{@code connector.initialize(config)} — the config is normalised to
 *       {@code s3.*} keys; an internal {@link ConnectorConfig} is built
 *       with a generated connector ID and the connect-s3 sink is
 *       initialized and started.
 *   <li>{@code connector.deliver(event)} for each consumed record;
 *       forwarded to {@link S3SinkConnector#put(java.util.Collection)} wrapped in
 *       a single-element list, followed by an immediate
 *       {@link S3SinkConnector#flush(java.util.Map)}.
 *   <li>{@code connector.close()} stops and closes the delegate.
 * </ol>
 *
 * <h3>Translation</h3>
 *
 * <p>The bridge serialises {@link SinkEvent#payload()} to a UTF-8 JSON byte
 * array (via an internal {@link ObjectMapper}).
 * <ul>
 *   <li>{@code topic} ← {@link SinkEvent#topic()}
 *   <li>{@code partition} ← {@code 0}
 *   <li>{@code key} ← {@code null}
 *   <li>{@code value} ← UTF-8 JSON bytes of {@link SinkEvent#payload()}
 *   <li>{@code headers} ← {@link SinkEvent#headers()}
 *   <li>{@code offset} ← {@link SinkEvent#offset()}
 *   <li>{@code timestamp} ← {@link SinkEvent#timestamp()}
 * </ul>
 */
public final class S3SinkBridge implements SinkConnector {

    private static final Logger log = LoggerFactory.getLogger(S3SinkBridge.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** Connector type code for the s3 sink. */
    public static final String TYPE = "s3";

    private S3SinkConnector delegate;
    private String connectorId;

    @Override
    public String connectorType() {
        return TYPE;
    }

    @Override
    public String displayName() {
        return "S3 Writer";
    }

    @Override
    public List<ConnectorField> configFields() {
        return List.of(
                // ── Required ─────────────────────────────────────────────
                ConnectorField.text("s3.region", "AWS region", "us-east-1"),
                ConnectorField.text("s3.bucket", "Bucket", "my-bucket"),
                // ── Endpoint override (LocalStack / MinIO / S3-compatible) ──
                ConnectorField.optionalText("s3.endpoint.override",
                        "Endpoint override",
                        "(LocalStack / MinIO / non-AWS S3-compatible)"),
                // ── Credentials ──────────────────────────────────────────
                //
                // Provider picked via a dropdown; the fields below apply
                // only to the provider named in their hint.
                ConnectorField.select("s3.credentials.provider", "Credentials",
                        "default-chain",
                        List.of(
                                new ConnectorField.Option("default-chain",
                                        "Default chain (env, profile, IMDS)"),
                                new ConnectorField.Option("static",
                                        "Static access key + secret"),
                                new ConnectorField.Option("instance",
                                        "EC2 instance role"),
                                new ConnectorField.Option("irsa",
                                        "EKS IRSA (web identity)"),
                                new ConnectorField.Option("assume-role",
                                        "STS assume role")
                        ), null),
                // ── Static-mode credentials ──────────────────────────────
                ConnectorField.secret("s3.access.key.id", "Access key ID",
                        "(required when provider = static)").asOptional(),
                ConnectorField.secret("s3.secret.access.key", "Secret access key",
                        "(required when provider = static)").asOptional(),
                // ── Assume-role field ────────────────────────────────────
                ConnectorField.optionalText("s3.role.arn", "Role ARN",
                        "arn:aws:iam::123456789012:role/PulseSink  (required when provider = assume-role)"),
                // ── Batch tuning ─────────────────────────────────────────
                ConnectorField.number("s3.batch.size", "Batch size", "500",
                        "Records per multipart part"),
                // ── Object key layout ────────────────────────────────────
                ConnectorField.optionalText("s3.key.format", "Key format",
                        "{topic}/{yyyy}/{MM}/{dd}/{HH}/{uuid}.json")
                        .withDefault("{topic}/{yyyy}/{MM}/{dd}/{HH}/{uuid}.json")
                        .withHelp("Supports {topic}, {yyyy}/{MM}/{dd}/{HH}, {uuid}, {epochMs}"),
                // ── Server-side encryption ───────────────────────────────
                ConnectorField.select("s3.sse.algorithm", "Server-side encryption",
                        "NONE", List.of(
                                new ConnectorField.Option("NONE",    "None"),
                                new ConnectorField.Option("AES256",  "SSE-S3 (AES256)"),
                                new ConnectorField.Option("aws:kms", "SSE-KMS"),
                                new ConnectorField.Option("AES256-with-customer-key", "SSE-C")
                        ), null)
        );
    }

    @Override
    public void initialize(Map<String, Object> config) {
        Objects.requireNonNull(config, "config");
        // Re-initialising stops and closes any earlier delegate before normalising, so a failed
        // re-initialise leaves the bridge with no delegate.
        closeDelegateQuietly();

        // Validation runs before any delegate is built, so a config missing region or bucket
        // throws IllegalArgumentException with no S3SinkConnector created. The old delegate has
        // already been closed above.
        Map<String, Object> normalised = normaliseConfig(config);
        this.connectorId = "s3-sink-" + UUID.randomUUID();
        ConnectorConfig connectCfg = new ConnectorConfig(connectorId, normalised);
        S3SinkConnector d = new S3SinkConnector();
        try {
            d.initialize(connectCfg);
            d.start();
            this.delegate = d;
            log.info("S3SinkBridge initialised (connectorId={}, bucket={})",
                    connectorId, normalised.get("s3.bucket"));
        } catch (RuntimeException ex) {
            try {
                d.close();
            } catch (Exception ignored) {
                // best-effort close after failed initialize
            }
            throw ex;
        }
    }

    @Override
    public void deliver(SinkEvent event) throws Exception {
        Objects.requireNonNull(event, "event");
        if (delegate == null) {
            throw new IllegalStateException(
                    "S3SinkBridge: deliver() called before initialize()");
        }
        SinkRecord record = toSinkRecord(event);
        // Flush after every put so each delivered record is written out
        // immediately rather than waiting for a full batch.
        delegate.put(List.of(record));
        // The empty map is the flush argument; each deliver() therefore performs one put and one
        // flush for a single record.
        delegate.flush(java.util.Map.of());
    }

    @Override
    public void close() {
        closeDelegateQuietly();
    }

    /**
     * Translates a {@link SinkEvent} into a {@link SinkRecord}, serialising
     * the {@code payload} to a UTF-8 JSON byte array.
     *
     * <p>Package-private for unit tests.
     *
     * @throws Exception if the payload cannot be serialised
     */
    static SinkRecord toSinkRecord(SinkEvent event) throws Exception {
        // A null payload serialises to the JSON literal null; event headers must be non-null for
        // the copy below.
        byte[] valueBytes = MAPPER.writeValueAsBytes(event.payload());

        Map<String, String> headers = new HashMap<>(event.headers());
        return new SinkRecord(
                event.topic(),
                0,                     // partition
                null,                  // key
                valueBytes,
                headers,
                event.offset(),
                event.timestamp());
    }

    /**
     * Aligns the posted config keys with the {@code s3.*} keys connect-s3 reads.
     *
     * <h4>Conflict policy</h4>
     *
     * <p><b>Modern {@code s3.*} keys win.</b> Legacy keys are only used to
     * fill a {@code s3.*} slot when the modern key is absent.
     *
     * <h4>Legacy → modern field map</h4>
     *
     * <ul>
     *   <li>{@code region}     → {@code s3.region}
     *   <li>{@code bucket}     → {@code s3.bucket}
     *   <li>{@code endpoint}   → {@code s3.endpoint.override} (and enables {@code s3.path.style.access=true})
     *   <li>{@code accessKey}  + {@code secretKey} → {@code s3.access.key.id} / {@code s3.secret.access.key}
     *       + {@code s3.credentials.provider=static}
     *   <li>{@code keyTemplate} → {@code s3.key.format} (linear token rewrite, e.g.
     *       {@code "{{topic}}/{{uuid}}.json"} → {@code "{topic}/{uuid}.json"})
     * </ul>
     *
     * <h4>Emptiness validation</h4>
     *
     * <p>After normalisation, {@code s3.region} and {@code s3.bucket} are
     * required. A missing, non-string or blank value throws an
     * {@link IllegalArgumentException} that names both the modern and the
     * legacy key.
     *
     * <p>Package-private for unit tests.
     */
    static Map<String, Object> normaliseConfig(Map<String, Object> in) {
        // Starts empty and copies only keys beginning with "s3."; any other unprefixed key is
        // dropped unless it is one of the legacy names handled below.
        Map<String, Object> out = new HashMap<>();
        // Pass-through of any native s3.* keys the form posted directly.
        for (Map.Entry<String, Object> e : in.entrySet()) {
            if (e.getKey().startsWith("s3.")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        // Legacy keys only fill s3.* slots that are absent.
        Object region = in.get("region");
        // Uses containsKey, so an s3.region key that is present but blank or null still blocks the
        // legacy value and then fails validation. For example, {"s3.region": "", "region":
        // "eu-west-1"} throws.
        if (region instanceof String r && !r.isBlank() && !out.containsKey("s3.region")) {
            out.put("s3.region", r);
        }
        Object bucket = in.get("bucket");
        if (bucket instanceof String b && !b.isBlank() && !out.containsKey("s3.bucket")) {
            out.put("s3.bucket", b);
        }
        Object endpoint = in.get("endpoint");
        if (endpoint instanceof String ep && !ep.isBlank()
                && !out.containsKey("s3.endpoint.override")) {
            out.put("s3.endpoint.override", ep);
            // Path-style access is only defaulted. An explicit s3.path.style.access, even "false",
            // is kept alongside a legacy endpoint.
            out.putIfAbsent("s3.path.style.access", "true");
        }
        Object accessKey = in.get("accessKey");
        Object secretKey = in.get("secretKey");
        // Both legacy halves must be non-blank strings; one without the other is ignored. Any
        // s3.access.key.id key, even without a secret, suppresses the whole legacy pair.
        if (accessKey instanceof String ak && !ak.isBlank()
                && secretKey instanceof String sk && !sk.isBlank()
                && !out.containsKey("s3.access.key.id")) {
            out.put("s3.access.key.id", ak);
            out.put("s3.secret.access.key", sk);
            // Legacy credentials imply the static provider unless one is already set.
            out.putIfAbsent("s3.credentials.provider", "static");
        }
        Object keyTemplate = in.get("keyTemplate");
        if (keyTemplate instanceof String kt && !kt.isBlank()
                && !out.containsKey("s3.key.format")) {
            // Only legacy templates are rewritten; a native s3.key.format is passed through
            // exactly as posted.
            out.put("s3.key.format", translateLegacyKeyTemplate(kt));
        }
        // Required-field validation; blank strings count as missing.
        if (!(out.get("s3.region") instanceof String reg) || reg.isBlank()) {
            // Region is checked before bucket, so when both are missing the message names only the
            // region.
            throw new IllegalArgumentException(
                    "S3 sink: required config 's3.region' (or legacy 'region') is missing or blank");
        }
        if (!(out.get("s3.bucket") instanceof String buc) || buc.isBlank()) {
            throw new IllegalArgumentException(
                    "S3 sink: required config 's3.bucket' (or legacy 'bucket') is missing or blank");
        }
        return out;
    }

    /**
     * Rewrites a legacy mustache-style template
     * ({@code "{{topic}}/{{uuid}}.json"}) into connect-s3's curly-brace
     * placeholder form ({@code "{topic}/{uuid}.json"}). Templates that
     * already use single-brace tokens are left unchanged.
     */
    static String translateLegacyKeyTemplate(String legacy) {
        // Each replace is a plain literal substitution of one known token. Unlisted double-brace
        // tokens stay as they are, e.g. "{{topic}}/{{offset}}-{{x}}" becomes
        // "{topic}/{offset}-{{x}}".
        return legacy
                .replace("{{topic}}", "{topic}")
                .replace("{{uuid}}", "{uuid}")
                .replace("{{timestamp}}", "{timestamp}")
                .replace("{{partition}}", "{partition}")
                .replace("{{offset}}", "{offset}");
    }

    /**
     * Idempotent. Stop and close failures are logged separately, and the field is cleared
     * regardless so deliver() rejects calls afterwards.
     */
    private void closeDelegateQuietly() {
        if (delegate == null) {
            return;
        }
        try {
            delegate.stop();
        } catch (Exception e) {
            log.warn("S3SinkBridge: error stopping delegate: {}", e.getMessage());
        }
        try {
            delegate.close();
        } catch (Exception e) {
            log.warn("S3SinkBridge: error closing delegate: {}", e.getMessage());
        }
        delegate = null;
    }
}
