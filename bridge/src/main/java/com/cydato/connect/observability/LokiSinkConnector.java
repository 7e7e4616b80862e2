/*
 * Pushes records to Loki as log lines. sendBatch groups the records by topic into one stream per
 * topic, labelled with job and topic. Each line is a timestamp in nanoseconds paired with the JSON
 * payload. The tenant and bearer-token headers are added only when configured.
 */
package com.cydato.connect.observability;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpRequest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pushes records as log lines to Grafana Loki's push API, one stream per topic. */
public class LokiSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String job;
    private String tenant;
    private String token;

    public LokiSinkConnector() { super("loki.batch.max", 100, "loki.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        url = stripSlash(c.require("loki.url")) + "/loki/api/v1/push";
        job = c.getString("loki.job", "pulse");
        tenant = c.getString("loki.tenant");
        token = c.getString("loki.token");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // LinkedHashMap keeps topics in first-seen order and records in batch order within each
        // stream.
        Map<String, List<List<String>>> byTopic = new LinkedHashMap<>();
        for (SinkRecord r : batch) {
            byTopic.computeIfAbsent(r.topic(), k -> new ArrayList<>()).add(List.of(
                    Long.toString(r.timestamp() * 1_000_000L), MAPPER.writeValueAsString(payload(r))));
        }
        List<Map<String, Object>> streams = new ArrayList<>();
        byTopic.forEach((topic, values) -> streams.add(Map.of("stream", Map.of("job", job, "topic", topic), "values", values)));
        HttpRequest.Builder req = postJson(url, Map.of("streams", streams));
        // The tenant header is sent only when loki.tenant is set.
        if (tenant != null) req.header("X-Scope-OrgID", tenant);
        if (token != null) req.header("Authorization", "Bearer " + token);
        send(req);
    }
}
