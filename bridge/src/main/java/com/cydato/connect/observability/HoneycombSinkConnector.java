/*
 * Sends records to one Honeycomb dataset as a batch of events. configure builds the URL from the
 * base URL and the URL-encoded dataset name. sendBatch posts one time/data pair per record and
 * then checks the status of each event in the response.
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

/** Sends records as events to a Honeycomb dataset through the batch events API. */
public class HoneycombSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String apiKey;

    public HoneycombSinkConnector() { super("honeycomb.batch.max", 100, "honeycomb.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        apiKey = c.require("honeycomb.api.key");
        url = stripSlash(c.getString("honeycomb.url", "https://api.honeycomb.io")) + "/1/batch/"
                + urlEncode(c.require("honeycomb.dataset"));
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> events = new ArrayList<>();
        // Each event's time is the record timestamp formatted by iso, and its data is the record
        // payload.
        for (SinkRecord r : batch) events.add(Map.of("time", iso(r.timestamp()), "data", payload(r)));
        String body = send(postJson(url, events).header("X-Honeycomb-Team", apiKey)).body();
        for (var res : MAPPER.readTree(body)) {
            // An entry without a status counts as 202. Any status of 300 or more throws, failing
            // the whole batch even if the other events were accepted.
            int status = res.path("status").asInt(202);
            if (status >= 300) throw new java.io.IOException("Honeycomb rejected an event: " + abbreviate(res.toString()));
        }
    }
}
