/*
 * Sends each batch to a Splunk HTTP Event Collector as one request whose body holds one JSON
 * envelope per record. configure derives the collector endpoint and the envelope settings once.
 * sendBatch wraps each record's payload under event, next to its time and the optional source,
 * index and host, and authenticates with the token.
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

/** Sends records as events to a Splunk HTTP Event Collector. */
public class SplunkHecSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;
    private String sourcetype;
    private String source;
    private String index;
    private String host;

    public SplunkHecSinkConnector() { super("splunk.batch.max", 100, "splunk.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        url = stripSlash(c.require("splunk.hec.url")) + "/services/collector/event";
        token = c.require("splunk.hec.token");
        sourcetype = c.getString("splunk.sourcetype", "_json");
        // source, index and host have no default here; a null leaves that key out of every event.
        source = c.getString("splunk.source");
        index = c.getString("splunk.index");
        host = c.getString("splunk.host");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        StringBuilder body = new StringBuilder();
        for (SinkRecord r : batch) {
            Map<String, Object> e = new LinkedHashMap<>();
            // time is in seconds, with the milliseconds as a fraction: 1500 ms becomes 1.5.
            e.put("time", r.timestamp() / 1000.0);
            e.put("sourcetype", sourcetype);
            if (source != null) e.put("source", source);
            if (index != null) e.put("index", index);
            if (host != null) e.put("host", host);
            e.put("event", payload(r));
            // Events are concatenated, one JSON object per line, rather than wrapped in an array.
            body.append(MAPPER.writeValueAsString(e)).append('\n');
        }
        send(request(url).header("Authorization", "Splunk " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }
}
