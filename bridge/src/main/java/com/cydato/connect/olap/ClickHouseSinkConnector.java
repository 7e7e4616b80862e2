/*
 * Inserts each batch into one ClickHouse table with a single HTTP POST. configure builds the
 * INSERT … FORMAT JSONEachRow statement into the URL's query parameter once. sendBatch sends the
 * records' payloads as one JSON object per line, with user and password carried in headers.
 */
package com.cydato.connect.olap;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.regex.Pattern;

/** Inserts records into a ClickHouse table over its HTTP interface (INSERT … FORMAT JSONEachRow). */
public class ClickHouseSinkConnector extends HttpBatchSinkConnector {

    /**
     * Database and table names are pasted into the SQL text, so only letters, digits and
     * underscores pass; a name like my-db or a.b is refused at configure time.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z0-9_]+");

    private String url;
    private String user;
    private String password;

    public ClickHouseSinkConnector() { super("clickhouse.batch.max", 1000, "clickhouse.retry.max", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        String db = c.getString("clickhouse.database", "default");
        String table = c.require("clickhouse.table");
        if (!IDENT.matcher(db).matches() || !IDENT.matcher(table).matches()) {
            throw new IllegalArgumentException("ClickHouse sink: invalid database or table name");
        }
        // The whole statement is URL-encoded into the query parameter, while the rows travel in
        // the body.
        url = stripSlash(c.getString("clickhouse.url", "http://localhost:8123")) + "/?query="
                + urlEncode("INSERT INTO " + db + "." + table + " FORMAT JSONEachRow");
        user = c.getString("clickhouse.username", "default");
        password = c.getString("clickhouse.password", "");
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        StringBuilder rows = new StringBuilder();
        for (SinkRecord r : batch) rows.append(MAPPER.writeValueAsString(payload(r))).append('\n');
        send(request(url).header("X-ClickHouse-User", user).header("X-ClickHouse-Key", password)
                .POST(HttpRequest.BodyPublishers.ofString(rows.toString())));
    }
}
