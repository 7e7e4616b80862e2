/*
 * Turns each batch into one NDJSON _bulk request. configure builds the bulk URL and picks the
 * auth. sendBatch writes an action line and a document line per record, then attaches either a
 * fixed Authorization header or AWS SigV4 headers computed over the exact body bytes. indexName
 * fills the template for each record, so one batch can target several indices. The bulk answer is
 * checked for per-item errors.
 */
package com.cydato.connect.elasticsearch;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.s3.AwsSigV4;
import com.cydato.connect.sink.SinkRecord;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Indexes records into Elasticsearch / OpenSearch with the _bulk API. The index
 * template may hold {topic} and date patterns in braces ({yyyy.MM.dd}), filled from
 * the record's timestamp in UTC.
 */
public class ElasticsearchSinkConnector extends HttpBatchSinkConnector {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^}]+)}");

    private String bulkUrl;
    private String indexTemplate;
    private String authMode;
    private String authHeader;
    private String awsRegion;
    private AwsSigV4.Credentials awsCreds;

    public ElasticsearchSinkConnector() { super("batch.size", 100, "max.retries", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        String url = stripSlash(c.require("elasticsearch.url"));
        if (!url.contains("://")) url = (c.getBoolean("elasticsearch.tls.enabled", false) ? "https://" : "http://") + url;
        bulkUrl = url + "/_bulk";
        indexTemplate = c.require("elasticsearch.index");
        authMode = c.getString("elasticsearch.auth.mode", "NONE");
        switch (authMode) {
            case "NONE" -> { }
            case "BASIC" -> authHeader = basicAuth(c.require("elasticsearch.username"), c.require("elasticsearch.password"));
            case "API_KEY" -> authHeader = "ApiKey " + c.require("elasticsearch.api.key");
            case "AWS_IAM" -> {
                // The region falls back to the AWS_REGION environment variable, and configuration
                // fails when neither is set.
                awsRegion = c.getString("elasticsearch.aws.region", System.getenv("AWS_REGION"));
                if (awsRegion == null) throw new IllegalArgumentException("Elasticsearch sink: AWS_IAM needs 'elasticsearch.aws.region'");
                awsCreds = AwsSigV4.resolve(null, null);
            }
            default -> throw new IllegalArgumentException("Elasticsearch sink: unknown auth mode '" + authMode + "'");
        }
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        StringBuilder nd = new StringBuilder();
        for (SinkRecord r : batch) {
            // Each record takes two lines, the index action and then the document. _bulk needs a
            // newline after the last line as well, which the loop always appends.
            nd.append(MAPPER.writeValueAsString(Map.of("index", Map.of("_index", indexName(indexTemplate, r)))))
                    .append('\n').append(MAPPER.writeValueAsString(payload(r))).append('\n');
        }
        byte[] body = nd.toString().getBytes(StandardCharsets.UTF_8);
        HttpRequest.Builder req = request(bulkUrl).header("Content-Type", "application/x-ndjson")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (authHeader != null) req.header("Authorization", authHeader);
        // Signing happens after the body bytes are fixed, because the signature covers them. Each
        // returned header is added to the request.
        if (awsCreds != null) {
            AwsSigV4.sign("POST", URI.create(bulkUrl), Map.of("content-type", "application/x-ndjson"), body,
                    awsRegion, "es", awsCreds, Instant.now()).forEach(req::header);
        }
        JsonNode resp = MAPPER.readTree(send(req).body());
        // A 2xx answer can still carry per-item failures. When errors is true, the first item with
        // an error throws, so the whole batch is reported as failed.
        if (resp.path("errors").asBoolean(false)) {
            for (JsonNode item : resp.path("items")) {
                JsonNode err = item.path("index").path("error");
                if (!err.isMissingNode()) throw new IOException("Elasticsearch bulk item failed: " + abbreviate(err.toString()));
            }
        }
    }

    /**
     * Each brace group is either {topic} or a DateTimeFormatter pattern applied to the record
     * timestamp in UTC. The result is lower-cased, so {topic}-v1 with topic Orders gives
     * orders-v1. An invalid pattern throws.
     */
    static String indexName(String template, SinkRecord r) {
        Matcher m = PLACEHOLDER.matcher(template);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String p = m.group(1);
            String v = p.equals("topic") ? r.topic()
                    : DateTimeFormatter.ofPattern(p).withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(r.timestamp()));
            // quoteReplacement keeps any $ or \ in a topic literal instead of treating it as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return sb.toString().toLowerCase();
    }
}
