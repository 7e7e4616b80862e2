/*
 * Groups each batch by client id and posts the events to the GA4 Measurement Protocol, one request
 * per client id and per run of at most 25 events. The measurement id and API secret travel as
 * query parameters, so the URL is assembled once in configure and reused for every request.
 */
package com.cydato.connect.analytics;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Sends records as events to the GA4 Measurement Protocol (one request per client id, at most 25 events). */
public class Ga4SinkConnector extends HttpBatchSinkConnector {

    private static final int MAX_EVENTS_PER_REQUEST = 25;

    private String url;
    private String eventName;
    private String clientIdField;

    public Ga4SinkConnector() { super("ga4.batch.max", 20, "ga4.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        String endpoint = c.getString("ga4.endpoint", "https://www.google-analytics.com/mp/collect");
        // Joins the parameters with & if the endpoint already has a query string, with ?
        // otherwise.
        url = endpoint + (endpoint.contains("?") ? "&" : "?")
                + "measurement_id=" + urlEncode(c.require("ga4.measurement.id"))
                + "&api_secret=" + urlEncode(c.require("ga4.api.secret"));
        eventName = c.getString("ga4.event.name", "pulse_event");
        // Defaults to a payload field named client_id; identity gets "anonymous" as its last
        // argument in sendBatch.
        clientIdField = c.getString("ga4.client.id.field", "client_id");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        // Insertion-ordered, so client ids are sent in the order first seen and each client's
        // events keep record order.
        Map<String, List<Map<String, Object>>> byClient = new LinkedHashMap<>();
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            String clientId = identity(r, p, clientIdField, "anonymous");
            // Each event carries only the configured name and the payload as params, with no
            // per-event timestamp.
            byClient.computeIfAbsent(clientId, k -> new ArrayList<>())
                    .add(Map.of("name", eventName, "params", p));
        }
        for (Map.Entry<String, List<Map<String, Object>>> e : byClient.entrySet()) {
            List<Map<String, Object>> events = e.getValue();
            // Splits one client's list into chunks: 60 events go out as requests of 25, 25 and 10.
            for (int i = 0; i < events.size(); i += MAX_EVENTS_PER_REQUEST) {
                send(postJson(url, Map.of("client_id", e.getKey(),
                        "events", events.subList(i, Math.min(events.size(), i + MAX_EVENTS_PER_REQUEST)))));
            }
        }
    }
}
