/*
 * Converts each batch to InfluxDB line protocol and posts it to the v2 write endpoint in one
 * request. configure fixes the URL with org, bucket and millisecond precision, the measurement
 * name and the tag-field set. sendBatch turns each record into one line through line, which
 * QuestDbSinkConnector reuses together with csv.
 */
package com.cydato.connect.olap;

import com.cydato.connect.config.ConnectorConfig;
import com.cydato.connect.http.HttpBatchSinkConnector;
import com.cydato.connect.sink.SinkRecord;

import java.net.http.HttpRequest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Writes records to InfluxDB 2.x as line protocol (POST /api/v2/write): the
 * configured tag fields become tags, the other payload fields become fields.
 */
public class InfluxDbSinkConnector extends HttpBatchSinkConnector {

    private String url;
    private String token;
    private String measurement;
    private Set<String> tagFields;

    public InfluxDbSinkConnector() { super("influxdb.batch.max", 1000, "influxdb.retry.max", 3); }

    @Override
    protected void configure(ConnectorConfig c) {
        // precision=ms matches the millisecond record timestamps that line writes at the end of
        // each line.
        url = stripSlash(c.getString("influxdb.url", "http://localhost:8086")) + "/api/v2/write?org="
                + urlEncode(c.require("influxdb.org")) + "&bucket=" + urlEncode(c.require("influxdb.bucket"))
                + "&precision=ms";
        token = c.require("influxdb.token");
        measurement = c.getString("influxdb.measurement", "pulse_event");
        tagFields = csv(c.getString("influxdb.tag.fields"));
    }

    @Override
    protected void sendBatch(List<SinkRecord> batch) throws Exception {
        StringBuilder body = new StringBuilder();
        for (SinkRecord r : batch) body.append(line(measurement, payload(r), tagFields, r.timestamp())).append('\n');
        send(request(url).header("Authorization", "Token " + token)
                .header("Content-Type", "text/plain; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /**
     * Splits a comma list into a set of trimmed, non-empty names: null gives an empty set and "a,
     * ,b" gives {a, b}; the set keeps no order.
     */
    static Set<String> csv(String s) {
        return s == null ? Set.of() : Arrays.stream(s.split(",")).map(String::trim).filter(t -> !t.isEmpty())
                .collect(Collectors.toSet());
    }

    /** One line of InfluxDB line protocol; a record without fields gets {@code count=1i}. */
    static String line(String measurement, Map<String, Object> payload, Set<String> tagFields, long epochMs)
            throws Exception {
        // The measurement escapes only commas and spaces (plus backslashes, inside escape); tag
        // keys, tag values and field keys also escape equals signs.
        StringBuilder sb = new StringBuilder(escape(measurement, ", "));
        for (String tag : tagFields) {
            Object v = payload.get(tag);
            // A tag whose payload value is null or absent is left out rather than written empty.
            if (v != null) sb.append(',').append(escape(tag, ",= ")).append('=').append(escape(v.toString(), ",= "));
        }
        StringBuilder fields = new StringBuilder();
        for (Map.Entry<String, Object> e : payload.entrySet()) {
            Object v = e.getValue();
            if (v == null || tagFields.contains(e.getKey())) continue;
            fields.append(fields.isEmpty() ? "" : ",").append(escape(e.getKey(), ",= ")).append('=');
            // Whole-number types get the i suffix of integer fields, other numbers such as 21.5
            // and booleans are written bare, and anything else becomes a quoted string, with
            // non-strings first turned into JSON.
            if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) fields.append(v).append('i');
            else if (v instanceof Number || v instanceof Boolean) fields.append(v);
            else {
                String s = v instanceof String str ? str : MAPPER.writeValueAsString(v);
                fields.append('"').append(s.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        // Line protocol needs at least one field, so a payload holding only tags or nulls still
        // yields a valid line.
        if (fields.isEmpty()) fields.append("count=1i");
        // For measurement pulse_event, tag field host and payload {host: "a b", temp: 21.5, n: 3}
        // at 1000 ms, the result is pulse_event,host=a\ b temp=21.5,n=3i 1000, with fields in the
        // payload's iteration order.
        return sb.append(' ').append(fields).append(' ').append(epochMs).toString();
    }

    /**
     * Puts a backslash before every character in special and before backslash itself, so "a,b"
     * becomes "a\,b".
     */
    private static String escape(String s, String special) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (special.indexOf(ch) >= 0 || ch == '\\') sb.append('\\');
            sb.append(ch);
        }
        return sb.toString();
    }
}
