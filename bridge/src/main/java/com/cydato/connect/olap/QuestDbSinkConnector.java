/*
 * Writes each batch to QuestDB's HTTP write endpoint as InfluxDB line protocol in one POST with
 * millisecond precision. It reuses InfluxDbSinkConnector's line builder, with the table as the
 * measurement and the symbol fields as tags.
 */
package com.cydato.connect.olap;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.Set;

/** Writes records to QuestDB over InfluxDB line protocol on its HTTP endpoint (POST /write). */
public class QuestDbSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String table;
    private Set<String> symbolFields;
    private String auth;

    public QuestDbSinkConnector() { super("questdb.batch.max", 1000, "questdb.retry.max", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        url = stripSlash(c.getString("questdb.url", "http://localhost:9000")) + "/write?precision=ms";
        table = c.require("questdb.table");
        symbolFields = InfluxDbSinkConnector.csv(c.getString("questdb.symbol.fields"));
        String user = c.getString("questdb.username");
        String token = c.getString("questdb.token");
        // A token takes precedence and gives Bearer auth, a username alone gives basic auth, and
        // with neither set auth stays null.
        auth = token != null ? "Bearer " + token : user != null ? basicAuth(user, c.getString("questdb.password")) : null;
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        StringBuilder body = new StringBuilder();
        for (SinkRecord r : batch) {
            body.append(InfluxDbSinkConnector.line(table, payload(r), symbolFields, r.timestamp())).append('\n');
        }
        HttpRequest.Builder req = request(url).header("Content-Type", "text/plain; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        // When neither credential was configured, the request is sent without an Authorization
        // header.
        if (auth != null) req.header("Authorization", auth);
        send(req);
    }
}
