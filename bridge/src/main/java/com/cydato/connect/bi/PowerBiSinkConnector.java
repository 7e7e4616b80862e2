/*
 * Posts each batch to a Power BI push URL as a single rows array, one row per record payload.
 */
package com.cydato.connect.bi;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pushes records as rows to a Power BI streaming / push dataset through its push URL. */
public class PowerBiSinkConnector extends HttpBatchSinkConnector {

    private String pushUrl;

    public PowerBiSinkConnector() { super("powerbi.batch.max", 100, "powerbi.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        // Required; the URL is used as given, with no extra authorization header added in
        // sendBatch.
        pushUrl = c.require("powerbi.push.url");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows are the record payloads unchanged.
        for (SinkRecord r : batch) rows.add(payload(r));
        send(postJson(pushUrl, Map.of("rows", rows)));
    }
}
