/*
 * Posts each record to the configured Pipedrive v1 object path, with the token in the query
 * string. For notes, which is the default, a payload without a content field gets one holding the
 * payload's own JSON.
 */
package com.cydato.connect.crm;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Creates one Pipedrive item (notes by default) per record through the v1 API. */
public class PipedriveSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private boolean notes;

    public PipedriveSinkConnector() { super("pipedrive.batch.max", 50, "pipedrive.retry.max", 4); }

    @Override
    protected void configure(ConnectorConfig c) {
        String object = c.getString("pipedrive.object", "notes");
        // Only the exact value "notes" turns on the content filling.
        notes = object.equals("notes");
        url = stripSlash(c.getString("pipedrive.url", "https://api.pipedrive.com")) + "/v1/" + urlEncode(object)
                + "?api_token=" + urlEncode(c.require("pipedrive.token"));
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        for (SinkRecord r : batch) {
            Map<String, Object> p = payload(r);
            if (notes && !p.containsKey("content")) {
                // A copy is changed, so the original payload map is not modified; the added
                // content holds the payload as it was, without the content key.
                Map<String, Object> note = new LinkedHashMap<>(p);
                note.put("content", MAPPER.writeValueAsString(p));
                p = note;
            }
            send(postJson(url, p));
        }
    }
}
